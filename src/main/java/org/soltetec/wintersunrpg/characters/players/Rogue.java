package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Rogue extends Player {


	public Rogue(String username) {

		super(username);

		baseSprite = 2545;
		usesAltFrames = true;
		// Only a highlight colour is set; primary and secondary keep their Player values.
		highlightColour = (Color.argb(50, 157, 157, 157));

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
		// The extra frame sits one past spellFrames, at 2561.
		extraFrames = (new int[]{baseSprite + 16});


		// No category is set, so it stays as Player leaves it.
		setName("Rogue");

		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Speed");
	}
}
