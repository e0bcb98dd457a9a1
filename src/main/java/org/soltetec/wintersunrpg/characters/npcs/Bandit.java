package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Bandit NPC whose sprite frames are offsets from 1695.
 * - framesDown:  two frames (+8,+9)
 * - framesUp:    two frames (+12,+13)
 * - framesLeft:  four frames (+4,+5,+4,+6)
 * - framesRight: four frames (+0,+1,+0,+2)
 * - idle:        single frame (+4), also the starting frame set
 * - attackLeft:  single frame (+11)
 * - attackRight: single frame (+15)
 * - attackUp:    single frame (+1)
 * - attackDown:  single frame (+7)
 */
public final class Bandit extends NPC {

    /**
     * Creates a bandit NPC anchored at level 1695.
     * @param name NPC display name
     */
    public Bandit(String name) {
        super(name);
        // Every frame below is computed from level, so level must be assigned first; with 1695 the
        // right walk is 1695, 1696, 1695, 1697.
        this.level = 1695;
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13};
        this.framesDown = new int[]{level+8, level+9};
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
        // Refers to the idleFrames array itself, so it must follow that assignment; the bandit
        // starts on frame 1699.
        this.currentFrames = idleFrames;
    }
}
