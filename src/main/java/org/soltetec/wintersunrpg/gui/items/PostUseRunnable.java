/*
 * Handed to useItem as its first callback; when run, it posts a RemoveEmptyRunnable onto the UI
 * thread to update the row.
 */
package org.soltetec.wintersunrpg.gui.items;

import org.soltetec.wintersunrpg.WinterSun;

class PostUseRunnable implements Runnable {
	final UseClickListener listener;

	PostUseRunnable(UseClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		WinterSun.getInstance().postOnUi(new RemoveEmptyRunnable(this));
	}
}
