package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterGuard extends Player {


	public MonsterGuard(String username) {

		super(username);

		// Every frame below is an offset from baseSprite, so changing it moves all animations
		// together; walk, for example, plays 2583, 2584, 2583, 2585.
		baseSprite = 2579;

		primaryColour = (Color.argb(150, 0, 74, 148));
		secondaryColour = (Color.argb(50, 50, 50, 50));

		usesAltFrames = true;
		hidden = false;

		idleFrames = new int[]{baseSprite, baseSprite + 1, baseSprite, baseSprite + 2};
		walkFrames = new int[]{baseSprite + 4, baseSprite + 5, baseSprite + 4, baseSprite + 6};
		attackFrames = new int[]{baseSprite + 12, baseSprite + 13};
		castFrames = new int[]{baseSprite + 8, baseSprite + 9};
		hurtFrames = new int[]{baseSprite + 4};
		deathFrames = new int[]{baseSprite + 11};
		spellFrames = new int[]{baseSprite + 15};
		pickupFrames = new int[]{baseSprite + 1};
		useFrames = new int[]{baseSprite + 7};
		// The resting frame is the hurt frame, which is also the first walk frame (baseSprite +
		// 4).
		defaultFrame = hurtFrames[0];
		currentFrame = defaultFrame;


		setName("Guard");
		setCategory("Monster");

		setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+2 Speed\n+5 Armour\nGuards cannot use pets or spells, but make up for that in greater armour and speed stats");
	}
}
