/*
 * Sets up a bug NPC at level 2562, with frame arrays as offsets from that level. It leaves
 * currentFrames and talkable as inherited.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Bug4 variant anchored at 2562.
 */
public final class Bug4 extends NPC {

    /**
     * Creates Bug4 at level 2562.
     * @param name NPC display name
     */
    public Bug4(String name) {
        super(name);
        this.level = 2562;
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13};
        this.framesDown = new int[]{level+8, level+9};
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
    }
}
