/*
 * Track crossroads piece with tile 9721, which must be set before initTrackTiles copies it.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackCrossroads extends Track {




	public TrackCrossroads(String name) {
		super(name);
        this.level = 9721;
        initTrackTiles();

	}
}
