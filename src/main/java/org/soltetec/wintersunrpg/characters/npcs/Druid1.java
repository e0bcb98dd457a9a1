/*
 * Druid1 builds an NPC from level 2868 and derives every movement, idle, attack and default frame
 * from that base with fixed offsets.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Druid1 extends NPC {

	public Druid1(String name) {
		super(name);

		this.level = 2868;

		this.framesRight = new int[] { this.level, this.level + 1, this.level, this.level + 2};
		this.framesLeft = new int[] { this.level + 4, this.level + 5, this.level + 4, this.level + 6 };
		this.framesUp = new int[] { this.level + 12, this.level + 13 };
		this.framesDown = new int[] { this.level + 8, this.level + 9 };
		this.idleFrames = new int[] { this.level + 4  };
		this.attackLeftFrames = new int[] { this.level + 11 };
		this.attackRightFrames = new int[] { this.level + 15 };
		this.attackUpFrames = new int[] { this.level + 1 };
		this.attackDownFrames = new int[] { this.level + 7 };
		// Here this is 2868 + 16 = 2884, which is one above the largest attack offset of 15.
		this.defaultFrames = new int[] { this.level + 16 };
		// Shares the idleFrames array, so it must be assigned after it.
		this.currentFrames = idleFrames;

	}
}
