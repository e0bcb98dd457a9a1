package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Non-talkable blue snake with 9744-series sprite frames.
 * - idle uses 9744.
 */
public final class BlueSnake extends NPC {

    /**
     * Creates a blue snake at level 9744.
     * @param name NPC display name
     */
    public BlueSnake(String name) {
        super(name);
        // Offsets run from level up to level+24; the right walk is 9760, 9759, 9760, 9761.
        this.level = 9744;
        this.framesRight = new int[]{level+16, level+15, level+16, level+17};
        this.framesLeft = new int[]{level+2, level+1, level+2, level+3};
        this.framesUp = new int[]{level+23, level+22, level+23, level+24};
        this.framesDown = new int[]{level+9, level+8, level+9, level+10};
        // Idle is level itself, 9744, unlike the +4 offset used by most NPCs here.
        this.idleFrames = new int[]{level};
        this.attackLeftFrames = new int[]{level+8};
        this.attackRightFrames = new int[]{level+22};
        this.attackUpFrames = new int[]{level+15};
        this.attackDownFrames = new int[]{level+1};
        this.currentFrames = idleFrames;
        this.talkable = false;
    }
}
