/*
 * GreenSnake builds a non-talkable NPC from level 9478. Its idle frame is the level itself, and
 * each four-entry movement list steps out from a middle value and back.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class GreenSnake extends NPC {

	public GreenSnake(String name) {
		super(name);
		this.level = 9478;

		// Gives 9495, 9494, 9495, 9496, so the first value repeats between the other two.
		this.framesRight = new int[] { this.level + 17, this.level + 16, this.level + 17, this.level + 18};
		this.framesLeft = new int[] { this.level + 2, this.level + 1, this.level + 2, this.level + 3 };
		this.framesUp = new int[] { this.level + 23, this.level + 22, this.level + 23, this.level + 24 };
		// Yields 9487, 9488, 9487, 9489.
		this.framesDown = new int[] { this.level + 9, this.level + 10, this.level + 9, this.level + 11 };
		this.idleFrames = new int[] { this.level };
		this.attackLeftFrames = new int[] { this.level + 8 };
		this.attackRightFrames = new int[] { this.level + 22 };
		this.attackUpFrames = new int[] { this.level + 17 };
		this.attackDownFrames = new int[] { this.level + 3 };
		// Refers to idleFrames, so it must come after that line.
		this.currentFrames = idleFrames;
		this.talkable = false;

	}
}
