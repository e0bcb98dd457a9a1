/*
 * Handles the Accept button of a trade request by telling the connection the request was accepted,
 * opening the trade window with the requester, and then closing the request prompt.
 */
package org.soltetec.wintersunrpg;

import android.view.View;

class AcceptTradeClick implements View.OnClickListener {

    private final TradeRequestDialog dialog;

    AcceptTradeClick(TradeRequestDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.game.getConnection().answerTradeRequest(true);
        dialog.game.openTradeWindow(dialog.partner);
        dialog.game.tradeRequestWindow.close();
    }
}
