package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterGuard extends Player {


	public MonsterGuard(String username) {

		super(username);

		// Every frame below is an offset from baseTile, so changing it moves all animations
		// together; walk, for example, plays 2583, 2584, 2583, 2585.
		baseTile = 2579;

		colorBlue = (Color.argb(150, 0, 74, 148));
		secondaryColour = (Color.argb(50, 50, 50, 50));

		usesAltFrames = true;
		invisible = false;

		framesUp = new int[]{baseTile, baseTile + 1, baseTile, baseTile + 2};
		framesDown = new int[]{baseTile + 4, baseTile + 5, baseTile + 4, baseTile + 6};
		framesRight = new int[]{baseTile + 12, baseTile + 13};
		framesLeft = new int[]{baseTile + 8, baseTile + 9};
		idleFrames = new int[]{baseTile + 4};
		attackLeftFrames = new int[]{baseTile + 11};
		attackRightFrames = new int[]{baseTile + 15};
		attackUpFrames = new int[]{baseTile + 1};
		attackDownFrames = new int[]{baseTile + 7};
		// The resting frame is the idle frame, which is also the first walk frame (baseTile +
		// 4).
		baseFrame = idleFrames[0];
		currentFrame = baseFrame;


		setTypeName("Guard");
		setFaction("Monster");

		setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+2 Speed\n+5 Armour\nGuards cannot use pets or spells, but make up for that in greater armour and speed stats");
	}
}
