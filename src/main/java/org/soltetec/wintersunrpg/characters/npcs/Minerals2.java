/*
 * Sets up a fixed NPC at level 6247 that starts dead, not visible, not talkable and fleeing. All
 * of its movement and attack arrays hold only 6247.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Minerals2 extends NPC {

	public Minerals2(String name) {
		super(name); 
        this.level = 6247;
        this.dead = true;
        this.visible = false;
        this.framesRight = new int[]{level};
        this.framesLeft = new int[]{level};
        this.framesUp = new int[]{level};
        this.framesDown = new int[]{level};
        this.idleFrames = new int[]{level};
        this.attackLeftFrames = new int[]{level}; 
        this.attackRightFrames = new int[]{level}; 
        this.attackUpFrames = new int[]{level}; 
        this.attackDownFrames = new int[]{level}; 
        // This array alone is offset: level + 14 gives 6261, unlike the 6247 held by idle and
        // currentFrames.
        this.defaultFrames = new int[]{level + 14}; 
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;
	}
}
