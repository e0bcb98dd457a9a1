package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Non-talkable blue spider with 3310-series sprite frames.
 * - baseDelay computed randomly for different pacing.
 */
public final class BlueSpider extends NPC {

    /**
     * Creates a blue spider at level 3310.
     * @param name NPC display name
     */
    public BlueSpider(String name) {
        super(name);
        this.level = 3310;
        // Truncation gives 70 to 119, since Math.random() never reaches 1.
        this.baseDelay = (int)(70 + Math.random() * 50); // random delay from 70 up to 120
        // Derived from baseDelay, so it must follow it: 70 gives 105, 119 gives 178 (178.5
        // truncated).
        this.tickInterval = (int)(baseDelay * 1.5);
        this.framesRight = new int[]{level, level+1, level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13, level+15};
        this.framesDown = new int[]{level+8, level+9, level+11};
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
        this.currentFrames = idleFrames;
        this.talkable = false;
    }
}
