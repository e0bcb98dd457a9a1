/*
 * Sets up a fixed NPC at level 6593, starting dead, not talkable and fleeing. Each of its ten
 * frame arrays is a separate one-entry array holding 6593, so every state shows the same value.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class ManaPillar extends NPC {

	public ManaPillar(String name) {
		super(name); 
        this.level = 6593;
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
        // This aliases idleFrames and does not copy it.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
