/*
 * Handles the Cancel button of a trade request by sending a refusal over the connection and
 * closing the prompt without opening any trade window.
 */
package org.soltetec.wintersunrpg;

import android.view.View;

class CancelTradeClick implements View.OnClickListener {

    private final TradeRequestDialog dialog;

    CancelTradeClick(TradeRequestDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.game.getConnection().answerTradeRequest(false);
        dialog.game.tradeRequestWindow.close();
    }
}
