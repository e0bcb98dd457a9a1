package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PathCache {

	/**
	 * The cache is shared across all callers and keyed as "sx,sy:gx,gy". The map is not part of
	 * the key.
	 */
	private final static HashMap<String, List<PathNode>> cache = new HashMap<String,List<PathNode>>();
	private static List<String> pending = new ArrayList<String>();
	
	
	
	public final static List<PathNode> findPath(final PathNode start, final PathNode goal, final TileMap map) {
		
		// The whole cache is dropped once it holds more than 60 paths.
		if ( cache.size() > 60 ) {
			// Clear the cache once it grows past 60 entries.
			cache.clear();
		}

		final String key = start.x + "," + start.y + ":" + goal.x + "," + goal.y;

		List<PathNode> result = cache.get(key);
		// A path not yet cached returns null while the search runs on a new thread. A later call
		// with the same key gets the path once it is stored.
		if (result != null)
			return result;

		// The pending list keeps repeat calls from starting a second thread for a key still being
		// searched.
		if (!pending.contains(key)) {
			pending.add(key);

			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					AStarFinder astar = new AStarFinder(start, goal, map);
					if (astar.run()) {
						// Only searches where run returns true are cached, and run always returns
						// true.
						cache.put(key, astar.buildPath());
					}
					pending.remove(key);
				}

			};

			new Thread(runnable).start();
		}
		return null;
	}

}
