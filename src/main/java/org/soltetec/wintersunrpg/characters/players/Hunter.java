package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Hunter extends Player {
	
	/**
	 * Frames start at baseTile 1746. The isRanged flag is independent of the frame ids, so its
	 * position does not matter.
	 */
	public Hunter(String name) {
		super(name);
		baseTile = 1746;
		colour  = Color.argb(50, 157, 157, 157);
		isRanged = true;
		// The idle loop is 1746, 1747, 1746, 1748.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This must follow idleFrames. Both values are 1750.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		// The extra frame is 1746 + 16 = 1762.
		fallbackFrames = new int[] { baseTile + 16 };

	    
	    setTypeName("Hunter");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+1 Attack\nCan use battle pillars\nCan own a high level pet");

	}

}
