/*
 * Starts the exit animation for an ItemBox whose item is being replaced, and hands the box and the
 * new item to DropAnimationListener, which completes the swap when the animation ends.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.item.Item;

import org.soltetec.wintersunrpg.R;

class DropAnimationRunner implements Runnable {
    final ItemBox itemBox;
    final Item item;

    DropAnimationRunner(final ItemBox itemBox, final Item item) {
        this.itemBox = itemBox;
        this.item = item;
    }

    @Override
    public void run() {
        Animation a = AnimationUtils.loadAnimation(itemBox.context, R.anim.bounceout);
        a.setAnimationListener(new DropAnimationListener(this));

        itemBox.startAnimation(a);
    }
}
