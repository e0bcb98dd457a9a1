package org.soltetec.wintersunrpg.layers;

/**
 * One overlay tile of a LayerData: its id and its position relative to the LayerData origin.
 */
public final class Tile {
	public final int value;
	public final int x;
	public final int y;

	public Tile(int value, int x, int y) {
		this.value = value;
		this.x = x;
		this.y = y;
	}
}
