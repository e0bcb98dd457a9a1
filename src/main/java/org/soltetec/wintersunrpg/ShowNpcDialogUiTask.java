/*
 * Runs on the game's handler and opens the shop dialog for the task's NPC.
 */
package org.soltetec.wintersunrpg;

class ShowNpcDialogUiTask implements Runnable {
    private final ShowNpcDialogTask task;

    ShowNpcDialogUiTask(ShowNpcDialogTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Any exception from `showShopDialog` is printed and swallowed.
        try {

            task.game.showShopDialog(task.npc);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
