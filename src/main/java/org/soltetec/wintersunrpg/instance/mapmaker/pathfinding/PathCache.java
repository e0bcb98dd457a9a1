package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PathCache {

	/**
	 * The cache is shared across all callers and keyed as "map:sx,sy:gx,gy", where map is the
	 * identity hash of the tile map.
	 */
	private final static HashMap<String, List<PathNode>> cache = new HashMap<String,List<PathNode>>();
	private static List<String> pending = new ArrayList<String>();
	
	
	
	public final static synchronized List<PathNode> findPath(final PathNode start, final PathNode goal, final TileMap map) {
		
		// The whole cache is dropped once it holds more than 60 paths.
		if ( cache.size() > 60 ) {
			// Clear the cache once it grows past 60 entries.
			cache.clear();
		}

		final String key = System.identityHashCode(map) + ":" + start.x + "," + start.y + ":" + goal.x + "," + goal.y;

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
					boolean found = astar.run();
					List<PathNode> path = found ? astar.buildPath() : null;
					synchronized (PathCache.class) {
						if (found) {
							// Only searches where run returns true are cached, and run always returns
							// true.
							cache.put(key, path);
						}
						pending.remove(key);
					}
				}

			};

			new Thread(runnable).start();
		}
		return null;
	}

}
