/*
 * Builds and shows a borderless full-screen dialog with one tile per player, in centred rows of
 * three, and adds an add-player tile when there are fewer than nine players. The chosen player
 * goes into a field that getSelected reads. The caller's callbacks are posted to the given Handler
 * instead of being run inline: onSelect after a tap, onDelete after a long press, and onExit when
 * the dialog closes any other way. The cancelled flag and the dismissed AtomicBoolean together
 * decide whether a dismissal counts as an exit, and show resets both on each call.
 */
package org.soltetec.wintersunrpg.gui.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Player;

public class PlayerSelector {

    private Context context;
    /**
     * Player picked by the last tap or long press, read back through getSelected by the onSelect
     * and onDelete callbacks; it is set to null when the add tile is tapped.
     */
    private Player selected;

    /**
     * Set by cancel so that later taps, long presses and the dismiss listener all do nothing; show
     * clears it again.
     */
    private boolean cancelled = false;

    private Player[] players;

    private Dialog dialog;

    /**
     * Marks a dismissal caused by a selection or by dismissDialog, so the dismiss listener does
     * not post onExit; it is created anew in show and stays null until then.
     */
    private AtomicBoolean dismissed;

    public PlayerSelector(Context context, Player[] players) {

        this.context = context;
        this.players = players;

    }


    /**
     * Closes the dialog and sets dismissed, the flag the dismiss listener checks before posting
     * onExit; it does nothing if show has never run.
     */
    public void dismissDialog() {

        if (dialog != null) {
            dialog.dismiss();
            dismissed.set(true);
        }

    }

    /**
     * Sets cancelled before dismissing, so the dismiss listener posts no onExit; if the dialog is
     * still null because show has not run, the resulting exception is logged and swallowed.
     */
    public void cancel() {

        try {
            cancelled = true;
            dialog.dismiss();

        } catch (Throwable e) {
            DebugLog.logError(e);
        }
    }

    public Player getSelected() {

        return selected;

    }


    /**
     * Builds a new dialog on every call and returns it already showing; every callback is posted
     * through handler rather than run inside the click.
     */
    public Dialog show(final Handler handler, final Runnable onSelect, Runnable maxCharactersReached, Runnable onExit, Runnable onDelete) {

        // Reset so that a selector cancelled earlier works again.
        cancelled = false;

        dialog = new Dialog(context);

        dismissed = new AtomicBoolean(false);
        // Touching outside no longer closes it, but the back key still cancels it, which reaches
        // the dismiss listener with dismissed false and so posts onExit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ninepatch));


        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // count holds the number of tiles placed so far, and each multiple of three opens a new
        // row; five players give rows of three and two.
        int count = 0;
        LinearLayout current = null;
        for (Player player : players) {

            final PlayerView view = new PlayerView(context, player);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cancelled) {
                        return;
                    }
                    // dismissed is set before dismiss so the dismiss listener treats this as a
                    // selection, not an exit.
                    selected = player;
                    dismissed.set(true);
                    dialog.dismiss();
                    handler.post(onSelect);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (cancelled) {
                        return false;
                    }

                    // Deleting is refused when only one player remains; on a delete the dialog is
                    // left open, and returning true consumes the long press.
                    if (players.length > 1) {
                        selected = player;
                        handler.post(onDelete);
                        return true;
                    } else {
                        WinterSun.getInstance().showToast("You cannot delete your last player!");
                    }


                    return false;
                }
            });


            // The test uses count before the increment, so players 0, 3 and 6 each open a row;
            // because the first player always opens one, current is non-null at addView.
            if (count++ % 3 == 0) {
                current = new LinearLayout(context);
                current.setOrientation(LinearLayout.HORIZONTAL);
                current.setGravity(Gravity.CENTER);
                layout.addView(current);
            }
            current.addView(view);
        }
        // If we still have <9 players, add an "Add Player" button
        if (players.length < 9) {
            // With 0, 3 or 6 players the last row is full or absent, so the add tile opens a new
            // row, which also keeps current non-null.
            if (count % 3 == 0) {
                current = new LinearLayout(context);
                current.setOrientation(LinearLayout.HORIZONTAL);
                current.setGravity(Gravity.CENTER);
                layout.addView(current);
            }

            // A PlayerView with a null player shows the add-player image.
            PlayerView playerButton = new PlayerView(context, null);
            current.addView(playerButton);
            playerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cancelled) {
                        return;
                    }

                    // A null selection lets onSelect tell the add tile apart from a player tile.
                    selected = null;
                    dismissed.set(true);
                    dialog.dismiss();
                    handler.post(onSelect);

                }
            });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a close that came from neither a selection, dismissDialog nor cancel posts
                // onExit, for example the back key.
                if (!cancelled && dismissed.get() == false) {
                    handler.post(onExit);
                }
            }
        });


        TextView title = new TextView(context);
        title.setText("Select Character");
        title.setTextSize(21);
        title.setTextColor(Color.BLACK);
        title.setTypeface(WinterSun.gameTypeface);
        title.setGravity(Gravity.CENTER);

        TextView hint = new TextView(context);
        hint.setText("(Long press to delete)");
        hint.setTextSize(14);
        hint.setTextColor(Color.DKGRAY);
        hint.setTypeface(WinterSun.gameTypeface);
        hint.setGravity(Gravity.CENTER);


        // Only the grid scrolls when its rows outgrow the screen, while the title stays above it
        // and the hint below.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        scroll.setFillViewport(true);

        LinearLayout outer = new LinearLayout(context);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.addView(title);
        outer.addView(scroll);
        outer.addView(hint);


        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(outer);
        dialog.show();

        return dialog;

    }

}
