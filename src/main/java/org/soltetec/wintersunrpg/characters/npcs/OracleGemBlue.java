/*
 * Sets up a talkable, fleeing, invulnerable NPC that uses one twelve-entry cycle for every frame
 * field. The cycle rises from level to level + 2 and falls back again.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class OracleGemBlue extends NPC {

	public OracleGemBlue(String name) {
		super(name);
		level = 8877;
		// At 8877 the cycle runs 8877 twice, 8878 twice, 8879 four times, 8878 twice and 8877
		// twice.
		int[] common = new int[] { level, level, level + 1, level + 1,
				level + 2, level + 2, level + 2, level + 2, level + 1,
				level + 1, level, level };
		// All eleven fields reference this single array, so writing an element through any one of
		// them changes all of them.
		framesRight = common;
		framesLeft = common;
		framesUp = common;
		framesDown = common;
		idleFrames = common;
		attackLeftFrames = common;
		attackRightFrames = common;
		attackUpFrames = common;
		attackDownFrames = common;
		defaultFrames = common;
		currentFrames = common;
		this.talkable = true;
		this.fleeing = true;
		this.invulnerable = true;
	}
}
