package org.soltetec.wintersunrpg.characters.players;

import org.soltetec.wintersunrpg.characters.Player;

public final class Troll extends Player {


	public Troll(String username) {

		super(username);

		// Frames are offsets from this base; the resting hurt frame is 2090.
		baseSprite = 2086;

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


		setName("Troll");
		// The category matches the name rather than a faction such as "Monster".
		setCategory("Troll");

		setDescription("A troll - a rude, unhelpful user who has been rated as a nuisance by other players\n-2 Everything, just because.");
	}
}
