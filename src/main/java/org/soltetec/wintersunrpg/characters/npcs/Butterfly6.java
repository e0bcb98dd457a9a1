package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Talkable butterfly whose frames are fixed offsets from sprite 8946.
 * The level field is left as inherited.
 */
public final class Butterfly6 extends NPC {

    /**
     * Frames use this constant rather than level, so level keeps its inherited value.
     */
    private static final int baseSprite = 8946;

    /**
     * Creates Butterfly6 with frames based on sprite 8946.
     * @param name NPC display name
     */
    public Butterfly6(String name) {
        super(name);
        // Truncation gives 60 to 109, because Math.random() is below 1.
        this.baseDelay = (int)(60 + Math.random() * 50);
        // Follows baseDelay: 60 gives 90, 109 gives 163 (163.5 truncated).
        this.tickInterval = (int)(baseDelay * 1.5);
        this.framesRight = new int[]{baseSprite, baseSprite + 1, baseSprite, baseSprite + 2};
        this.framesLeft = new int[]{baseSprite + 4, baseSprite + 5, baseSprite + 4, baseSprite + 6};
        this.framesUp = new int[]{baseSprite + 12, baseSprite + 13, baseSprite + 15};
        this.framesDown = new int[]{baseSprite + 8, baseSprite + 9, baseSprite + 11};
        // Same offsets as framesLeft in a separate array: 8950, 8951, 8950, 8952.
        this.idleFrames = new int[]{baseSprite + 4, baseSprite + 5, baseSprite + 4, baseSprite + 6};
        this.attackLeftFrames = new int[]{baseSprite + 11};
        this.attackRightFrames = new int[]{baseSprite + 15};
        this.attackUpFrames = new int[]{baseSprite + 1};
        this.attackDownFrames = new int[]{baseSprite + 7};
        // baseSprite + 16 is 8962, one past the highest offset used above.
        this.defaultFrames = new int[]{baseSprite + 16};
        this.currentFrames = idleFrames;
        this.talkable = true;
    }
}
