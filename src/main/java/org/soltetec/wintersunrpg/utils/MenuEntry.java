/*
 * Pairs a menu label with the tile index that MenuAdapter uses to load that row's icon.
 */
package org.soltetec.wintersunrpg.utils;

public class MenuEntry {

	private int tileIndex;
	private String label;

	public MenuEntry(String label, int tileIndex) {
		super();
		this.tileIndex = tileIndex;
		this.label = label;
	}

	public int getTileIndex() {
		return tileIndex;
	}

	public String getLabel() {
		return label;
	}

	public void setTileIndex(int tileIndex) {
		this.tileIndex = tileIndex;
	}

	public void setLabel(String label) {
		this.label = label;
	}


}
