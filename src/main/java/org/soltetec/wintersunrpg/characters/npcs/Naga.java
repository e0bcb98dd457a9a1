/*
 * Sets up a non-talkable NPC whose walk and attack frames are absolute values, not offsets.
 * Because of that, only idleFrames follows level.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Naga extends NPC {

	public Naga(String name) {
		super(name);
		// 9566 is also framesLeft[0], so idle matches the first left-walk frame.
		level = 9566;
		framesRight = new int[] { 9602, 9603, 9602, 9608 };
		framesLeft = new int[] { 9566, 9567, 9566, 9573 };
		framesUp = new int[] { 9594, 9595, 9594, 9596 };
		framesDown = new int[] { 9580, 9581, 9580, 9587 };
		idleFrames = new int[] { level };
		attackLeftFrames = new int[] { 9588 };
		attackRightFrames = new int[] { 9596 };
		attackUpFrames = new int[] { 9609 };
		attackDownFrames = new int[] { 9574 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
