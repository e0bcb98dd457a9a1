/*
 * GreenSpider sets up a non-talkable NPC from level 3293. It picks a random delay pair and derives
 * every frame list as an offset from the level.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class GreenSpider extends NPC {

	public GreenSpider(String name) {
		super(name);
		this.level = 3293;
		
		// Math.random() is in [0,1), so baseDelay is 70 to 119 after truncation. tickInterval
		// is one and a half times that: 70 gives 105, and 119 gives 178.
		this.baseDelay = (int) (Math.random() * 50 + 70);
		this.tickInterval =(int) (baseDelay * 1.5);
		
		this.framesRight = new int[] { this.level, this.level + 1, this.level, this.level + 2};
		this.framesLeft = new int[] { this.level + 4, this.level + 5, this.level + 4, this.level + 6 };
		// Gives 3305, 3306, 3308, skipping 3307.
		this.framesUp = new int[] { this.level + 12, this.level + 13, this.level + 15 };
		this.framesDown = new int[] { this.level + 8, this.level + 9, this.level + 11 };
		// 3293 + 4 = 3297, the same as the first entry of framesLeft.
		this.idleFrames = new int[] { this.level + 4 };
		this.attackLeftFrames = new int[] { this.level + 11 };
		this.attackRightFrames = new int[] { this.level + 15 };
		this.attackUpFrames = new int[] { this.level + 1 };
		this.attackDownFrames = new int[] { this.level + 7 };
		// Takes the idleFrames array, so it must follow that assignment.
		this.currentFrames = idleFrames;
		this.talkable = false;

	}
}
