/*
 * Clears the game's reference to the trade request window; `TradeRequestDialog` hands this task to
 * each window it creates.
 */
package org.soltetec.wintersunrpg;

class ClearTradeDialogTask implements Runnable {

    private final TradeRequestDialog dialog;

    ClearTradeDialogTask(TradeRequestDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.game.tradeRequestWindow = null;
    }

}
