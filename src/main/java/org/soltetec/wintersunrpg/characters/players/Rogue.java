/*
 * Sets up the Rogue player: it keeps Player's faction, uses alternate frames, sets a grey
 * highlight, builds frame arrays as offsets from baseTile and adds one fallback frame.
 */
package org.soltetec.wintersunrpg.characters.players;

import android.graphics.Color;

import org.soltetec.wintersunrpg.characters.Player;

public final class Rogue extends Player {


	public Rogue(String username) {

		super(username);

		// Offsets from 2545 put idle at 2549 and the left attack at 2556.
		baseTile = 2545;
		usesAltFrames = true;
		// Alpha 50 of 255 keeps the grey highlight mostly transparent.
		highlightColour = (Color.argb(50, 157, 157, 157));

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
		// The extra frame sits one past attackRightFrames, at 2561.
		fallbackFrames = (new int[]{baseTile + 16});


		setTypeName("Rogue");

		setDescription("The protectorate, an alliance between human villages are the keepers of order in the realm.\n+2 Speed");
	}
}
