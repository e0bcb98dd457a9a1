// Runs once a teleport NPC's destination list has arrived; the chosen destination is sent as "/teleport <map>".
package org.soltetec.wintersunrpg;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import org.soltetec.wintersunrpg.characters.NPC;

class TeleportCallback implements Runnable {

    private final WinterSun game;
    private final NPC npc;

    TeleportCallback(WinterSun game, NPC npc) {
        this.game = game;
        this.npc = npc;
    }

    @Override
    public void run() {
        // Called on the connection's read thread, so the list is shown from the UI thread.
        game.postOnUi(new Runnable() {
            @Override
            public void run() {
                List<String> names = game.getConnection().getNamesForKey(npc.getId());
                if (names == null) {
                    return;
                }
                final String[] maps = names.toArray(new String[names.size()]);
                new AlertDialog.Builder(game)
                        .setTitle(npc.getName())
                        .setItems(maps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                game.getConnection().sendStringArray(new String[]{"/teleport", maps[which]});
                            }
                        })
                        .show();
            }
        });
    }
}
