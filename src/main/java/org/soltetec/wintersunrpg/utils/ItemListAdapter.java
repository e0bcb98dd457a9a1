/*
 * Supplies a list view with the player's effects as TileSprites, one row per effect, showing its
 * group as the text and its bitmap as the icon. The rows come from a snapshot of the effects taken
 * at construction and on each refresh. getView inflates a row or reuses one, records the row's
 * position in its ViewHolder, and bindView fills in the text and image.
 */
package org.soltetec.wintersunrpg.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.item.Item;
import app.sprite.TileSprite;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;

/*
 * The list adapter for the item list
 */

public class ItemListAdapter extends BaseAdapter {

	protected Context context;

	public static final String emptyString = "";

	List<TileSprite> items;

	private LayoutInflater inflater;

	private Dialog dialog;

	private float density = 1f;

	static class ViewHolder {
		int position;

		ImageView iconView;
		TextView nameView;
	}

	private NumberFormat numberFormat = NumberFormat.getInstance();

	public ItemListAdapter(Context context) {
		this.context = context;

		inflater = LayoutInflater.from(context);

		// A copy, so changes to the player's casts (effects) show up only after refresh().
		items = new ArrayList<TileSprite>(WinterSun.getInstance().getConnection().getPlayer().getEffects());
		numberFormat.setMaximumFractionDigits(2);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void refresh() {
		items = new ArrayList<TileSprite>(WinterSun.getInstance().getConnection().getPlayer().getEffects());
		notifyDataSetChanged();
	}

	public void removeItem(Item i) {
		// Removes by equality from the snapshot only; the player's own effects are untouched, and
		// the next refresh rebuilds the list from them.
		items.remove(i);
		notifyDataSetChanged();
	}

	public void bindView(final View view, final ViewHolder holder) {
		try {
			final int pos = holder.position;

			TileSprite item = items.get(pos);

			// Set the name for the item to display in the list
			holder.nameView.setText(item.getGroup());
	
			// Set the image for the item in the list 
			holder.iconView.setImageBitmap(item.loadBitmap(48*WinterSun.scale));

		} catch (Throwable tr) {
			// A failure while binding one row, such as a position outside the list, is logged and
			// leaves that row as it was, rather than breaking the whole list.
			DebugLog.logError(tr);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int item) {
		return items.get(item);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is simply the row position, so it is not stable across refresh.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertIn, ViewGroup clsparent) {

		ViewHolder holder;
		if (convertIn == null) {
			convertIn = inflater.inflate(R.layout.castlayout, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertIn.findViewById(R.id.mfirstLine);
			holder.nameView.setTypeface(WinterSun.gameTypeface);
			holder.iconView = (ImageView) convertIn.findViewById(R.id.mimageview);
			holder.nameView.setTextColor(Color.BLACK);
			convertIn.setTag(holder);
		} else {
			// get holder back...much faster than inflate
			holder = (ViewHolder) convertIn.getTag();
		}

		// Set on every call because a recycled holder may last have shown a different position.
		holder.position = position;

		bindView(convertIn, holder);

		return convertIn;
	}
}
