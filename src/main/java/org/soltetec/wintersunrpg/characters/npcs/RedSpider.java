/*
 * Sets up a red spider NPC whose animation frames are all offsets from the base value 3259. It
 * gets a random movement delay, and talking is turned off.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class RedSpider extends NPC
{




    public RedSpider(String name)
    {
        super(name);
        this.level = 3259;
        // After truncation the delay falls in 70..119. For example, Math.random() 0.5 gives 95,
        // and tickInterval becomes 1.5 times that, truncated, so 142.
        this.baseDelay = (int)(70 + (Math.random() * 50.0));
        tickInterval = (int)(baseDelay * 1.5);

        framesRight = new int[] { level, level + 1, level, level + 2 };
        framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
        // The vertical walks have three frames each, while the side walks have four.
        framesUp = new int[] { level + 12, level + 13, level + 15 };
        framesDown = new int[] { level + 8, level + 9, level + 11 };
        idleFrames = new int[] { level + 4 };
        attackLeftFrames = new int[] { level + 11 };
        attackRightFrames = new int[] { level + 15 };
        attackUpFrames = new int[] { level + 1 };
        attackDownFrames = new int[] { level + 7 };
        currentFrames = idleFrames;
        talkable = false;

    }

}
