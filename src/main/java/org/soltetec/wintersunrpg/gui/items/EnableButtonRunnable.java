/*
 * Re-enables the button of the row that a UseClickListener disabled; it is handed to useItem as
 * its second callback.
 */
package org.soltetec.wintersunrpg.gui.items;

class EnableButtonRunnable implements Runnable {
	final UseClickListener listener;

	EnableButtonRunnable(UseClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.holder.takeButton.setEnabled(true);
	}
}
