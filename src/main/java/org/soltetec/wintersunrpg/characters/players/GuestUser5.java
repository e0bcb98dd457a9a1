package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class GuestUser5 extends Player {

	/**
	 * This matches the other GuestUser classes except for baseTile 2511. The constructor argument
	 * is only passed to super.
	 */
	public GuestUser5(String name) {
		super(name);
		baseTile = 2511;

		// The idle loop is 2511, 2512, 2511, 2513.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		// This must follow idleFrames. Both values are 2515.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];

		setTypeName("GuestUser");
		setFaction("Protectorate");
		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n");

	}

}
