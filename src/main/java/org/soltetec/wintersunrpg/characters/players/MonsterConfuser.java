package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterConfuser extends Player {
	
	/**
	 * This sets primaryColour and secondaryColour rather than colour, and turns showsAura off.
	 */
	public MonsterConfuser(String name) {
		super(name);
		BASE_ID = 2103;
		// Alpha 150 out of 255 makes this colour about 59% opaque.
		primaryColour  = Color.argb(150, 0, 74,148);
		secondaryColour = Color.argb(50, 50, 50,50);
		showsAura = false;
		
		// Frames come from BASE_ID 2103, for example attack 2115, 2116.
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This must follow portraitFrames. Both values are 2107.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];

	    
	    setName("Confuser");
	    setFaction("Monster");
	    this.setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+1 Speed\n+1 Mana Regen\n+1 ArmourCan use spells or runes");

	}

}
