/*
 * Sets up a fixed NPC at level 6248 that starts dead and not visible. Every movement, idle and
 * attack array holds only 6248.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Minerals1 extends NPC {

	public Minerals1(String name) {
		super(name); 
        this.level = 6248;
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
        // Only defaultFrames carries an offset: level + 5 gives 6253, so it differs from the idle
        // and current frames.
        this.defaultFrames = new int[]{level + 5}; 
        this.currentFrames = idleFrames;
        this.talkable = false;
        this.fleeing = true;

	}
}
