/*
 * Sets up an NPC whose walk, idle and attack arrays are offsets from level 3446. talkable is left
 * at the NPC default.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class RedBlob extends NPC {

	public RedBlob(String name) {
		super(name);
		level = 3446;
		framesRight = new int[] { level, level + 1, level, level + 2 };
		framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
		// Up alternates 3458 and 3459. The right attack, level + 15, is 3461, a value no walk
		// array contains.
		framesUp = new int[] { level + 12, level + 13 };
		framesDown = new int[] { level + 8, level + 9 };
		idleFrames = new int[] { level + 4 };
		attackLeftFrames = new int[] { level + 11 };
		attackRightFrames = new int[] { level + 15 };
		attackUpFrames = new int[] { level + 1 };
		attackDownFrames = new int[] { level + 7 };
		currentFrames = idleFrames;
	}
}
