package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidMage extends Player {
	
	/**
	 * Frames are built from baseTile 2868. They are fixed at construction and do not follow a later
	 * baseTile change.
	 */
	public DruidMage(String name) {
		super(name);
		baseTile = 2868;
		colour  = Color.argb(110, 83, 191, 0);
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This depends on idleFrames being set above. Both values resolve to 2872.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		// This adds one extra frame at 2884, past offsets 0 to 15 used above.
		fallbackFrames = new int[] { baseTile + 16 };
	    setTypeName("Mage");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+1 Mana Regen\n+1 Health Regen\nCan use spells or runes");

	}

}
