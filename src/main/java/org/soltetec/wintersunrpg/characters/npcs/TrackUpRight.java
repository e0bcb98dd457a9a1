/*
 * Track piece with tile 9689, which is set before initTrackTiles copies it into every frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackUpRight extends Track {




	public TrackUpRight(String name) {
		super(name);
        this.level = 9689;

        initTrackTiles();

	}
}
