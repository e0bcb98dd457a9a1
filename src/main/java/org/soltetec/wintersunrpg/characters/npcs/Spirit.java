/*
 * Sets up a talkable spirit NPC based at 2222, with a random delay of 250..299 and an idle loop of
 * two frames.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Spirit extends NPC {




    public Spirit(String name) {
        super(name);
        this.level = 2222;
        this.baseDelay = (int)(250 + (Math.random() * 50.0));
        // A delay of 260, for example, gives a tickInterval of 390.
        tickInterval = (int)(baseDelay * 1.5);
        framesRight = new int[] { level, level + 1, level, level + 2 };
        framesLeft = new int[] { level + 4, level + 5, level + 4, level + 6 };
        framesUp = new int[] { level + 12, level + 13};
        framesDown = new int[] { level + 8, level + 9 };
        // The idle loop alternates between 2226 and 2227.
        idleFrames = new int[] { level + 4, level + 5 };
        attackLeftFrames = new int[] { level + 11 };
        attackRightFrames = new int[] { level + 15 };
        attackUpFrames = new int[] { level + 1 };
        attackDownFrames = new int[] { level + 7 };
        // defaultFrames holds the fixed number 2195 rather than an offset, so changing level does
        // not move it.
        defaultFrames = new int[] { 2195 };
        currentFrames = idleFrames;
        talkable = true;

    }

}
