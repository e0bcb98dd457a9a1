/*
 * Sets up a non-talkable NPC whose walk, idle and attack frames are all offsets from level 3225.
 * Each attack is a single frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class MonsterGuard extends NPC {

	public MonsterGuard(String name) {
		super(name);
		level = 3225;
		framesRight = new int[] { level, level + 1, level, level + 2 };
		framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
		framesUp = new int[] { level + 12, level + 13, level + 15 };
		framesDown = new int[] { level + 8, level + 9, level + 11 };
		idleFrames = new int[] { level + 4 };
		// With level 3225, the attacks resolve to 3236 left, 3240 right, 3226 up and 3232 down.
		attackLeftFrames = new int[] { level + 11 };
		attackRightFrames = new int[] { level + 15 };
		attackUpFrames = new int[] { level + 1 };
		attackDownFrames = new int[] { level + 7 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
