/*
 * East-west track piece with tile 9683, which is set before initTrackTiles copies it.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackEastWest extends Track {




	public TrackEastWest(String name) {
		super(name);
        this.level = 9683;
        initTrackTiles();

	}
}
