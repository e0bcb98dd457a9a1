/*
 * Sets up a villager NPC based at 2426 that starts on idle frame 2430, with talkable left to NPC.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Villager1 extends NPC {




	public Villager1(String name) {
		super(name);
        this.level = 2426;

        framesRight = new int[] { level, level + 1, level, level + 2 };
        framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
        framesUp = new int[] { level + 12, level + 13  };
        framesDown = new int[] { level + 8, level + 9 };
        idleFrames = new int[] { level + 4 };
        attackLeftFrames = new int[] { level + 11 };
        // The right attack frame is 2441, which no walk cycle shows. The up attack reuses
        // right-walk frame 2427.
        attackRightFrames = new int[] { level + 15 };
        attackUpFrames = new int[] { level + 1 };
        attackDownFrames = new int[] { level + 7 };
        currentFrames = idleFrames;
	}

}
