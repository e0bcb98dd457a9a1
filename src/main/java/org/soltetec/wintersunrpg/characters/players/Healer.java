/*
 * Configures a Healer player: after super(name) it fixes baseTile at 3055, derives all frame ids
 * from offsets to it, then sets colour, type name and description; setFaction is not called.
 */
package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Healer extends Player {
	
	/**
	 * Frames are built from baseTile 3055 and are fixed once the constructor ends.
	 */
	public Healer(String name) {
		super(name);
		baseTile = 3055;
		colour  = Color.argb(110, 83, 191, 10);
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		// Right and left hold two ids each, 3067, 3068 and 3063, 3064.
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This needs idleFrames set above. Both values are 3059.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		// The fallback is 3071, one past the highest offset used above, baseTile + 15 in
		// attackRightFrames.
		fallbackFrames = new int[] { baseTile + 16 };

		
	    
	    setTypeName("Healer");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Health Regen\nCan use pillars\nCan use spells or runes");

	}

}
