package org.soltetec.wintersunrpg.particle;

import app.sprite.TileSprite;
import org.soltetec.wintersunrpg.views.GameView;

public class ParticleBursts {

	/**
	 * Spawns a ring of particles at the given x, y
	 */
	public static final void spawnRing(TileSprite sprite, float x, float y) {
		float angle = (float) Math.random() * 360;

		// Ten streaks 36 degrees apart, each living 12 updates. The random angle rotates the whole
		// ring.
		for (int i = 0; i < 360; i += 36) {
			GameView.getGameView().renderer.addParticle(new StreakParticle(x, y, i + angle, 11011, 12));
		}
	}

	/**
	 * Applies a burst effect at the given x, y
	 */
	public static final void spawnRadialBurst(float x, float y, int layer) {
		float angle = (float) (Math.random() * 360);

		// Five streaks 72 degrees apart with the default life of 26.
		for (int i = 0; i < 360; i += 72) {
			GameView.getGameView().renderer.addParticle(new StreakParticle(x, y, i + angle, layer));
		}
	}

	/**
	 * Spawns the same five-streak pattern as spawnRadialBurst.
	 */
	public static final void spawnRadialRing(float x, float y, int layer) {
		float angle = (float) (Math.random() * 360);

		for (int i = 0; i < 360; i += 72) {
			GameView.getGameView().renderer.addParticle(new StreakParticle(x, y, i + angle, layer));
		}
	}
}
