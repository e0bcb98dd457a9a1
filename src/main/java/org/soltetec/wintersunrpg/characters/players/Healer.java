package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Healer extends Player {
	
	/**
	 * Frames are built from BASE_ID 3055 and are fixed once the constructor ends.
	 */
	public Healer(String name) {
		super(name);
		BASE_ID = 3055;
		// Alpha 110 out of 255 makes this colour a little under half opaque.
		colour  = Color.argb(110, 83, 191, 10);
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This needs portraitFrames set above. Both values are 3059.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		// The extra frame is 3055 + 16 = 3071.
		extraFrames = new int[] { BASE_ID + 16 };

		
	    
	    setName("Healer");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Health Regen\nCan use pillars\nCan use spells or runes");

	}

}
