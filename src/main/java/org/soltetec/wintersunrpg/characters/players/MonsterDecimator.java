package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterDecimator extends Player {
	
	/**
	 * isRanged is set before baseTile, and that order is harmless because isRanged takes nothing from
	 * it.
	 */
	public MonsterDecimator(String name) {
		super(name);
		isRanged = true;
		baseTile = 2120;
		// Alpha 80 out of 255 makes this colour about 31% opaque.
		colorBlue  = Color.argb(80, 188,0,0);
		secondaryColour = Color.argb(50, 50, 50,50);
		showsAura = false;
		
		// Frames come from baseTile 2120, for example idle 2120, 2121, 2120, 2122.
		framesUp = new int[] { baseTile, baseTile + 1, baseTile, baseTile + 2 };
		framesDown = new int[] { baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6 };
		framesRight = new int[] { baseTile + 12, baseTile + 13 };
		framesLeft = new int[] { baseTile + 8, baseTile + 9 };
		idleFrames = new int[] { baseTile + 4 };
		attackLeftFrames = new int[] { baseTile + 11 };
		attackRightFrames = new int[] { baseTile + 15 };
		attackUpFrames = new int[] { baseTile + 1 };
		attackDownFrames = new int[] { baseTile + 7 };

		
		// This must follow idleFrames. Both values are 2124.
		currentFrame = idleFrames[0];
		baseFrame = idleFrames[0];

	    
	    setTypeName("Decimator");
	    setFaction("Monster");
	    this.setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+2 Armour\n+1 Health\nCan place explosives\nCan own a high level pet");

	}

}
