/*
 * Sets up a skeleton NPC with four-frame walks in every direction, all taken from base 9590, and
 * with talking off. It sets no delay or tickInterval, so those keep whatever NPC gives them.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Skeleton extends NPC {




    public Skeleton(String name) {
        super(name);
        this.level = 9590;

        // Each walk returns to its first frame in the middle. Right, for example, is 9606, 9605,
        // 9606, 9607.
        framesRight = new int[] { level + 16, level + 15, level + 16, level + 17 };
        framesLeft = new int[] { level + 2, level + 1, level + 2, level + 3 };
        framesUp = new int[] { level + 23 ,level + 22, level + 23, level + 24 };
        framesDown = new int[] { level + 8, level + 7, level + 8, level + 9 };
        idleFrames = new int[] { level };
        attackLeftFrames = new int[] { level + 10 };
        attackRightFrames = new int[] { level + 22 };
        attackUpFrames = new int[] { level + 16 };
        attackDownFrames = new int[] { level + 3 };
        currentFrames = idleFrames;
        talkable = false;

    }

}
