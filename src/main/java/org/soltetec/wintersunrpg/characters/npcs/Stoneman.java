/*
 * Sets up a stone-man NPC with four-frame walks in each direction, taken from base 9772, with
 * talking off and no delay of its own.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Stoneman extends NPC {




    public Stoneman(String name) {
        super(name);
        this.level = 9772;

        framesRight = new int[] { level + 16, level + 15, level + 16, level + 17 };
        framesLeft = new int[] { level + 2, level + 1, level + 2, level + 3 };
        // The up walk is 9795, 9796, 9795, 9794, so it steps up first, while the other walks step
        // down first.
        framesUp = new int[] { level + 23 ,level + 24, level + 23, level + 22 };
        framesDown = new int[] { level + 9, level + 8, level + 9, level + 10 };
        idleFrames = new int[] { level };
        // The side attacks reuse walk frames: left uses down frame level + 8 and right uses up
        // frame level + 24.
        attackLeftFrames = new int[] { level + 8 };
        attackRightFrames = new int[] { level + 24 };
        attackUpFrames = new int[] { level + 15 };
        attackDownFrames = new int[] { level + 3 };
        currentFrames = idleFrames;
        talkable = false;

    }

}
