/*
 * Butterfly8 is an NPC whose constructor fills in inherited fields: a fixed level, a random delay
 * pair, and animation frame lists that are each an offset from level. Unlike most of these classes
 * it marks itself talkable and gives its idle list four entries.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Butterfly8 extends NPC {

	public Butterfly8(String name) {
		super(name);

		this.level = 8988;

		// Math.random() is in [0,1), so baseDelay is 60 to 109 after truncation. tickInterval
		// is one and a half times that: 60 gives 90, and 109 gives 163.
		this.baseDelay = (int) (Math.random() * 50 + 60);
		this.tickInterval = (int) (baseDelay * 1.5);

		// With level 8988 this gives 8988, 8989, 8988, 8990, so the base frame returns between the
		// other two.
		this.framesRight = new int[] { this.level, this.level + 1, this.level, this.level + 2};
		this.framesLeft = new int[] { this.level + 4, this.level + 5, this.level + 4, this.level + 6 };
		this.framesUp = new int[] { this.level + 12, this.level + 13, this.level + 15 };
		this.framesDown = new int[] { this.level + 8, this.level + 9, this.level + 11 };
		this.idleFrames = new int[] { this.level + 4, this.level + 5, this.level + 4, this.level + 6  };
		this.attackLeftFrames = new int[] { this.level + 11 };
		this.attackRightFrames = new int[] { this.level + 15 };
		this.attackUpFrames = new int[] { this.level + 1 };
		this.attackDownFrames = new int[] { this.level + 7 };
		this.defaultFrames = new int[] { this.level + 16 };
		// Refers to the idleFrames array itself, so it must come after idleFrames is assigned.
		this.currentFrames = idleFrames;
		this.talkable = true;


	}
}
