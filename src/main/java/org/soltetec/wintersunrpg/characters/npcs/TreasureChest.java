/*
 * Sets up a treasure chest as a dead, fleeing NPC whose every frame array holds only 565.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class TreasureChest extends NPC
{
	public TreasureChest(String name)
    {
        super(name);
        this.level = 565;
        dead = true;
        framesRight = new int[] { level };
        framesLeft = new int[] { level };
        framesUp = new int[] { level };
        framesDown = new int[] { level };
        idleFrames = new int[] { level };
        attackLeftFrames = new int[] { level };
        attackRightFrames = new int[] { level };
        attackUpFrames = new int[] { level };
        attackDownFrames = new int[] { level };
        defaultFrames = new int[] { level };
        currentFrames = idleFrames;
        // talkable is never assigned here, unlike Teleport, so it keeps whatever NPC gives it.
        fleeing = true;
    }
}
