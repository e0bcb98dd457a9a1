/*
 * Replaces any open game dialog with a "Please wait..." dialog showing the given message, and
 * shows it without the navigation bar.
 */
package org.soltetec.wintersunrpg;

class ShowWaitDialogTask implements Runnable {

    private final String message;
    private final WinterSun game;

    ShowWaitDialogTask(WinterSun game, String message) {
        this.game = game;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // The previous dialog is dismissed first, so `game.dialog` only ever refers to the one
            // now shown.
            if (game.dialog != null) {
                game.dialog.getDialog().dismiss();
            }
            game.dialog = game.new DialogHolder(game, "Please wait...", message, null, true);
            WinterSun.showDialogWithoutNavBar(game, game.dialog.getDialog());
            // Cancelling this wait dialog quits the game only while `autoMoveEnabled` is set.
            game.dialog.getDialog().setOnCancelListener(di -> {
                if (game.autoMoveEnabled) {
                    game.quitGame();
                }
            });
        } catch (Throwable t) {
            // Failures are logged rather than thrown to the caller.
            DebugLog.logError(t);
        }
    }
}
