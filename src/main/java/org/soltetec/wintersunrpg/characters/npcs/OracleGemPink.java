/*
 * Sets up a talkable, fleeing, invulnerable NPC that animates through one shared
 * rising-and-falling cycle in every state.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class OracleGemPink extends NPC {

	public OracleGemPink(String name) {
		super(name);
		level = 8894;
		// At 8894 the cycle is 8894, 8894, 8895, 8895, then 8896 four times, then 8895, 8895,
		// 8894, 8894.
		int[] common = new int[] { level, level, level + 1, level + 1,
				level + 2, level + 2, level + 2, level + 2, level + 1,
				level + 1, level, level };
		// Every frame field receives the same array reference, so a change to one element affects
		// all states.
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
