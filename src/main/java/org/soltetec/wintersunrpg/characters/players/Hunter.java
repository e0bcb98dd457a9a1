package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Hunter extends Player {
	
	/**
	 * Frames start at BASE_ID 1746. The ranged flag is independent of the frame ids, so its
	 * position does not matter.
	 */
	public Hunter(String name) {
		super(name);
		BASE_ID = 1746;
		colour  = Color.argb(50, 157, 157, 157);
		ranged = true;
		// The idle loop is 1746, 1747, 1746, 1748.
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This must follow portraitFrames. Both values are 1750.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];
		// The extra frame is 1746 + 16 = 1762.
		extraFrames = new int[] { BASE_ID + 16 };

	    
	    setName("Hunter");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+1 Attack\nCan use battle pillars\nCan own a high level pet");

	}

}
