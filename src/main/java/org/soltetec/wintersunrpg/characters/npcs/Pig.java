/*
 * Sets up a non-talkable NPC from absolute frame values. Level 9926 is also framesLeft[0], so idle
 * shows the first left-walk frame.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class Pig extends NPC {

	public Pig(String name) {
		super(name);
		level = 9926;
		framesRight = new int[] { 9933, 9934, 9933, 9935 };
		framesLeft = new int[] { 9926, 9927, 9926, 9928 };
		framesUp = new int[] { 9912, 9913, 9912, 9914 };
		framesDown = new int[] { 9919, 9920, 9919, 9921 };
		idleFrames = new int[] { level };
		// Each attack reuses a walk frame from another direction: 9920 is in framesDown, 9913 in
		// framesUp, 9934 in framesRight and 9927 in framesLeft.
		attackLeftFrames = new int[] { 9920 };
		attackRightFrames = new int[] { 9913 };
		attackUpFrames = new int[] { 9934 };
		attackDownFrames = new int[] { 9927 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
