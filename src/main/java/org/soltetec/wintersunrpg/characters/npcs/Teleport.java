/*
 * Sets up a teleport as an NPC that starts dead and fleeing and cannot talk. It shows the single
 * frame 567 for every direction and for the idle, attack and default states.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Teleport extends NPC {




	public Teleport(String name) {
		super(name);
        this.level = 567;
        dead = true;
        // Every array holds only level, so whichever array gets selected, the frame number stays
        // 567.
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
        talkable = false;
        fleeing = true;

	}

}
