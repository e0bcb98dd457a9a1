/*
 * Sets up a talkable NPC at level 2613 whose timing is chosen per instance. baseDelay is drawn
 * once in the constructor and tickInterval is then derived from it, so that second step has to run
 * after the first.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Moth1 extends NPC {

	public Moth1(final String name) {

		super(name);

		level = 2613;

		// Random value in the range 90..139
		baseDelay = (int) (Math.random() * 50.0 + 90.0);

		// Truncated after scaling, so 90 gives 135 and 139 gives 208, not 208.5; tickInterval
		// never falls below baseDelay.
		tickInterval = (int) (baseDelay * 1.5);

		framesRight = new int[] { level, level + 1, level, level + 2 };
		framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
		framesUp = new int[] { level + 12, level + 13, level + 15 };
		framesDown = new int[] { level + 8, level + 9, level + 11 };
		idleFrames = new int[] { level + 4 };
		attackLeftFrames = new int[] { level + 11 };
		attackRightFrames = new int[] { level + 15 };
		attackUpFrames = new int[] { level + 1 };
		attackDownFrames = new int[] { level + 7 };
		// Unlike idle at 2617, defaultFrames is level + 16, which is 2629, a value that none of
		// the other arrays here use.
		defaultFrames = new int[] { level + 16 };
		currentFrames = idleFrames;
		this.talkable = true;
	}
}
