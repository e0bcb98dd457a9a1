/*
 * Track piece with tile 9696, which is assigned before initTrackTiles fills the frames from it.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackDownRight extends Track {




	public TrackDownRight(String name) {
		super(name);
        this.level = 9696;

        initTrackTiles();
	}
}
