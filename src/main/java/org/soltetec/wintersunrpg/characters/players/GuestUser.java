package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class GuestUser extends Player {

	/**
	 * The name argument goes only to super. setName below always uses the fixed label "GuestUser".
	 */
	public GuestUser(String name) {
		super(name);
		BASE_ID = 2426;

		// The idle loop is 2426, 2427, 2426, 2428.
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		// This must follow portraitFrames. Both values are 2430.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];

		setName("GuestUser");
		setFaction("Protectorate");
		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n");

	}

}
