/*
 * Sets up a non-talkable NPC whose frame arrays are all built as offsets from level 3191, so one
 * number places its whole animation set.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Monster4 extends NPC {

	public Monster4(String name) {
		super(name);
		level = 3191;
		framesRight = new int[] { level, level + 1, level, level + 2 };
		framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
		// At 3191 the up walk is 3203, 3204, 3206, skipping level + 14.
		framesUp = new int[] { level + 12, level + 13, level + 15 };
		framesDown = new int[] { level + 8, level + 9, level + 11 };
		idleFrames = new int[] { level + 4 };
		attackLeftFrames = new int[] { level + 11 };
		attackRightFrames = new int[] { level + 15 };
		attackUpFrames = new int[] { level + 1 };
		attackDownFrames = new int[] { level + 7 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
