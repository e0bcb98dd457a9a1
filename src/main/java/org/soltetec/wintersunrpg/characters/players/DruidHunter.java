package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidHunter extends Player {
	
	/**
	 * This uses the same offset layout as the other Druid classes, starting from BASE_ID 2919.
	 */
	public DruidHunter(String name) {
		super(name);
		BASE_ID = 2919;
		colour  = Color.argb(100, 97, 128, 0);
		ranged = true;
		
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		// Attack uses only two frames, 2931 and 2932, where Admin uses a four-step loop.
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This must follow the portraitFrames assignment, or it reads a stale or null array. Start
		// and default are both 2923.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];

	    
	    setName("Hunter");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+1 Attack\nCan place battle totems\nCan own a high level pet");

	}

	
}
