/*
 * On the UI thread, drops the used item from the adapter once getTier reaches 0, then re-enables
 * its button and refreshes the list.
 */
package org.soltetec.wintersunrpg.gui.items;

class RemoveEmptyRunnable implements Runnable {
	final PostUseRunnable postUse;

	RemoveEmptyRunnable(PostUseRunnable postUse) {
		this.postUse = postUse;
	}

	@Override
	public void run() {
		if (postUse.listener.item.getTier() == 0) {
			postUse.listener.adapter.removeItem(postUse.listener.item);
		}
		postUse.listener.holder.takeButton.setEnabled(true);
		postUse.listener.adapter.notifyDataSetChanged();
	}
}
