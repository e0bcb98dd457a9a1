package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterHunter extends Player {


	public MonsterHunter(String username) {

		super(username);

		// Frames are offsets from this base; the west attack is 3236 and the resting idle frame is 3229.
		baseTile = 3225;
		// Marks this class as isRanged; Guard and Healer leave isRanged at the Player value.
		isRanged = true;

		// Alpha 50 here against 150 for Guard and Healer, so this tint is fainter.
		colorBlue = (Color.argb(50, 8, 0, 128));
		secondaryColour = (Color.argb(50, 50, 50, 50));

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
		baseFrame = idleFrames[0];
		currentFrame = baseFrame;


		setTypeName("Hunter");
		setFaction("Monster");

		setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+1 Armour\n+1 Attack\nCan place battle crystals\nCan own a high level pet");
	}
}
