package org.soltetec.wintersunrpg.layers;

/**
 * A map marker sent by the server (message 131). Blocked markers are drawn on the minimap.
 */
public final class BlockedTile {
	public final int tileX;
	public final int tileY;
	public final boolean blocked;

	public BlockedTile(int tileX, int tileY, boolean blocked) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.blocked = blocked;
	}
}
