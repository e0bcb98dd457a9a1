/*
 * Sets up a bug NPC at level 3548, with walk, idle and attack frames as offsets from that level.
 * It assigns neither currentFrames nor talkable, so both keep their inherited values.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Bug sprite; standard frame offsets from 3548.
 */
public final class Bug2 extends NPC {

    /**
     * Creates Bug2 at level 3548.
     * @param name NPC display name
     */
    public Bug2(String name) {
        super(name);
        this.level = 3548;
        // The right walk returns to the base frame between its two variants: 3548, 3549, 3548,
        // 3550.
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13};
        this.framesDown = new int[]{level+8, level+9};
        // Idle is one frame, 2566, which is also the first frame of the left walk.
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
    }
}
