/*
 * Configures a Confuser player: after super(name) it fixes baseTile at 2103, derives every frame
 * id from offsets to it, then sets the type name, the Monster faction and the description;
 * fallbackFrames is not assigned.
 */
package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterConfuser extends Player {
	
	/**
	 * This sets colorBlue and secondaryColour rather than colour, and turns showsAura off.
	 */
	public MonsterConfuser(String name) {
		super(name);
		baseTile = 2103;
		// Both colours pack alpha and RGB into one int through Color.argb, with alpha 150 here and
		// 50 for the secondary colour.
		colorBlue  = Color.argb(150, 0, 74,148);
		secondaryColour = Color.argb(50, 50, 50,50);
		showsAura = false;
		
		// Frames come from baseTile 2103, for example attack 2115, 2116.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This must follow idleFrames. Both values are 2107.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];

	    
	    // The type name is the fixed label Confuser; the name argument went only to super.
	    setTypeName("Confuser");
	    setFaction("Monster");
	    this.setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+1 Speed\n+1 Mana Regen\n+1 ArmourCan use spells or runes");

	}

}
