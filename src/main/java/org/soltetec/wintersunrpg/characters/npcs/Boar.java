package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * Overview: Non-talkable boar whose frames lie around 9954, partly below it.
 */
public final class Boar extends NPC {

    /**
     * Creates a boar at level 9954.
     * @param name NPC display name
     */
    public Boar(String name) {
        super(name);
        this.level = 9954;
        this.framesRight = new int[]{level+7, level+8, level+7, level+9};
        this.framesLeft = new int[]{level, level+1, level, level+2};
        // Up, down and attack frames sit below level; the up walk is 9940, 9941, 9940, 9942.
        this.framesUp = new int[]{level-14, level-13, level-14, level-12};
        this.framesDown = new int[]{level-7, level-6, level-7, level-5};
        this.idleFrames = new int[]{level};
        this.attackLeftFrames = new int[]{level-34};
        // 9954 - 41 = 9913, the lowest frame this boar uses.
        this.attackRightFrames = new int[]{level-41};
        this.attackUpFrames = new int[]{level-20};
        this.attackDownFrames = new int[]{level-27};
        this.currentFrames = idleFrames;
        this.talkable = false;
    }
}
