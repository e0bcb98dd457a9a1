/*
 * Shows a spell cast banner, the cast's icon next to a yellow message, over the game view. It then
 * plays a sound and starts a fade-in. `FadeInListener` waits five seconds and starts the fade-out,
 * and `FadeOutListener` posts `RemoveViewTask` to remove the row. The three classes reach the game
 * and the row through the references each passes to the next.
 */
package org.soltetec.wintersunrpg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileLoader;

class ShowCastMessageTask implements Runnable {

    private final String castName;
    private final String message;
    final WinterSun game;

    ShowCastMessageTask(WinterSun game, String castName, String message) {
        this.game = game;
        this.castName = castName;
        this.message = message;
    }

    @Override
    public void run() {
        // The icon path is "casts/" plus the cast name, for example "fireball" gives
        // "casts/fireball".
        String workingCastName = "casts/" + castName;
        // The icon is 32 scaled pixels square, for example 48 at scale 1.5.
        Bitmap bitmap = TileLoader.loadBitmap(workingCastName, true,
                32 * WinterSun.scale,
                (int) (32 * WinterSun.scale)).bitmap;

        // Display the spell name just above the player
        TextView popup = new TextView(game);
        popup.setTypeface(WinterSun.gameTypeface);
        popup.setTextSize(18);
        popup.setText(message);
        popup.setClickable(false);
        popup.setFocusable(false);
        popup.setTextColor(Color.YELLOW);
        popup.setGravity(Gravity.CENTER);

        // The black shadow, 3 scaled pixels in radius, keeps the yellow text readable on any
        // background.
        popup.setShadowLayer(3 * WinterSun.scale, 0, 0, Color.BLACK);

        final LinearLayout castRow = new LinearLayout(game);
        castRow.setOrientation(LinearLayout.HORIZONTAL);
        // The cast's icon sits left of the message.
        ImageView icon = new ImageView(game);
        icon.setImageBitmap(bitmap);
        castRow.addView(icon);
        castRow.addView(popup);
        // The top padding of 60 scaled pixels places the row below the top edge of the root
        // layout.
        castRow.setPadding(0, (int) (60 * WinterSun.scale), 0, 0);
        castRow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        castRow.setAlpha(1);
        castRow.setClickable(false);
        castRow.setFocusable(false);
        // This is the same row `RemoveViewTask` later removes from `rootLayout2`.
        game.rootLayout2.addView(castRow);
        Animation fadeIn = AnimationUtils.loadAnimation(game, R.anim.fadein);
        // The listener is attached before the animation starts, so the end callback that schedules
        // the fade-out is not missed.
        fadeIn.setAnimationListener(new FadeInListener(ShowCastMessageTask.this, castRow));
        SoundManager.getInstance().playOneShotTrack("sound_-_sparkle_prompt.wav");

        castRow.startAnimation(fadeIn);
    }
}
