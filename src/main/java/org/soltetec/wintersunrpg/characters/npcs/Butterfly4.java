package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Butterfly variant anchored at 8904; identical framing pattern.
 */
public final class Butterfly4 extends NPC {

    /**
     * Creates Butterfly4 at level 8904.
     * @param name NPC display name
     */
    public Butterfly4(String name) {
        super(name);
        this.level = 8904;
        // Truncation gives 60 to 109, because Math.random() is below 1.
        this.baseDelay = (int)(60 + Math.random() * 50); // random delay from 60 up to 110
        // Computed from baseDelay, so it stays after it: 60 gives 90, 109 gives 163.
        this.tickInterval = (int)(baseDelay * 1.5);

        // Movement frames
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13, level+15};
        this.framesDown = new int[]{level+8, level+9, level+11};

        // Idle frames
        this.idleFrames = new int[]{level+4, level+5, level+4, level+6};

            this.attackLeftFrames = new int[]{level+11};
            this.attackRightFrames = new int[]{level+15};
            this.attackUpFrames = new int[]{level+1};
            this.attackDownFrames = new int[]{level+7};

        // One past the highest offset above: frame 8920.
        this.defaultFrames = new int[]{level+16};

        this.currentFrames = idleFrames;
        this.talkable = true;
    }
}
