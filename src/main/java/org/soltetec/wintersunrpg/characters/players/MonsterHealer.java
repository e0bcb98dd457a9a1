package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterHealer extends Player {


	public MonsterHealer(String username) {

		super(username);

		// Frames are offsets from this base; attack, for example, plays 3220 then 3221.
		baseSprite = 3208;

		primaryColour = (Color.argb(150, 0, 74, 148));
		secondaryColour = (Color.argb(50, 50, 50, 50));

		// usesAltFrames is not set here, so it keeps whatever value Player gives it.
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
		// Resting on the hurt frame also means resting on the first walk frame, baseSprite + 4.
		defaultFrame = hurtFrames[0];
		currentFrame = defaultFrame;


		setName("Healer");
		setCategory("Monster");

		setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+2 Health Regen\n+1 Armour\nCan place crystals\nCan use spells or runes");
	}
}
