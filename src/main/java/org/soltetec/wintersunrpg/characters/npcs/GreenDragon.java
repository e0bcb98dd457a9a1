/*
 * GreenDragon configures a non-talkable NPC from level 9807. Some offsets are negative, and its
 * idle frame is the level itself. Unlike the final classes here, this class can be subclassed.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public class GreenDragon extends NPC {

	public GreenDragon(String name) {
		super(name);
		this.level = 9807;

		this.framesRight = new int[] { this.level + 9, this.level + 8, this.level + 9, this.level + 10};
		// The negative offsets give 9802, 9801, 9802, 9803, which are all below level.
		this.framesLeft = new int[] { this.level - 5, this.level - 6, this.level - 5, this.level - 4 };
		this.framesUp = new int[] { this.level + 16, this.level + 15, this.level + 16, this.level + 17 };
		this.framesDown = new int[] { this.level + 2, this.level + 1, this.level + 2, this.level + 3 };
		this.idleFrames = new int[] { this.level };
		this.attackLeftFrames = new int[] { this.level };
		this.attackRightFrames = new int[] { this.level + 14 };
		this.attackUpFrames = new int[] { this.level + 7 };
		// 9807 - 7 = 9800.
		this.attackDownFrames = new int[] { this.level - 7 };
		// Shares idleFrames (9807), so it must follow that assignment.
		this.currentFrames = idleFrames;
		this.talkable = false;

	}
}
