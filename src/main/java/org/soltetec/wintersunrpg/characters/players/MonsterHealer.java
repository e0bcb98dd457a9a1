/*
 * Sets up the Monster-faction Healer: after Player's constructor runs, it picks a base tile and
 * two translucent colours, builds every animation frame array as an offset from that base, then
 * sets the type name, faction and description.
 */
package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class MonsterHealer extends Player {


	public MonsterHealer(String username) {

		super(username);

		// Walking up plays 3208, 3209, 3208, 3210; unlike the Guard, usesAltFrames keeps the
		// Player value.
		baseTile = 3208;

		colorBlue = (Color.argb(150, 0, 74, 148));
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
		// Resting on the idle frame also means resting on the first walk frame, baseTile + 4.
		baseFrame = idleFrames[0];
		currentFrame = baseFrame;


		setTypeName("Healer");
		setFaction("Monster");

		setDescription("Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.\n+2 Health Regen\n+1 Armour\nCan place crystals\nCan use spells or runes");
	}
}
