/*
 * Feeds a list view with menu rows, each showing a MenuEntry's label and an icon loaded from the
 * tiles set by the entry's tile index. The adapter works directly on the Vector it was given. The
 * add and remove methods change that Vector and call notifyDataSetChanged so the list redraws, and
 * outside changes show up after refresh. getView reuses recycled row views through a holder kept
 * in each view's tag.
 */
package org.soltetec.wintersunrpg.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Vector;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.tile.TileLoader;

public class MenuAdapter extends BaseAdapter {

	public static final String EMPTY = "";
	private Bitmap normalBitmap;
	private Bitmap selectedBitmap;
	private Bitmap disabledBitmap;
	private Bitmap highlightBitmap;
	private int backgroundRed = Color.argb(255, 60, 0, 0);
	private int backgroundYellow = Color.argb(255, 60, 51, 0);
	private int backgroundGreen = Color.argb(255, 0, 96, 0);

	private NumberFormat numberFormat = NumberFormat.getInstance();
	private LayoutInflater inflater;
	private Context context;
	Vector<MenuEntry> items;
	private Handler handler;
	private Dialog dialog;


	@Override
	public int getCount() {
		return items.size();
	}

	public MenuAdapter(Context context, Vector<MenuEntry> entries) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = entries;

		numberFormat.setMaximumFractionDigits(2);

	}

	/**
	 * With unique set, an entry is skipped only if the same object is already present. MenuEntry
	 * does not override equals, so two entries with equal labels are both added; containsItem
	 * compares by label instead.
	 */
	public void addItem(MenuEntry entry, boolean unique) {

		if (unique && !items.contains(entry)) {
			items.add(entry);
			notifyDataSetChanged();
		}
		if (!unique) {
			items.add(entry);
			notifyDataSetChanged();
		}

	}

	public void clear() {
		// Replaces the list with a new empty one instead of emptying it. The Vector given to the
		// constructor keeps its entries, and getItems returns the new list.
		items = new Vector<>();
		notifyDataSetChanged();
	}

	public boolean containsItem(MenuEntry entry) {
		// Locks the Vector while iterating, so other Vector operations wait. Every stored entry
		// must have a non-null label.
		synchronized (items) {
			Iterator<MenuEntry> iterator = items.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getLabel().equals(entry.getLabel())) {
					return true;
				}
			}
		}
		return false;
	}

	public Vector<MenuEntry> getItems() {
		return items;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void removeItem(MenuEntry mi) {
		items.remove(mi);
		notifyDataSetChanged();
	}


	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}


	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The handler is created on the first getView call, so it binds to the looper of the
		// thread that draws the list.
		if (handler == null) {
			this.handler = new Handler();
		}
		MenuViewHolder holder = null;

		// A new row is inflated only when there is no view to recycle; its label and icon views
		// are then cached in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menulayout, null);
			holder = new MenuViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.mfirstLine);
			holder.label.setTypeface(WinterSun.gameTypeface);
			holder.icon = (ImageView) convertView.findViewById(R.id.mimageview);
			holder.label.setTextColor(Color.BLACK);
			convertView.setTag(holder);
		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}
		holder.position = position;
		try {
			MenuEntry m = items.elementAt(position);
			holder.label.setText(m.getLabel());
			// The icon size is 48 times the display scale, so at scale 2.0 the tile loads as 96 by
			// 96.
			holder.icon.setImageBitmap(TileLoader.loadTileScaled("tiles", m.getTileIndex(), false, (int) (48 * WinterSun.getInstance().scale), (int) (48 * WinterSun.getInstance().scale)).bitmap);

		} catch (Throwable t) {
			DebugLog.logError(t);
		}

		return convertView;
	}


	/**
	 * Caches a row's views so findViewById runs once per inflated row.
	 */
	static class MenuViewHolder {
		TextView label;
		ImageView icon;
		int position;
	}

}
