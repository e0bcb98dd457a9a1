/*
 * Track piece with tile 9697, which is assigned before initTrackTiles fills the frames from it.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackDownLeft extends Track {




	public TrackDownLeft(String name) {
		super(name);
        this.level = 9697;

        initTrackTiles();

	}
}
