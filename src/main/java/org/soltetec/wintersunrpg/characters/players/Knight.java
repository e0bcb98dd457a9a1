package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Knight extends Player {
	
	/**
	 * Frames are built from BASE_ID 2324 and cannot follow later changes to it. No extraFrames are
	 * set here.
	 */
	public Knight(String name) {
		super(name);
		BASE_ID = 2324;
		colour  = Color.argb(50, 157, 157, 157);
		ranged = true;
		// The idle loop is 2324, 2325, 2324, 2326.
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This must follow portraitFrames. Both values are 2328.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];

	    
	    setName("Knight");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+1 Armour\n+1Health\nCan place explosives\nCan own a high level pet");

	}

}
