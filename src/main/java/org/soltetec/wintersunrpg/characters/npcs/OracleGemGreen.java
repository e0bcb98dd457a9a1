/*
 * Sets up a talkable, fleeing, invulnerable NPC whose eleven frame fields all share one array that
 * steps up from level to level + 2 and back.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class OracleGemGreen extends NPC {

	public OracleGemGreen(String name) {
		super(name);
		level = 8891;
		// At 8891 the cycle holds 8891 and 8892 for two entries each, 8893 for four, then 8892 and
		// 8891 for two each.
		int[] common = new int[] { level, level, level + 1, level + 1,
				level + 2, level + 2, level + 2, level + 2, level + 1,
				level + 1, level, level };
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
