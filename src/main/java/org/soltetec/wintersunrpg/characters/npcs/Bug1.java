package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Bug sprite family; bug1 with 3531-series frames.
 */
public final class Bug1 extends NPC {

    /**
     * Creates Bug1 at level 3531.
     * @param name NPC display name
     */
    public Bug1(String name) {
        super(name);
        // All frames are offsets from level, so it is assigned first; the right walk is 3531,
        // 3532, 3531, 3533.
        this.level = 3531;
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        // Up and down cycles have two frames, left and right four.
        this.framesUp = new int[]{level+12, level+13};
        this.framesDown = new int[]{level+8, level+9};
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
    }
}
