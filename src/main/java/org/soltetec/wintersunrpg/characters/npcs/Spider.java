/*
 * Sets up a spider NPC laid out like the red spider but based at 3242, with a slower random delay
 * and two-frame vertical walks. It leaves talkable unset.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Spider extends NPC
{




    public Spider(String name)
    {
        super(name);
        this.level = 3242;
        // The delay falls in 100..149. tickInterval is 1.5 times it, truncated, so 100 gives 150
        // and 149 gives 223.
        this.baseDelay = (int)(100 + (Math.random() * 50.0));
        tickInterval = (int)(baseDelay * 1.5);

        framesRight = new int[] { level, level + 1, level, level + 2 };
        framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
        framesUp = new int[] { level + 12, level + 13 };
        framesDown = new int[] { level + 8, level + 9 };
        idleFrames = new int[] { level + 4 };
        attackLeftFrames = new int[] { level + 11 };
        attackRightFrames = new int[] { level + 15 };
        attackUpFrames = new int[] { level + 1 };
        attackDownFrames = new int[] { level + 7 };
        currentFrames = idleFrames;
    }

}
