package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidHunter extends Player {
	
	/**
	 * This uses the same offset layout as the other Druid classes, starting from baseTile 2919.
	 */
	public DruidHunter(String name) {
		super(name);
		baseTile = 2919;
		colour  = Color.argb(100, 97, 128, 0);
		isRanged = true;
		
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		// Attack uses only two frames, 2931 and 2932, where Admin uses a four-step loop.
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This must follow the idleFrames assignment, or it reads a stale or null array. Start
		// and default are both 2923.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];

	    
	    setTypeName("Hunter");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+1 Attack\nCan place battle totems\nCan own a high level pet");

	}

	
}
