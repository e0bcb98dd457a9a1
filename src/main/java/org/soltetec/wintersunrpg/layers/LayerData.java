/*
 * Keeps a level's tiles on two layers plus its size, seed and name. addTile appends a Tile to the
 * chosen layer's list, then rebuilds that layer's array, which the getters return as is.
 */
package org.soltetec.wintersunrpg.layers;

import java.util.ArrayList;
import java.util.List;

/**
 * The data stored per layer of the tile based level.
 * <p>
 * This is a collection of tile sprites and their position over a level. This also holds metadata about
 * the level.
 */
public final class LayerData {

	/**
	 * Null until the first tile lands on that layer; after that, a fresh array in insertion order
	 * that is replaced on every add.
	 */
	Tile layer1Tiles[];
	Tile layer2Tiles[];
	private List<Tile> layer1List = new ArrayList<>();
	private List<Tile> layer2List = new ArrayList<>();
	public final int width;
	public final int height;
	public final long seed;
	private final String name;

	public LayerData(int width, int height, long seed, String name) {
		this.width = width;
		this.height = height;
		this.seed = seed;
		this.name = name;
	}

	/**
	 * Any layer other than 1 or 2 throws IllegalArgumentException and stores nothing.
	 */
	public void addTile(int t, int x, int y, int layer) {
		if (layer == 1) {
			layer1List.add(new Tile(t, x, y));
			layer1Tiles = layer1List.toArray(new Tile[layer1List.size()]);

		}
		else if (layer == 2) {
			layer2List.add(new Tile(t, x, y));
			layer2Tiles = layer2List.toArray(new Tile[layer2List.size()]);
		}
		else {
			throw new IllegalArgumentException("Incorrect layer - must be 1 or 2 only");
		}

	}

	public Tile[] getLayer1Tiles() {
		return layer1Tiles;
	}

	public Tile[] getLayer2Tiles() {
		return layer2Tiles;
	}

	/**
	 * Tiles are ignored here and in hashCode, so two instances with the same width, height, seed
	 * and name compare equal whatever tiles they hold.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		LayerData layerData = (LayerData) o;

		if (width != layerData.width)
			return false;
		if (height != layerData.height)
			return false;
		if (seed != layerData.seed)
			return false;
		return name != null ? name.equals(layerData.name) : layerData.name == null;
	}

	@Override
	public int hashCode() {
		int result = width;
		result = 31 * result + height;
		result = 31 * result + (int) (seed ^ (seed >>> 32));
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
}
