/*
 * Sets up a fixed NPC at level 6639, starting dead with talkable false and fleeing true. Every
 * frame array, defaultFrames included, is a separate one-entry array holding 6639.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class HunterCrystal extends NPC {

	public HunterCrystal(String name) {
		super(name); 
        this.level = 6639;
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
        // currentFrames starts as the idleFrames array object, so both names refer to one array
        // until something reassigns currentFrames.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
