/*
 * Sets up the UnknownPlayer type: frame arrays are offsets from baseTile, with no faction, colours
 * or alternate frames set here.
 */
package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class UnknownPlayer extends Player {


	public UnknownPlayer(String username) {

		super(username);

		// Ranger shares base 1389, so both draw the same frames; idle is 1393.
		baseTile = 1389;


		framesUp = new int[]{baseTile, baseTile + 1, baseTile, baseTile + 2};
		framesDown = new int[]{baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6};
		framesRight = new int[]{baseTile + 12, baseTile + 13};
		framesLeft = new int[]{baseTile + 8, baseTile + 9};
		idleFrames = new int[]{baseTile + 4};
		attackLeftFrames = new int[]{baseTile + 11};
		attackRightFrames = new int[]{baseTile + 15};
		attackUpFrames = new int[]{baseTile + 1};
		attackDownFrames = new int[]{baseTile + 7};
		baseFrame = idleFrames[0];
		currentFrame = baseFrame;


		setTypeName("UnknownPlayer");

		setDescription("-1 Everything, for being a noob");
	}
}
