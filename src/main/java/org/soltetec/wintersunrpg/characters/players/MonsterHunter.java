package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterHunter extends Player {


	public MonsterHunter(String username) {

		super(username);

		// Frames are offsets from this base; death is 3236 and the resting hurt frame is 3229.
		baseSprite = 3225;
		// Marks this class as ranged; Guard and Healer leave isRanged at the Player value.
		isRanged = true;

		// Alpha 50 here against 150 for Guard and Healer, so this tint is fainter.
		primaryColour = (Color.argb(50, 8, 0, 128));
		secondaryColour = (Color.argb(50, 50, 50, 50));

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
		defaultFrame = hurtFrames[0];
		currentFrame = defaultFrame;


		setName("Hunter");
		setCategory("Monster");

		setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+1 Armour\n+1 Attack\nCan place battle crystals\nCan own a high level pet");
	}
}
