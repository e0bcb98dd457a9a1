package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidHealer extends Player {
	
	/**
	 * baseTile must be assigned before any array is built, because each array copies baseTile plus
	 * its offset at construction.
	 */
	public DruidHealer(String name) {
		super(name);
		baseTile = 1610;
		// Alpha 50 out of 255 makes this colour about 20% opaque.
		colour  = Color.argb(50, 220, 220, 220);
		// The idle loop is 1610, 1611, 1610, 1612. It returns to the base frame between the two
		// variants.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		// This reads idleFrames, so it must stay after that assignment. Here the value is
		// 1614.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		
		fallbackFrames = new int[] { baseTile + 16 };
	    
	    setTypeName("Healer");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+2 Health Regen\nCan use totems\nCan use spells or runes");


	}

}
