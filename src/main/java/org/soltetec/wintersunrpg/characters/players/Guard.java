package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Guard extends Player {
	
	/**
	 * Frames start at BASE_ID 1287. This class sets armoured but never calls setFaction.
	 */
	public Guard(String name) {
		super(name);
		BASE_ID = 1287;
		// Alpha 50 out of 255 makes this colour about 20% opaque.
		colour  = Color.argb(50, 157, 157, 157);
		armoured = true;
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This needs portraitFrames assigned above. Start and default are 1291.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		// The extra frame is 1287 + 16 = 1303.
		extraFrames = new int[] { BASE_ID + 16 };

	    setName("Guard");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+1 Speed\n+4 Armour");

	}

}
