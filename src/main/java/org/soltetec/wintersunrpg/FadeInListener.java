/*
 * Called when a cast message row finishes fading in, and schedules that row's fade-out.
 */
package org.soltetec.wintersunrpg;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

class FadeInListener implements Animation.AnimationListener {

    /**
     * The row added by `ShowCastMessageTask`, later faded out and removed.
     */
    final LinearLayout castRow;
    final ShowCastMessageTask task;

    FadeInListener(ShowCastMessageTask task, LinearLayout castRow) {
        this.task = task;
        this.castRow = castRow;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation fadeOut = AnimationUtils.loadAnimation(task.game, R.anim.fadeout);
        fadeOut.setAnimationListener(new FadeOutListener(FadeInListener.this));
        // The delay is 5 * 1000 ms, so the row stays fully visible for five seconds before
        // `StartFadeTask` starts the fade-out on the handler.
        task.game.handler.postDelayed(new StartFadeTask(FadeInListener.this, fadeOut), 5 * 1000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
