/*
 * Sets up a whelp NPC based at 3599 that starts on idle frame 3603. Its talkable setting is left
 * to NPC.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Whelp extends NPC {




	public Whelp(String name) {
		super(name);
        this.level = 3599;
        framesRight = new int[] { level, level + 1, level, level + 2 };
        framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
        framesUp = new int[] { level + 12, level + 13  };
        framesDown = new int[] { level + 8, level + 9 };
        idleFrames = new int[] { level + 4 };
        attackLeftFrames = new int[] { level + 11 };
        attackRightFrames = new int[] { level + 15 };
        // The up attack reuses right-walk frame 3600, while the side attacks use 3610 and 3614,
        // which no walk shows.
        attackUpFrames = new int[] { level + 1 };
        attackDownFrames = new int[] { level + 7 };
        currentFrames = idleFrames;

	}

}
