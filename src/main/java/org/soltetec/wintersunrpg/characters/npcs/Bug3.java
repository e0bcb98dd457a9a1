package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Bug3 sprite set. Similar layout to Bug1/Bug2.
 */
public final class Bug3 extends NPC {

    /**
     * Creates Bug3 at level 3565.
     * @param name NPC display name
     */
    public Bug3(String name) {
        super(name);
        // All frames are offsets from level, so it is assigned first; the right walk is 3565,
        // 3566, 3565, 3567.
        this.level = 3565;
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13};
        this.framesDown = new int[]{level+8, level+9};
        // Idle reuses the first left-walk frame, 3569.
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
    }
}
