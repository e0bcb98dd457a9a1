/*
 * Sets up a villager NPC based at 2358 with the common walk layout. It sets neither currentFrames
 * nor talkable, so both keep what NPC gives them.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Villager5 extends NPC {




	public Villager5(String name) {
		super(name);
        this.level = 2358;

        // Right, for example, is 2358, 2359, 2358, 2360.
        framesRight = new int[] { level, level + 1, level, level + 2 };
        framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
        framesUp = new int[] { level + 12, level + 13  };
        framesDown = new int[] { level + 8, level + 9 };
        idleFrames = new int[] { level + 4 };
        attackLeftFrames = new int[] { level + 11 };
        attackRightFrames = new int[] { level + 15 };
        attackUpFrames = new int[] { level + 1 };
        attackDownFrames = new int[] { level + 7 };

	}

}
