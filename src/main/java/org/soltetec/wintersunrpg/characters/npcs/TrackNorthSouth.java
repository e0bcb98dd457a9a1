/*
 * North-south track piece with tile 9688, which is set before initTrackTiles copies it.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackNorthSouth extends Track {




	public TrackNorthSouth(String name) {
		super(name);
        this.level = 9688;

        initTrackTiles();
	}
}
