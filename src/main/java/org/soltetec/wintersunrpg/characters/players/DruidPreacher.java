package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class DruidPreacher extends Player {
	
	/**
	 * Frames derive from baseTile 1661. No colour is assigned here, so colour keeps whatever value
	 * the superclass leaves.
	 */
	public DruidPreacher(String name) {
		super(name);
		baseTile = 1661;
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This must come after idleFrames. Both values become 1665.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];
		// The extra frame is at offset 16: 1661 + 16 = 1677.
		fallbackFrames = new int[] { baseTile + 16 };

		
	    
	    setTypeName("Preacher");
	    setFaction("Druid");
	    this.setDescription("Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!\n+1 Mana\n+1 Speed\nCan place explosives\nCan use spells or runes");

	}

}
