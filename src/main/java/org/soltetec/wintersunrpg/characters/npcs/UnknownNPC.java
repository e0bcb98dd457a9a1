/*
 * Sets up an NPC based at 3463, with the same frame layout and base as YellowBlob. It sets neither
 * currentFrames nor talkable, so both keep what NPC gives them.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class UnknownNPC extends NPC {




	public UnknownNPC(String name) {
		super(name);
        this.level = 3463;

        // Right, for example, is 3463, 3464, 3463, 3465.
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
