/*
 * Track split piece with tile 9711, which is assigned before initTrackTiles fills every frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackSplitRight extends Track {




	public TrackSplitRight(String name) {
		super(name);
        this.level = 9711;
        initTrackTiles();

	}
}
