/*
 * Sets up the Troll player type: frame arrays are built as offsets from baseTile, and its faction
 * is named Troll rather than Monster, with no colours or alternate frames set here.
 */
package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class Troll extends Player {


	public Troll(String username) {

		super(username);

		// Frames are offsets from this base; the resting idle frame is 2090.
		baseTile = 2086;

		framesUp = new int[]{baseTile, baseTile + 1, baseTile, baseTile + 2};
		framesDown = new int[]{baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6};
		// Right walk alternates 2098 and 2099, left walk 2094 and 2095.
		framesRight = new int[]{baseTile + 12, baseTile + 13};
		framesLeft = new int[]{baseTile + 8, baseTile + 9};
		idleFrames = new int[]{baseTile + 4};
		attackLeftFrames = new int[]{baseTile + 11};
		attackRightFrames = new int[]{baseTile + 15};
		attackUpFrames = new int[]{baseTile + 1};
		attackDownFrames = new int[]{baseTile + 7};
		baseFrame = idleFrames[0];
		currentFrame = baseFrame;


		setTypeName("Troll");
		setFaction("Troll");

		setDescription("A troll - a rude, unhelpful user who has been rated as a nuisance by other players\n-2 Everything, just because.");
	}
}
