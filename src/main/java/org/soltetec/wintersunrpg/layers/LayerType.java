package org.soltetec.wintersunrpg.layers;

/**
 * Describes different layers.
 */
public enum LayerType {

	IS_CACHED(-1),
	SINGLE(1),
	SMALL(2),
	BACKGROUND_ANIMATOR(0),
	PARTIAL_REDRAW(0),
	AMBIENT_SOUNDS(0),
	LIGHTING(0),
	PLAYER_AREA(0),
	PLAYER_AREA_SOUND(0),
	PLAYER_AREA_PRECACHE(0);

	private int layers;

	/**
	 * getSize returns this number. Several constants share 0, and only IS_CACHED is negative.
	 */
	LayerType(int layers) {
		this.layers = layers;
	}

	public int getSize() {
		return layers;
	}
}
