/*
 * Track piece with tile 9690, which is set before initTrackTiles copies it into every frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackUpLeft extends Track {




	public TrackUpLeft(String name) {
		super(name);
        this.level = 9690;
        initTrackTiles();

	}
}
