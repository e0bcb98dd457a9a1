/*
 * Feeds a list of ScoreEntry rows to an Android list view. Each row is inflated from the
 * scorelayout resource and shows rank, name, level, faction, score, rating and a small character
 * icon. Rows are recycled through a ViewHolder kept in the view's tag, so child lookups and fixed
 * styling happen only when a row is first inflated. Icons are built by creating a Player from the
 * entry's world and name, loading its first tile and tinting it with the entry's outfit. The
 * result is stored in BitmapCache under the player's icon key. Methods that change the list call
 * notifyDataSetChanged so the view redraws.
 */
package org.soltetec.wintersunrpg.hiscores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.BitmapCache;

public class ScoreAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * This is the list passed in by the caller. clearScores replaces it with a new Vector instead
	 * of emptying it, so references taken earlier through getScores keep the old entries.
	 */
	List<ScoreEntry> scores;
	private Bitmap firstBitmap, secondBitmap, thirdBitmap, fourthBitmap;
	private int darkRedColor = Color.argb(255, 60, 0, 0);
	private int darkYellowColor = Color.argb(255, 60, 51, 0);
	private int darkGreenColor = Color.argb(255, 0, 96, 0);
	private Handler handler;

	public static final String EMPTY = "";

	static class ViewHolder {
		int position;
		TextView titleView;
		TextView levelView;
		TextView scoreView;
		TextView factionView;
		TextView ratingView;
		ImageView iconView;
	}

	/**
	 * Screen density, read in the constructor. Icons load at 16 * density pixels, so a density of
	 * 2.0 gives 32 x 32.
	 */
	float density = 1.0f;

	private NumberFormat numberFormat = NumberFormat.getInstance();

	public ScoreAdapter(Context context, List<ScoreEntry> scores) {
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
		this.inflater = LayoutInflater.from(context);
		this.scores = scores;
		numberFormat.setMaximumFractionDigits(2);

	}

	/**
	 * Appends a score to the end of the list
	 * @param se
	 * @param unique
	 */
	public void addScore(ScoreEntry se, boolean unique) {
		// ScoreEntry does not override equals, so this contains check matches only the same
		// object, and two separate entries with the same name are both added. containsScore is the
		// name-based test.
		if (unique) {
			if (!scores.contains(se)) {
				scores.add(se);
				notifyDataSetChanged();
			}
		}

		if (!unique) {
			scores.add(se);
			notifyDataSetChanged();
		}

	}

	public void clearScores() {
		scores = new Vector<ScoreEntry>();
		notifyDataSetChanged();
	}

	/**
	 * Tests if a score is in the list (via name)
	 * @param scores2
	 * @return
	 */
	public boolean containsScore(ScoreEntry scores2) {
		// Locks on the list object currently held while comparing names with equals. The first
		// match returns true.
		synchronized (scores) {
			Iterator<ScoreEntry> it = scores.iterator();
			while (it.hasNext()) {
				if (it.next().getName().equals(scores2.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	public List<ScoreEntry> getScores() {
		return scores;
	}

	/**
	 * Force a notification of a view update to this adapter.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	public void removeScore(ScoreEntry se) {
		scores.remove(se);
		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return scores.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int i) {
		return scores.get(i);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int i) {
		// The row position doubles as the id, so ids shift when entries are inserted or removed
		// before it.
		return i;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if ( handler == null) {
			handler = new Handler();
		}

		ViewHolder holder;
		// Only a fresh row is inflated and styled. A recycled convertView already carries its
		// holder in the tag, and the sizes, typeface and colours set here persist across reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scorelayout, null);

			// Creates a ViewHolder and store references to the child views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.sfirstLine);
			holder.titleView.setTextSize(14);
			holder.titleView.setTypeface(WinterSun.gameTypeface);
			holder.levelView = (TextView) convertView.findViewById(R.id.ssecondLine);
			holder.levelView.setTextSize(12);
			holder.factionView = (TextView) convertView.findViewById(R.id.ssecondLineR);
			holder.factionView.setTextSize(12);
			holder.scoreView = (TextView) convertView.findViewById(R.id.thirdLine);
			holder.scoreView.setTextSize(12);
			holder.ratingView = (TextView) convertView.findViewById(R.id.thirdLineR);
			holder.ratingView.setTextSize(12);

			holder.iconView = (ImageView) convertView.findViewById(R.id.simageview);
			holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			holder.titleView.setTextColor(Color.BLACK);
			holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.levelView.setTextColor(Color.BLACK);
			holder.scoreView.setTextColor(Color.BLACK);
			holder.factionView.setTextColor(Color.BLACK);
			holder.ratingView.setTextColor(Color.BLACK);

			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.position = position;

		try {
			ScoreEntry si = scores.get(position);
			// Rank is one-based, so position 0 shows as "1: name".
			holder.titleView.setText((position+1) + ": " + si.getName());
			holder.scoreView.setText("Score:" + Integer.toString(si.getScore()));
			holder.ratingView.setText("Rating:" + si.getRating());
			holder.factionView.setText("Faction:" + si.getFaction());
			holder.levelView.setText("Level:" + si.getLevel());

			// Colours are set on every bind because recycled rows keep the previous entry's
			// colours. Faction is red unless it equals the local player's faction, in which case
			// it is green.
			holder.factionView.setTextColor(Color.argb(255, 132, 0, 0));
			if (GameWorld.getInstance().getLocalPlayer().getFaction().equals(si.getFaction())) {
				holder.factionView.setTextColor(Color.argb(255, 0, 132, 0));
			}

			// Rating is green for zero or more and red below zero, so -3 shows red.
			holder.ratingView.setTextColor(Color.argb(255, 0, 132, 0));
			if ( si.getRating() < 0) {
				holder.ratingView.setTextColor(Color.argb(255, 132, 0, 0));
			}
			

			

			// Builds a Player only to get its icon key and tile ids. A cache hit on the icon key
			// skips tile loading and tinting.
			Player player = AppUtils.createPlayer(si.getWorld(), si.getName());
			Bitmap bmp = BitmapCache.getBitmap(player.getIconKey());
			if (bmp == null) {

				// Only the player's first tile id is used for the icon.
				int id = player.getTileIds()[0];

				TileBitmap tileBitmap = TileLoader.loadTileScaled("tiles", id, false, (int) (16 * density),
						(int) (16 * density));
				// When the tile cannot be loaded, the icon is cleared so a recycled row does not
				// show another player's picture. Nothing is cached in that case, so the next bind
				// tries again.
				if (tileBitmap != null) {

					// Apply the colors to it.
					bmp = AppUtils.applyColorTint(tileBitmap.bitmap, si.getOutfit(), player);
					BitmapCache.putBitmap(player.getIconKey(), bmp);
					BitmapDrawable bd = new BitmapDrawable(context.getResources(), bmp);
					bd.setAntiAlias(false);
					holder.iconView.setImageDrawable(bd);
					return convertView;
				} else {
					// Set blank.
					holder.iconView.setImageBitmap(null);
					return convertView;
				}

			} else {
				// Set the image up.
				BitmapDrawable bd = new BitmapDrawable(context.getResources(), bmp);
				bd.setAntiAlias(false);
				holder.iconView.setImageDrawable(bd);
			}

		} catch (Throwable t) {
			// Any Throwable from the lookups above is only logged, and the row is returned as far
			// as it was filled.
			DebugLog.logError(t);
		}
		return convertView;
	}
}
