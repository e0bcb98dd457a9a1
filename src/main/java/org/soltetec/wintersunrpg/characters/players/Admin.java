package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class Admin extends Player {

	/**
	 * Frame ids are fixed offsets from BASE_ID, and each array reads BASE_ID when it is built, so
	 * BASE_ID must be set first. Later changes to BASE_ID do not update the arrays.
	 */
	public Admin(String name) {
		super(name);
		BASE_ID = 10717;
		armoured = true;
		idleFrames = new int[] { BASE_ID + 7, BASE_ID + 8, BASE_ID + 7, BASE_ID + 9 };
		moveFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		// Offsets can be negative here: 10717 - 14 = 10703, which gives attack frames 10703,
		// 10704, 10703, 10705.
		attackFrames = new int[] { BASE_ID - 14, BASE_ID - 13, BASE_ID - 14, BASE_ID - 12 };
		hurtFrames = new int[] { BASE_ID - 7, BASE_ID - 6, BASE_ID - 7, BASE_ID - 5 };
		portraitFrames = new int[] { BASE_ID };
		castFrames = new int[] { BASE_ID - 13 };
		skillFrames = new int[] { BASE_ID - 6 };
		jumpFrames = new int[] { BASE_ID + 8 };
		bowFrames = new int[] { BASE_ID + 1 };

		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		this.setName("Admin");
		setFaction("Protectorate");
		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Armour");

	}

}
