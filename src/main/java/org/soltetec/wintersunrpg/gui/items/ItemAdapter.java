/*
 * Binds a list of Item objects to rows of R.layout.itemlayout, each showing a name, a description,
 * a level or price line, a 48dp ItemBox and one action button. The shopMode and sellMode flags and
 * the character set the button's job: with a character it loots, buys or sells through the
 * connection; without one, some item kinds get Use or Place through UseClickListener. getView
 * reuses rows through ItemHolder, then bindView fills them. addItem, clear and removeItem call
 * notifyDataSetChanged, and addItem and closeOwner do their work through postOnUi.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import app.item.Item;
import app.item.StorageKind;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileLoader;

public class ItemAdapter extends BaseAdapter {

	/**
	 * Row ids are just positions, so an id changes whenever an earlier item is added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Screen density multiplier that turns the 48dp icon size into pixels; at density 2.0 the
	 * ItemBox is 96 by 96 px.
	 */
	private float density = 1f;


	/**
	 * Per-row view cache, stored as the row's tag, that also listens for taps on the icon.
	 * position is reset on every getView so that a recycled holder binds the right item.
	 */
	class ItemHolder implements android.view.View.OnClickListener {

		TextView firstLine;
		TextView secondLine;
		TextView thirdLine;
		ItemBox itemBox;
		Button takeButton;

		String tag;
		int position;

		@Override
		public void onClick(View v) {
			// A tap on the icon opens the item details, asking for INVENTORY storage in sell mode
			// and GENERIC otherwise; it does nothing while the box holds no item.
			if (itemBox.item != null) {
				StorageKind k = StorageKind.GENERIC;
				if (sellMode) {
					k = StorageKind.INVENTORY;
				}
				WinterSun.getInstance().showItemDetails(itemBox.item, k);
			}

		}

	}

	private Actor character = null;
	private final int darkRedColor = Color.argb(255, 60, 0, 00);
	private final int oliveColor = Color.argb(255, 60, 51, 0);
	private final int greenColor = Color.argb(255, 0, 96, 0);
	private final int darkGreenColor = Color.argb(255, 0, 50, 0);
	private final int blueColor = Color.argb(255, 20, 20, 132);
	private final int darkBlueColor = Color.argb(255, 20, 20, 60);
	private boolean shopMode = false;
	private boolean sellMode = false;
	private final NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Keeps the caller's list itself, so addItem, removeItem and setShopMode also change that
	 * list.
	 */
	public ItemAdapter(Context context, List<Item> items, Actor character, Object owner) {
		super();
		this.context = context;
		this.character = character;
		this.owner = owner;
		density = context.getResources().getDisplayMetrics().density;
		inflater = LayoutInflater.from(context);
		this.items = items;
		numberFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Copies the array into a Vector because the Arrays.asList view is fixed-size and would reject
	 * the later add and remove calls.
	 */
	public ItemAdapter(Context context, Item[] items, Actor character, Object owner) {
		Vector<Item> vec = new Vector<Item>();
		vec.addAll(Arrays.asList(items));
		this.character = character;
		this.context = context;
		this.owner = owner;
		inflater = LayoutInflater.from(context);
		this.items = vec;
		numberFormat.setMaximumFractionDigits(2);
		density = context.getResources().getDisplayMetrics().density;
	}

	protected Context context;
	private final LayoutInflater inflater;
	List<Item> items;
	private Object owner;

	public static final String EMPTY = "";

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int paramInt) {
		return items.get(paramInt);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.itemlayout, null);
			holder = new ItemHolder();
			holder.firstLine = ((TextView) convertView.findViewById(R.id.firstLine));
			holder.secondLine = ((TextView) convertView.findViewById(R.id.secondLine));
			holder.thirdLine = ((TextView) convertView.findViewById(R.id.thirdLine));
			holder.firstLine.setTypeface(WinterSun.gameTypeface);
			holder.secondLine.setTypeface(WinterSun.gameTypeface);
			holder.thirdLine.setTypeface(WinterSun.gameTypeface);
			holder.takeButton = ((Button) convertView.findViewById(R.id.takeicon));
			holder.takeButton.setBackgroundResource(R.drawable.redbutton);
			holder.takeButton.setTypeface(WinterSun.gameTypeface);
			holder.takeButton.setTextColor(Color.YELLOW);
			holder.itemBox = ((ItemBox) convertView.findViewById(R.id.itemBox));
			// Forces the icon to 48dp square whatever the layout file says.
			holder.itemBox.setLayoutParams(new RelativeLayout.LayoutParams((int) (48 * density), (int) (48 * density)));

			holder.itemBox.setOnClickListener(holder);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		holder.position = position;

		bindView(convertView, holder);
		return convertView;
	}

	/**
	 * Matches by slot, not by equality; it holds the list's lock while iterating.
	 */
	public boolean containsId(Item item) {
		synchronized (items) {
			for (Item it : items) {
				if (it.getSlot() == item.getSlot()) {
					return true;
				}
			}
		}
		return false;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Matches by display name, so two distinct items with the same name count as present.
	 */
	public boolean containsName(Item item) {

		for (Item it : items) {
			if (it.getDisplayName().equals(item.getDisplayName())) {
				return true;
			}
		}

		return false;

	}

	public void addItem(final Item item, final boolean check) {
		// Runs on the UI thread so the list change and notifyDataSetChanged happen there. With
		// check set, an item that is already in the list, or that shares a display name with one,
		// is silently skipped; without it the item is always appended, duplicates included.
		WinterSun.getInstance().postOnUi(new Runnable() {

			@Override
			public void run() {
				if (check) {
					if (items.contains(item) || containsName(item)) {
						return;
					}
					items.add(item);
					notifyDataSetChanged();
				}
				if (!check) {
					items.add(item);
					notifyDataSetChanged();
				}
			}
		});

	}

	public void clear() {
		// Swaps in a new Vector instead of emptying the old one, so a list passed to the
		// constructor or taken from getItems keeps its contents.
		items = new Vector<Item>();
		notifyDataSetChanged();
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	Object getOwner() {
		return owner;
	}

	/**
	 * Closes whatever owns the list, on the UI thread: a Dialog is dismissed, a FloatingWindow is
	 * closed, and any other owner is left open.
	 */
	public void closeOwner() {

		WinterSun.getInstance().postOnUi(new Runnable() {

			@Override
			public void run() {
				if (ItemAdapter.this.owner instanceof Dialog)
					((Dialog) ItemAdapter.this.owner).dismiss();
				else if (ItemAdapter.this.owner instanceof WinterSun.FloatingWindow) {
					((WinterSun.FloatingWindow) ItemAdapter.this.owner).close();
				}

			}
		});

	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void removeItem(Item item) {

		items.remove(item);
		notifyDataSetChanged();
	}

	public void setShopMode(boolean b) {
		this.shopMode = b;
		if (shopMode) {
			// Remove the gold item if we are in shop mode.
			for (Item item : items) {
				if (item.getKey().equals("gold.txt")) {
					items.remove(item);
					// The loop must stop right after removing, because advancing the for-each
					// iterator past a structural change throws ConcurrentModificationException.
					// Only the first gold entry is removed, and no notifyDataSetChanged is issued
					// here.
					break;
				}
			}
		}

	}

	public void setSellMode(boolean b) {
		this.sellMode = b;
	}

	/**
	 * Fills a row from the item at holder.position. Every text and the button label are reset
	 * first because the row may be recycled from another item. Any exception is logged and leaves
	 * the row partly filled.
	 */
	public void bindView(View view, ItemHolder holder) {

		try {
			int position = holder.position;
			final Item item = items.get(position);

			holder.firstLine.setText(EMPTY);
			holder.secondLine.setText(EMPTY);
			holder.thirdLine.setText(EMPTY);
			holder.takeButton.setText("Take");
			holder.itemBox.setDontDrawNumbers(false);


			holder.firstLine.setText(item.getDisplayName());
			holder.firstLine.setTextColor(Color.BLACK);
			holder.thirdLine.setTextColor(Color.BLUE);

			// The connection's copy of the item by key supplies the description and, in shop mode,
			// the tier and the sell price. When it is null those stay blank or keep their
			// placeholder.
			Item data = WinterSun.getInstance().getConnection().getItemByKey(item.getKey());
			if (data != null) {
				holder.secondLine.setText(data.getDescription());
			}

			if (!shopMode) {

				holder.thirdLine.setText("Level:" + item.getMaxStack());
				holder.thirdLine.setVisibility(View.VISIBLE);
			} else {

				int tier = 1;
				if (data != null) {
					tier = data.getTier();
				}
				

				if (sellMode) {

					// This placeholder stays visible if the item has no template.
					holder.thirdLine.setText("Level:" + item.getMaxStack() + " Sells for: ... g");
					holder.takeButton.setText("Sell");
					holder.itemBox.setDontDrawNumbers(false);
					holder.secondLine.setText(item.getDescription());
					// The same refund tradeItem credits: the price / 1.5, at least 1.
					if (data != null) {
						// A template price of 10 gives (int) 6.67 = 6 g; a price of 1 gives 0,
						// which is raised to 1.
						int val = Math.max(1, (int) (data.getLevelRequired() / 1.5));
						holder.thirdLine.setText("Level:" + item.getMaxStack() + " Sells for: " + val + " g");
					}

				} else {
					holder.secondLine.setText(item.getDescription());

					holder.thirdLine.setText("Level:" + item.getMaxStack() + " Costs: " + item.getLevelRequired() + " g");

					holder.takeButton.setText("Buy");
					holder.itemBox.setDontDrawNumbers(true);
					holder.thirdLine.setVisibility(View.VISIBLE);
				}
			}

			holder.thirdLine.setTextColor(Color.DKGRAY);

			// With a character the button loots, buys or sells for that character; without one it
			// becomes Use or Place below.
			if (character != null) {
				holder.takeButton.setClickable(true);
				holder.takeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {

							if (shopMode) {

								if (sellMode) {

									// getTier is the value ItemView draws as the count, so at 0
									// nothing is left to sell.
									if (item.getTier() > 0) {
										WinterSun.getInstance().showWaitDialog("Selling item...");
										WinterSun.getInstance().getConnection().tradeItem(character, item);

									} else {
										WinterSun.getInstance().showToast("No more of this item to sell!");
									}
								} else {
									// Gold must be at least the price: with 50 gold an item
									// costing 50 can be bought and one costing 51 cannot.
									if (WinterSun.getInstance().getConnection().getGold() >= item.getLevelRequired()) {
										WinterSun.getInstance().showWaitDialog("Buying item...");
										WinterSun.getInstance().getConnection().sendPurchase(character, item);
										SoundManager.getInstance().playOneShotTrack("MONEY_COINS_DROP_WOOD_01.wav");
									} else {
										WinterSun.getInstance().showToast("Not enough funds to buy this item!");
									}

								}

								// Redraws the rows at once; the trade or purchase result is not
								// awaited here.
								ItemAdapter.this.notifyDataSetChanged();

							} else {
								WinterSun.getInstance().showWaitDialog("Looting item...");
								SoundManager.getInstance().playOneShotTrack("treasure_-_coins_drop_04.wav");

								WinterSun.getInstance().getConnection().takeLoot(character, item);
								// The row is removed locally as soon as takeLoot is called, and
								// the owner window closes once the list is empty.
								removeItem(item);
								if (items.size() == 0 && owner != null) {
									closeOwner();
								}
							}
						} catch (Throwable e) {
							DebugLog.logError(e);
						}

					}
				});
			} else {

				// Only usable or placeable item types get a button.
				if (item.getQuantity() == 2 || item.getQuantity() == 3
						|| item.getQuantity() == 8 || item.getQuantity() == 9
						|| item.getQuantity() == 10
						|| item.getQuantity() == 11
						|| item.getQuantity() == 13) {
					holder.takeButton.setVisibility(View.VISIBLE);
					holder.takeButton.setText("Use");
					// Kinds 11 and 13 are labelled Place, and UseClickListener sends them to
					// selectItem instead of useItem.
					if (item.getQuantity() == 11 || item.getQuantity() == 13) {
						holder.takeButton.setText("Place");
					}
					holder.takeButton.setOnClickListener(new UseClickListener(this, holder, item));
				} else {
					holder.takeButton.setVisibility(View.GONE);
				}

			}

			view.setBackgroundColor(Color.TRANSPARENT);

			TileLoader.loadTileScaled("tiles", item.getItemId(), true, 48 * density, 48 * density);
			holder.itemBox.updateItem(item);

		} catch (Throwable e) {
			DebugLog.logError(e);
		}

	}

}
