package org.soltetec.wintersunrpg.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.tile.TileLoader;

/**
 * List adapter over the crafting recipes (TreeNode): each row shows the icon and name of the
 * recipe's result (its head) and the skill the recipe belongs to.
 */
public class ItemList extends BaseAdapter {

	private final LayoutInflater inflater;
	private List<TreeNode> nodes = new ArrayList<TreeNode>();

	public ItemList(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the rows with the given recipes. Must be called on the UI thread.
	 */
	public void setNodes(Collection<TreeNode> nodes) {
		this.nodes = new ArrayList<TreeNode>(nodes);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	@Override
	public Object getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menulayout, null);
		}
		TextView label = (TextView) convertView.findViewById(R.id.mfirstLine);
		ImageView icon = (ImageView) convertView.findViewById(R.id.mimageview);
		label.setTypeface(WinterSun.gameTypeface);
		label.setTextColor(Color.BLACK);
		TreeNode node = nodes.get(position);
		label.setText(node.getHead().getDisplayName() + " (" + node.getLabel() + ")");
		icon.setImageBitmap(null);
		try {
			icon.setImageBitmap(TileLoader.loadTileScaled("tiles", node.getHead().getItemId(), false, (int) (48 * WinterSun.scale), (int) (48 * WinterSun.scale)).bitmap);
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
		return convertView;
	}
}
