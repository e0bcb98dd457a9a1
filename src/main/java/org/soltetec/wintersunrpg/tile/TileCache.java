package org.soltetec.wintersunrpg.tile;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.utils.IntPair;
import org.soltetec.wintersunrpg.utils.WorkerThread;
import org.soltetec.wintersunrpg.views.GameView;

/*
 * Manages an in-memory cache of Bitmaps (Individual tiles), indexed by group and tile number.
 * Missing tiles are loaded in the background on the worker thread.
 */
public class TileCache {

	/**
	 * Keys of tiles whose load is queued, so each tile is enqueued once; also the lock for that
	 * check.
	 */
	private static final Vector<String> pendingKeys=new Vector<String>();


	// Tile requests - the pairs of pixel co-ordinates that requested each tile
	private static final Hashtable<String, Vector<IntPair>> tileRequests = new Hashtable<String, Vector<IntPair>>();

	// A cache of bitmaps statically, keyed as the asset path: resolution, group and index.
	private static final Hashtable<String, TileBitmap> tiles = new Hashtable<String, TileBitmap>();

	// How many tiles there are loaded in memory
	private static int loadedCount = 0;


	/*
	 * Adds a tile request to the list
	 */
	private static final void addRequest(String group, int pixelx, int pixely) {
		// Keeps each pixel pair once per key; called only while holding the pendingKeys lock.
		Vector<IntPair> list = tileRequests.get(group);
		if (list == null) {
			list = new Vector<IntPair>();
			tileRequests.put(group, list);
		}
		for (IntPair l : list) {
			if (l.a == pixelx && l.b == pixely) {
				return;
			}
		}
		list.add(new IntPair(pixelx, pixely));
	}
	/*
	 * Gets a tile from the cache
	 */
	public static final TileBitmap getTile(final String group, final int index, int px, int py, final boolean loadIfMissing) {

		// With the sidebar open the loader reads the hires_ folders, so those tiles are kept apart.
		final String key = (WinterSun.getInstance().isSidebarOpen() ? "hires_" : "") + group + File.separator + index;
		TileBitmap t = tiles.get(key);
		if (t!=null) {
			return t;
		}

		synchronized (pendingKeys) {
			if (t==null && !pendingKeys.contains(key)) {
				addRequest(key, px, py);
				pendingKeys.add(key);
				// Post to a worker thread
				WorkerThread.getInstance().enqueue(new Runnable() {
					@Override
					public void run()  {
						// Load it
						TileBitmap tile = TileLoader.loadTile(group, index, loadIfMissing);
						if (tile != null) {
							tiles.put(key, tile);
							loadedCount++;
							GameView.getGameView().requestRedraw();
						}
						// Removed even when loading returned null, so a later request queues the
						// tile again.
						pendingKeys.remove(key);
					}

				});
			}
		}
		// On a miss this is always null; the tile appears after the worker stores it and requests
		// a redraw.
		return t;
	}

}
