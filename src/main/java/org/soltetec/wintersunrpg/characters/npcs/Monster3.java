/*
 * Sets up a non-talkable NPC whose walk, idle and attack arrays are offsets from level 3174.
 * Vertical walks cycle three entries and horizontal walks four.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Monster3 extends NPC {

	public Monster3(String name) {
		super(name);
		level = 3174;
		framesRight = new int[] { level, level + 1, level, level + 2 };
		framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
		framesUp = new int[] { level + 12, level + 13, level + 15 };
		framesDown = new int[] { level + 8, level + 9, level + 11 };
		// The idle frame is level + 4, 3178, which is also the first and third entry of
		// framesLeft.
		idleFrames = new int[] { level + 4 };
		attackLeftFrames = new int[] { level + 11 };
		attackRightFrames = new int[] { level + 15 };
		attackUpFrames = new int[] { level + 1 };
		attackDownFrames = new int[] { level + 7 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
