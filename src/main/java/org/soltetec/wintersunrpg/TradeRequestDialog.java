/*
 * Shows a floating "Trade Request" window naming the partner, with Cancel and Accept buttons. The
 * window is kept in `game.tradeRequestWindow`. `AcceptTradeClick` and `CancelTradeClick` answer
 * the request and close it, and `ClearTradeDialogTask` resets the field when the window goes away.
 */
package org.soltetec.wintersunrpg;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.gui.components.MiniButton;

class TradeRequestDialog implements Runnable {

    final WinterSun game;
    final Actor partner;

    TradeRequestDialog(WinterSun game, Actor partner) {
        this.game = game;
        this.partner = partner;
    }

    @Override
    public void run() {
        // A request already on screen is closed so only one is shown at a time.
        if (game.tradeRequestWindow != null) {
            game.tradeRequestWindow.close();
        }
        // The panel is 310 by 140 scaled pixels, for example 465 by 210 at scale 1.5.
        // ClearTradeDialogTask resets tradeRequestWindow afterwards.
        game.tradeRequestWindow = game.new FloatingWindow(game, "tradereq", "Trade Request", (int) (310 * WinterSun.scale),
                (int) (140 * WinterSun.scale), new ClearTradeDialogTask(this), true);
        // With no close button, Accept and Cancel are the only controls on the window that answer
        // the request.
        game.tradeRequestWindow.setShowClose(false);
        LinearLayout mainLayout = new LinearLayout(game);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(game);
        text.setTypeface(WinterSun.gameTypeface);
        text.setTextColor(Color.BLACK);
        text.setText(partner.getName() + " wants to trade");


        LinearLayout ll2 = new LinearLayout(game);
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        MiniButton acceptBtn = new MiniButton(game);
        acceptBtn.setText("Accept");
        acceptBtn.setOnClickListener(new AcceptTradeClick(this));

        MiniButton cancelBtn = new MiniButton(game);
        cancelBtn.setText("Cancel");
        cancelBtn.setOnClickListener(new CancelTradeClick(this));

        // An empty layout placed between the buttons, putting Cancel on the left and Accept on the
        // right.
        LinearLayout ll3 = new LinearLayout(game);

        ll2.addView(cancelBtn);
        ll2.addView(ll3);
        ll2.addView(acceptBtn);

        mainLayout.addView(text);
        mainLayout.addView(ll2);

        game.tradeRequestWindow.setContentView(mainLayout);
        // The window is shown only after its content is complete.
        game.tradeRequestWindow.show();
    }
}
