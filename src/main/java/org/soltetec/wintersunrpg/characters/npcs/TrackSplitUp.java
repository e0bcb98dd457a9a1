/*
 * Track split piece with tile 9717, which is assigned before initTrackTiles fills every frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

public class TrackSplitUp extends Track {




	public TrackSplitUp(String name) {
		super(name);
        this.level = 9717;
        initTrackTiles();

	}
}
