package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Knight extends Player {
	
	/**
	 * Frames are built from baseTile 2324 and cannot follow later changes to it. No fallbackFrames are
	 * set here.
	 */
	public Knight(String name) {
		super(name);
		baseTile = 2324;
		colour  = Color.argb(50, 157, 157, 157);
		isRanged = true;
		// The idle loop is 2324, 2325, 2324, 2326.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This must follow idleFrames. Both values are 2328.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];

	    
	    setTypeName("Knight");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+1 Armour\n+1Health\nCan place explosives\nCan own a high level pet");

	}

}
