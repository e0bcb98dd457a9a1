/*
 * Sets up a non-talkable NPC whose walk and attack arrays are all fixed offsets from base level
 * 2460.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Millipede2 extends NPC {

	public Millipede2(String name) {
		super(name);
		level = 2460;
		framesRight = new int[] { level, level + 1, level, level + 2 };
		framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
		framesUp = new int[] { level + 12, level + 13, level + 15 };
		framesDown = new int[] { level + 8, level + 9, level + 11 };
		// Idle is level + 4, which is 2464, the same value as framesLeft[0]. Attack left (2471)
		// and attack right (2475) repeat the last entries of framesDown and framesUp.
		idleFrames = new int[] { level + 4 };
		attackLeftFrames = new int[] { level + 11 };
		attackRightFrames = new int[] { level + 15 };
		attackUpFrames = new int[] { level + 1 };
		attackDownFrames = new int[] { level + 7 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
