package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterDecimator extends Player {
	
	/**
	 * ranged is set before BASE_ID, and that order is harmless because ranged takes nothing from
	 * it.
	 */
	public MonsterDecimator(String name) {
		super(name);
		ranged = true;
		BASE_ID = 2120;
		// Alpha 80 out of 255 makes this colour about 31% opaque.
		primaryColour  = Color.argb(80, 188,0,0);
		secondaryColour = Color.argb(50, 50, 50,50);
		showsAura = false;
		
		// Frames come from BASE_ID 2120, for example idle 2120, 2121, 2120, 2122.
		idleFrames = new int[] { BASE_ID, BASE_ID + 1, BASE_ID, BASE_ID + 2 };
		moveFrames = new int[] { BASE_ID + 4, BASE_ID + 5, BASE_ID + 4, BASE_ID + 6 };
		attackFrames = new int[] { BASE_ID + 12, BASE_ID + 13 };
		hurtFrames = new int[] { BASE_ID + 8, BASE_ID + 9 };
		portraitFrames = new int[] { BASE_ID + 4 };
		castFrames = new int[] { BASE_ID + 11 };
		skillFrames = new int[] { BASE_ID + 15 };
		jumpFrames = new int[] { BASE_ID + 1 };
		bowFrames = new int[] { BASE_ID + 7 };

		
		// This must follow portraitFrames. Both values are 2124.
		startFrame = portraitFrames[0];
		defaultFrame = portraitFrames[0];

	    
	    setName("Decimator");
	    setFaction("Monster");
	    this.setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+2 Armour\n+1 Health\nCan place explosives\nCan own a high level pet");

	}

}
