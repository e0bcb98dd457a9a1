/*
 * Finishes an item drop: once the bounceout animation on an ItemBox ends, it shows the new item in
 * that box and plays a bounce.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.soltetec.wintersunrpg.R;

class DropAnimationListener implements Animation.AnimationListener {
    final DropAnimationRunner runner;

    DropAnimationListener(final DropAnimationRunner runner) {
        this.runner = runner;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The item changes only here, after the box has animated out.
        this.runner.itemBox.updateItem(this.runner.item);
        Animation a = AnimationUtils.loadAnimation(this.runner.itemBox.context, R.anim.bounce);
        this.runner.itemBox.startAnimation(a);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
