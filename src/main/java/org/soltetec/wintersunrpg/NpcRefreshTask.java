/*
 * Bridges to the UI thread by posting `NpcRefreshUiTask`, which shows this NPC's dialogue in the
 * conversation view.
 */
package org.soltetec.wintersunrpg;

import org.soltetec.wintersunrpg.characters.NPC;

class NpcRefreshTask implements Runnable {

    public final WinterSun game;
    final NPC npc;

    NpcRefreshTask(WinterSun game, NPC npc) {
        this.game = game;
        this.npc = npc;
    }

    @Override
    public void run() {
        game.handler.post(new NpcRefreshUiTask(this));
    }
}
