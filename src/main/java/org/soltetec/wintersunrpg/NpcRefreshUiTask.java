/*
 * Runs on the game's handler and shows the NPC's current dialogue in the game's conversation view.
 */
package org.soltetec.wintersunrpg;

class NpcRefreshUiTask implements Runnable {

    private final NpcRefreshTask task;

    NpcRefreshUiTask(NpcRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.game.showConversation(task.npc.getDialogue());
    }
}
