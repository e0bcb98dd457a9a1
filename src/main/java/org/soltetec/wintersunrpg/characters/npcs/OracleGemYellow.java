/*
 * Sets up a talkable, fleeing, invulnerable NPC whose every frame field points to one twelve-entry
 * cycle built from level.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class OracleGemYellow extends NPC {

	public OracleGemYellow(String name) {
		super(name);
		level = 8880;
		// At 8880 the cycle is 8880 twice, 8881 twice, 8882 four times, 8881 twice and 8880 twice.
		// The same array object then serves all eleven fields.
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
