package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidMage extends Player {
	
	/**
	 * Frames are built from BASE_ID 2868. They are fixed at construction and do not follow a later
	 * BASE_ID change.
	 */
	public DruidMage(String name) {
		super(name);
		BASE_ID = 2868;
		colour  = Color.argb(110, 83, 191, 0);
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This depends on portraitFrames being set above. Both values resolve to 2872.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		// This adds one extra frame at 2884, past offsets 0 to 15 used above.
		extraFrames = new int[] { BASE_ID + 16 };
	    setName("Mage");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+1 Mana Regen\n+1 Health Regen\nCan use spells or runes");

	}

}
