package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class Admin extends Player {

	/**
	 * Frame ids are fixed offsets from baseTile, and each array reads baseTile when it is built, so
	 * baseTile must be set first. Later changes to baseTile do not update the arrays.
	 */
	public Admin(String name) {
		super(name);
		baseTile = 10717;
		armoured = true;
		framesUp = new int[] { baseTile + 7, baseTile + 8, baseTile + 7, baseTile + 9 };
		framesDown = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		// Offsets can be negative here: 10717 - 14 = 10703, which gives attack frames 10703,
		// 10704, 10703, 10705.
		framesRight = new int[] { baseTile - 14, baseTile - 13, baseTile - 14, baseTile - 12 };
		framesLeft = new int[] { baseTile - 7, baseTile - 6, baseTile - 7, baseTile - 5 };
		idleFrames = new int[] { baseTile };
		attackLeftFrames = new int[] { baseTile - 6 };
		attackRightFrames = new int[] { baseTile - 13 };
		attackUpFrames = new int[] { baseTile + 8 };
		attackDownFrames = new int[] { baseTile + 1 };

		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		this.setTypeName("Admin");
		setFaction("Protectorate");
		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Armour");

	}

}
