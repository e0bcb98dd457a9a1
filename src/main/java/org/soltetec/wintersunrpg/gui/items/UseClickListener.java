/*
 * Handles a row's Use or Place button. Kinds 11 and 13 close the owner window and pass the item to
 * selectItem. Other items go to useItem, with PostUseRunnable and EnableButtonRunnable as
 * callbacks that later update the row and re-enable the button.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.view.View;

import app.item.Item;
import org.soltetec.wintersunrpg.WinterSun;

class UseClickListener implements View.OnClickListener {

	final ItemAdapter adapter;
	final ItemAdapter.ItemHolder holder;
	final Item item;

	UseClickListener(ItemAdapter adapter, ItemAdapter.ItemHolder holder, Item item) {
		this.adapter = adapter;
		this.holder = holder;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// Disabled first so that repeated taps cannot start a second action while one is in
		// progress.
		holder.takeButton.setEnabled(false);
		if (item.getQuantity() == 11 || item.getQuantity() == 13) {
			if (adapter.getOwner() != null) {
				adapter.closeOwner();
			}
			WinterSun.getInstance().selectItem(item);
		} else {
			WinterSun.getInstance().showWaitDialog("Using item...");
			// When useItem returns false, the wait dialog is dismissed and the button disabled
			// above is re-enabled here directly.
			if (!WinterSun.getInstance().getConnection().useItem(item, new PostUseRunnable(this),
					new EnableButtonRunnable(this))) {
				WinterSun.getInstance().dismissDialog2();
				holder.takeButton.setEnabled(true);
			}
		}
	}
}
