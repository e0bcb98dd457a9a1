/*
 * Base class for track pieces. A subclass sets level to its tile and then calls initTrackTiles,
 * which hides the piece, marks it dead and fleeing, and fills every frame array with that single
 * value.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public class Track extends NPC {




	/**
	 * Only the name is passed on. The frame arrays stay unset until initTrackTiles runs.
	 */
	public Track(String name) {
		super(name);
	}



    /**
     * Uses the single tile in level for every animation of this track piece.
     */
    protected void initTrackTiles() {
        visible = false;
        dead = true;
        // This reads level at call time, so it must be set first, or the arrays hold whatever
        // level was before.
        framesRight = new int[] { level };
        framesLeft = new int[] { level };
        framesUp = new int[] { level };
        framesDown = new int[] { level };
        idleFrames = new int[] { level };
        attackLeftFrames = new int[] { level };
        attackRightFrames = new int[] { level };
        attackUpFrames = new int[] { level };
        attackDownFrames = new int[] { level };
        defaultFrames = new int[] { level };
        currentFrames = idleFrames;
        talkable = false;
        fleeing = true;


    }

}
