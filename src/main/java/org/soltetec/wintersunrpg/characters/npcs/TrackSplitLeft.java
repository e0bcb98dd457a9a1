/*
 * Track split piece with tile 9719, which is assigned before initTrackTiles fills every frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackSplitLeft extends Track {




	public TrackSplitLeft(String name) {
		super(name);
        this.level = 9719;
        initTrackTiles();

	}
}
