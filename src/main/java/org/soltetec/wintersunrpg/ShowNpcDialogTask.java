/*
 * Bridges to the UI thread by posting `ShowNpcDialogUiTask`, which opens the shop dialog for this
 * NPC.
 */
package org.soltetec.wintersunrpg;

import org.soltetec.wintersunrpg.characters.NPC;

class ShowNpcDialogTask implements Runnable {

    final NPC npc;
    final WinterSun game;

    ShowNpcDialogTask(WinterSun game, NPC npc) {
        this.game = game;
        this.npc = npc;
    }

    @Override
    public void run() {
        game.handler.post(new ShowNpcDialogUiTask(this));
    }
}
