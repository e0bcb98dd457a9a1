/*
 * Sets up a fixed NPC at level 6585 whose movement, idle, attack and default arrays each contain
 * only 6585. Because every array is the same, which direction or state NPC picks has no visible
 * effect.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class HealthTotem extends NPC {

	public HealthTotem(String name) {
		super(name); 
        this.level = 6585;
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
        // This aliases idleFrames, so replacing an element in one is seen through the other.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
