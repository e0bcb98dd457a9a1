/*
 * Sets up a fixed NPC at level 6592, starting dead, not talkable and fleeing. Each of its ten
 * frame arrays is its own one-entry array holding 6592, so every state resolves to the same value.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class HealthPillar extends NPC {

	public HealthPillar(String name) {
		super(name); 
        this.level = 6592;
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
        // currentFrames shares the idleFrames array object and is not a copy of it.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
