/*
 * Sets up a fixed NPC at level 6579 whose every frame array, defaultFrames included, holds only
 * that one value. Changing direction or attacking therefore never changes what is shown.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class HealthCrystal extends NPC {

	public HealthCrystal(String name) {
		super(name); 
        this.level = 6579;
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
        // currentFrames points at the idleFrames array itself, so a later write into either array
        // shows through both.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
