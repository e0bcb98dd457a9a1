package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Talkable bee with 2613-series sprite frames and a default frame.
 * - baseDelay computed randomly for different pacing.
 */
public final class Bee extends NPC {

    /**
     * Creates a bee at level 2613.
     * @param name NPC display name
     */
    public Bee(String name) {
        super(name);
        this.level = 2613;
        // Math.random() is below 1, so after truncation baseDelay is 80 to 129.
        this.baseDelay = (int)(80 + Math.random() * 50); // random delay from 80 up to 130
        // Half again baseDelay, truncated: 80 gives 120, 129 gives 193.
        this.tickInterval = (int)(baseDelay * 1.5);

        this.framesRight = new int[]{level, level+1,level, level+2};
        this.framesLeft = new int[]{level+4, level+5, level+4, level+6};
        this.framesUp = new int[]{level+12, level+13, level+15};
        this.framesDown = new int[]{level+8, level+9, level+11};
        this.idleFrames = new int[]{level+4};
        this.attackLeftFrames = new int[]{level+11};
        this.attackRightFrames = new int[]{level+15};
        this.attackUpFrames = new int[]{level+1};
        this.attackDownFrames = new int[]{level+7};
        // Offset +16 is one past the highest offset used above; the frame is 2629.
        this.defaultFrames = new int[]{level+16};
        this.currentFrames = idleFrames;
        this.talkable = true;
    }
}
