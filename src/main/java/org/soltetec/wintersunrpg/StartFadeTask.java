/*
 * Posted with a five-second delay by `FadeInListener`, this starts the fade-out animation on the
 * cast message row.
 */
package org.soltetec.wintersunrpg;

import android.view.animation.Animation;

class StartFadeTask implements Runnable {

    private final FadeInListener fadeIn;
    private final Animation fadeOut;

    StartFadeTask(FadeInListener fadeIn, Animation fadeOut) {
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    @Override
    public void run() {
        fadeIn.castRow.startAnimation(fadeOut);

    }
}
