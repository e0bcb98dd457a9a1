/*
 * Track split piece with tile 9710, which is assigned before initTrackTiles fills every frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackSplitDown extends Track {




	public TrackSplitDown(String name) {
		super(name);
        this.level = 9710;
        initTrackTiles();

	}
}
