/*
 * Sets up a fixed NPC at level 6646, starting dead, not talkable and fleeing. Each frame array,
 * including defaultFrames, is its own one-entry array containing 6646, so no state change alters
 * what is shown.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class HunterTotem extends NPC {

	public HunterTotem(String name) {
		super(name); 
        this.level = 6646;
        this.dead = true;
        this.framesRight = new int[]{level};
        this.framesLeft = new int[]{level};
        this.framesUp = new int[]{level};
        this.framesDown = new int[]{level};
        this.idleFrames = new int[]{level};
        this.attackLeftFrames = new int[]{level}; 
        this.attackRightFrames = new int[]{level}; 
        this.attackUpFrames = new int[]{level}; 
        this.attackDownFrames = new int[]{level}; 
        this.defaultFrames = new int[]{level}; 
        // currentFrames and idleFrames refer to the same array object.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
