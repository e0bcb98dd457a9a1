/*
 * Sets up a talkable bat NPC. It sets level to 2205 and builds every walk, idle and attack frame
 * array as fixed offsets from that value.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Talkable bat variant with 2205-series sprite frames.
 */
public final class Bat1 extends NPC {

    /**
     * Creates Bat1 at level 2205.
     * @param name NPC display name
     */
    public Bat1(String name) {
        super(name);
        // The frame arrays below read level, so it must be assigned first. For example, framesUp
        // becomes 2217, 2218, 2220.
        this.level = 2205;
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        // The up and down walks use three frames. Their last frames, +15 and +11, are the same
        // numbers as the right and left attack frames.
        this.framesUp = new int[]{level+12, level+13, level+15};
        this.framesDown = new int[]{level+8, level+9, level+11};
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
        this.currentFrames = idleFrames;
        this.talkable = true;
    }
}
