/*
 * Sets up a non-talkable NPC from absolute frame values. Its level of 9800 feeds only idleFrames
 * and appears in none of the walk or attack arrays.
 */
package org.soltetec.wintersunrpg.characters.npcs;

import org.soltetec.wintersunrpg.characters.NPC;

public final class PetWhelp extends NPC {

	public PetWhelp(String name) {
		super(name);
		level = 9800;
		// Each walk cycle repeats its first value between the other two, for example 9816, 9815,
		// 9816, 9817.
		framesRight = new int[] { 9816, 9815, 9816, 9817 };
		framesLeft = new int[] { 9802, 9801, 9802, 9803 };
		framesUp = new int[] { 9823, 9822, 9823, 9824 };
		framesDown = new int[] { 9809, 9808, 9809, 9810 };
		idleFrames = new int[] { level };
		attackLeftFrames = new int[] { 9808 };
		attackRightFrames = new int[] { 9823 };
		attackUpFrames = new int[] { 9817 };
		attackDownFrames = new int[] { 9801 };
		currentFrames = idleFrames;
		this.talkable = false;
	}
}
