package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidPreacher extends Player {
	
	/**
	 * Frames derive from BASE_ID 1661. No colour is assigned here, so colour keeps whatever value
	 * the superclass leaves.
	 */
	public DruidPreacher(String name) {
		super(name);
		BASE_ID = 1661;
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This must come after portraitFrames. Both values become 1665.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		// The extra frame is at offset 16: 1661 + 16 = 1677.
		extraFrames = new int[] { BASE_ID + 16 };

		
	    
	    setName("Preacher");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+1 Mana\n+1 Speed\nCan place explosives\nCan use spells or runes");

	}

}
