/*
 * When the cast message row finishes fading out, posts its removal from the root layout to the
 * game's handler.
 */
package org.soltetec.wintersunrpg;

import android.view.animation.Animation;

class FadeOutListener implements Animation.AnimationListener {

    final FadeInListener listener;

    FadeOutListener(FadeInListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Removal is posted rather than done inside the animation callback.
        listener.task.game.handler.post(new RemoveViewTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
}
