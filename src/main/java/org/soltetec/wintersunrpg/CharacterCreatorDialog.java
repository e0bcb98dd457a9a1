/*
 * Builds and shows the modal dialog for creating a hero or selecting an appearance, and wires its
 * controls to the listener classes in this package. The game's `player` is the working model: the
 * appearance arrows swap it through `cyclePlayer`, and the three color buttons rewrite its colors
 * through `ColorPickedCallback`. The color buttons are stored on the game's `leftPanel`,
 * `rightPanel` and `panelC` fields because those callbacks read and update the colors there. The
 * dialog reports back through two shared objects. `result` receives the chosen player on confirm,
 * and `cancelFlag` is set to false on both confirm and cancel.
 */
package org.soltetec.wintersunrpg;

import android.app.Dialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;

/**
 * Runnable so it can be posted to a thread that may create views; all state it needs comes from
 * the constructor.
 */
class CharacterCreatorDialog implements Runnable {

    final WinterSun game;
    /**
     * Set to false by `CancelFlagListener` on cancel and by `NameConfirmClick` on confirm.
     */
    final AtomicBoolean cancelFlag;
    private final Player currentPlayer;
    /**
     * True shows the name field and validates the name, with a "Create" button; false uses a
     * "Select" button and skips validation.
     */
    final boolean create;
    /**
     * Receives `game.player` when the confirm button passes its checks; nothing is stored on
     * cancel.
     */
    final AtomicReference result;

    /**
     * The second argument is stored as `cancelFlag`.
     */
    CharacterCreatorDialog(WinterSun game, AtomicBoolean countDownLatch, Player currentPlayer, boolean create, AtomicReference result) {
        this.game = game;
        this.cancelFlag = countDownLatch;
        this.currentPlayer = currentPlayer;
        this.create = create;
        this.result = result;
    }

    @Override
    public void run() {
        DebugLog.logInfo("Debug2:"+System.currentTimeMillis());
        final Dialog dialog = new Dialog(game);
        // A touch outside does not dismiss the dialog, but other cancellation still reaches
        // `CancelFlagListener`.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(game.getResources().getDrawable(R.drawable.ninepatch));
        dialog.setOnCancelListener(new CancelFlagListener(this));

        final DragLinearLayout carousel = new DragLinearLayout(game);
        carousel.setOrientation(LinearLayout.HORIZONTAL);
        carousel.setGravity(Gravity.CENTER);

        final TextView subLabel = new TextView(game);
        subLabel.setTypeface(WinterSun.gameTypeface);
        subLabel.setTextColor(Color.BLACK);
        subLabel.setGravity(Gravity.CENTER_VERTICAL);

        final TextView label = new TextView(game);
        label.setTypeface(WinterSun.gameTypeface);
        label.setTextSize(18);
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER);

        final ImageView image = new ImageView(game);
        if (currentPlayer != null) {
            // Finds the index of the current player's class in `playerClasses` and shows a fresh
            // player of that class; if the class is not listed, nothing is shown. Without a
            // current player the random index lies in 0 to length minus 1, for example 0.8 times 4
            // classes gives 3.
            for (int i = 0; i < WinterSun.playerClasses.length; i++) {
                if (WinterSun.playerClasses[i].equals(currentPlayer.getClass())) {
                    game.showAppearance(game.createPlayer(i), image, label, subLabel);
                    break;
                }
            }
        } else {
            // No current player, start at a random appearance
            game.showAppearance(game.cyclePlayer((int)(Math.random()*WinterSun.playerClasses.length)), image, label, subLabel);
        }

        // A single callback is shared by all three color buttons because it rebuilds the whole
        // color string from all of them on every change.
        final ColorPickedCallback colorPickedCallback = new ColorPickedCallback(this, image, label, subLabel);

        game.leftPanel = new ColorPickerButton(game, "Hair", game.player.hairColor, colorPickedCallback);
        game.rightPanel = new ColorPickerButton(game, "Skin", game.player.skinColor, colorPickedCallback);
        game.panelC = new ColorPickerButton(game, "Clothes", game.player.clothesColor, colorPickedCallback);
        // The clothes color button is hidden for appearances without clothes; the arrow buttons
        // repeat this check after each swap.
        game.panelC.setVisibility(game.player.hasClothes?View.VISIBLE:View.GONE);
        LinearLayout bottom = new LinearLayout(game);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are 7 scaled pixels on each side, for example 14 pixels at scale 2.
        params1.setMargins((int) (7 * WinterSun.scale), (int) (7 * WinterSun.scale), (int) (7 * WinterSun.scale),
                (int) (7 * WinterSun.scale));
        params1.gravity = Gravity.CENTER;
        bottom.setLayoutParams(params1);
        bottom.setGravity(Gravity.CENTER);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.addView(game.leftPanel);
        bottom.addView(game.rightPanel);
        bottom.addView(game.panelC);

        final EditText nameField = new EditText(game);
        nameField.setSingleLine();
        nameField.setHint("Enter hero name");
        nameField.setTypeface(WinterSun.gameTypeface);
        if (currentPlayer != null) {
            nameField.setText(currentPlayer.getName());
            nameField.setSelection(currentPlayer.getName().length(), currentPlayer.getName().length());
        }
        // Typing is capped at 10 characters and limited by the username filter, and
        // `NameConfirmClick` rechecks length, spaces and forbidden names.
        nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new LoginFilter.UsernameFilterGMail()});
        ImageButton leftBtn = new ImageButton(game);
        leftBtn.setImageResource(R.drawable.ic_tab_left_inactive);
        leftBtn.setOnClickListener(new PreviousAppearanceClick(this, image, label, subLabel));
        ImageButton rightBtn = new ImageButton(game);
        rightBtn.setImageResource(R.drawable.ic_tab_right_inactive);
        rightBtn.setOnClickListener(new NextAppearanceClick(this, image, label, subLabel));

        carousel.addView(leftBtn);
        carousel.addView(image);
        carousel.addView(rightBtn);
        DragLinearLayout bottom2 = new DragLinearLayout(game);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        bottom2.setLayoutParams(params);
        bottom2.setOrientation(LinearLayout.HORIZONTAL);
        bottom2.setGravity(Gravity.CENTER);
        Button cnameBtn = new Button(game);
        cnameBtn.setTypeface(WinterSun.gameTypeface);
        if (!create) {
            cnameBtn.setText("Select");
        } else {
            cnameBtn.setText("Create");
        }
        // The confirm handler needs the dialog so it can dismiss it after a valid name.
        cnameBtn.setOnClickListener(new NameConfirmClick(this, nameField, dialog));
        bottom2.addView(cnameBtn);
        final TextView spacer = new TextView(game);
        spacer.setTextColor(Color.BLACK);
        spacer.setTypeface(WinterSun.gameTypeface);

        DragLinearLayout whole = new DragLinearLayout(game);
        whole.setOrientation(LinearLayout.VERTICAL);
        whole.setGravity(Gravity.CENTER_HORIZONTAL);
        whole.addView(spacer);
        whole.addView(carousel);
        whole.addView(bottom);
        whole.addView(label);
        whole.addView(subLabel);
        // In select mode the field is not shown, but `NameConfirmClick` still copies its text into
        // the player's name. That text is the current player's name, or empty when there is none.
        if (create) {
            whole.addView(nameField);
        }
        whole.addView(bottom2);
        whole.setGravity(Gravity.CENTER);
        ScrollView scrollView = new ScrollView(game);
        scrollView.addView(whole);
        scrollView.setFillViewport(true);
        // Full-screen flag is set before the content view and before showing.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(scrollView);
        WinterSun.showDialogWithoutNavBar(game, dialog);
    }
}
