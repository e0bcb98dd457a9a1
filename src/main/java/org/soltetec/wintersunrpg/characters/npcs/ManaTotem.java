/*
 * Sets up a fixed NPC at level 6586 whose movement, idle, attack and default arrays each hold only
 * 6586. The constructor also marks it dead, not talkable and fleeing.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class ManaTotem extends NPC {

	public ManaTotem(String name) {
		super(name); 
        this.level = 6586;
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
        // currentFrames and idleFrames are one array object from here on.
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
