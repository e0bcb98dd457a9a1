/*
 * Configures a Guard player: after super(name) it fixes baseTile at 1287, derives all frame ids
 * from offsets to it, then sets colour, the armoured flag, type name and description.
 */
package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Guard extends Player {
	
	/**
	 * Frames start at baseTile 1287. This class sets armoured but never calls setFaction.
	 */
	public Guard(String name) {
		super(name);
		baseTile = 1287;
		colour  = Color.argb(50, 157, 157, 157);
		armoured = true;
		// Up and down hold four ids that return to the first id between the other two, so
		// framesDown is 1291, 1292, 1291, 1293; right and left hold only two.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This needs idleFrames assigned above. Start and default are 1291.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		fallbackFrames = new int[] { baseTile + 16 };

	    setTypeName("Guard");
	    this.setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+1 Speed\n+4 Armour");

	}

}
