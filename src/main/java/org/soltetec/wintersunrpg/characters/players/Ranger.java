package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class Ranger extends Player {


	public Ranger(String username) {

		super(username);

		// Same base as UnknownPlayer, so both draw identical frames; only usesAltFrames and
		// fallbackFrames set them apart.
		baseTile = 1389;
		usesAltFrames = true;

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
		// The extra frame sits one past attackRightFrames, at 1405.
		fallbackFrames = (new int[]{baseTile + 16});


		// No category is set, so it stays as Player leaves it.
		setTypeName("Ranger");

		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Armour");
	}
}
