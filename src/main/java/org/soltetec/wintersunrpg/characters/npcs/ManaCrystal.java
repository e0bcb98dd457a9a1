/*
 * Sets up a fixed NPC at level 6572 whose every frame array, defaultFrames included, contains only
 * 6572. It starts dead, not talkable and fleeing, so direction and attack states all show one
 * value.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class ManaCrystal extends NPC {

	public ManaCrystal(String name) {
		super(name); 
        this.level = 6572;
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
        // currentFrames shares the idleFrames array object, so a change to either array is seen
        // through both.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
