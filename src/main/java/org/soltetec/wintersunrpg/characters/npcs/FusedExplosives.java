/*
 * FusedExplosives configures an NPC that starts with dead set, cannot be talked to and has fleeing
 * set. All ten of its frame lists hold only the value 6361.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class FusedExplosives extends NPC {

	public FusedExplosives(String name) {
		super(name);

		this.dead = true;

		this.level = 6361;

		// Each list, idle and default included, is just level, so any of them yields 6361.
		this.framesRight = new int[] { this.level };
		this.framesLeft = new int[] { this.level };
		this.framesUp = new int[] { this.level };
		this.framesDown = new int[] { this.level };
		this.idleFrames = new int[] { this.level };
		this.attackLeftFrames = new int[] { this.level };
		this.attackRightFrames = new int[] { this.level };
		this.attackUpFrames = new int[] { this.level };
		this.attackDownFrames = new int[] { this.level };
		this.defaultFrames = new int[] { this.level };
		this.currentFrames = idleFrames;
		this.talkable = false;
		this.fleeing = true;

	}
}
