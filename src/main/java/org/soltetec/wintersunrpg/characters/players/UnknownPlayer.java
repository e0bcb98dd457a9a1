package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class UnknownPlayer extends Player {


	public UnknownPlayer(String username) {

		super(username);

		// Shares Ranger's base sprite, but without alt frames or an extra frame.
		baseSprite = 1389;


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


		// No category is set, so it stays as Player leaves it.
		setName("UnknownPlayer");

		setDescription("-1 Everything, for being a noob");
	}
}
