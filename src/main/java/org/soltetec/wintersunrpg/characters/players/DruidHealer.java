package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidHealer extends Player {
	
	/**
	 * BASE_ID must be assigned before any array is built, because each array copies BASE_ID plus
	 * its offset at construction.
	 */
	public DruidHealer(String name) {
		super(name);
		BASE_ID = 1610;
		// Alpha 50 out of 255 makes this colour about 20% opaque.
		colour  = Color.argb(50, 220, 220, 220);
		// The idle loop is 1610, 1611, 1610, 1612. It returns to the base frame between the two
		// variants.
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		// This reads portraitFrames, so it must stay after that assignment. Here the value is
		// 1614.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		
		extraFrames = new int[] { BASE_ID + 16 };
	    
	    setName("Healer");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+2 Health Regen\nCan use totems\nCan use spells or runes");


	}

}
