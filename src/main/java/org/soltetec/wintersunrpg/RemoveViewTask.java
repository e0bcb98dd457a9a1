/*
 * Final step of a cast message, removing its row from the game's root layout after the fade-out.
 */
package org.soltetec.wintersunrpg;

class RemoveViewTask implements Runnable {

    private final FadeOutListener fadeOut;

    RemoveViewTask(FadeOutListener fadeOut) {
        this.fadeOut = fadeOut;
    }

    @Override
    public void run() {
        fadeOut.listener.task.game.rootLayout2.removeView(fadeOut.listener.castRow);
    }
}
