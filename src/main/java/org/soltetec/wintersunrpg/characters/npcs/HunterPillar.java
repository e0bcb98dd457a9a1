/*
 * Sets up a fixed NPC at level 6653 whose ten frame arrays each hold only 6653, so every direction
 * and attack shows one value. The constructor also marks it dead, not talkable and fleeing.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class HunterPillar extends NPC {

	public HunterPillar(String name) {
		super(name); 
        this.level = 6653;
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
        // This shares the idleFrames array instead of copying it.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
