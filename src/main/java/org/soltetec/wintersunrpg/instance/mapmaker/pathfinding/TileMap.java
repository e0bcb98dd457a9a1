/*
 * Holds a square tile map as a flat array read row by row, with width = floor(sqrt(length)), so
 * 100 entries give a width of 10. A cell is walkable if the tile at sx + sy * width is 5 or is in
 * the walkable id set.
 */
package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

import java.util.HashSet;

/**
 * Class for storing and retrieving map data
 *
 */

public class TileMap {

	public int[] tiles;
	public int width;

	public HashSet<Integer> walkableIds;

	public TileMap(int[] mapData, int[] walkables) {
		tiles = mapData;
		width = (int) Math.sqrt(mapData.length);
		walkableIds = new HashSet<Integer>();
		for (int tile : walkables) {
			walkableIds.add(tile);
		}
	}

	public int getWidth() {
		return width;
	}

	public boolean isWalkable(int sx, int sy, int tx, int ty) {
		int tile = tiles[sx + sy * getWidth()];

		// Tile 5 is always walkable.
		if (tile == 5) {
			return true;
		}

		return walkableIds.contains(tile);
	}

}
