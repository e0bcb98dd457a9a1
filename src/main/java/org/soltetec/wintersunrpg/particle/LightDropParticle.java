/*
 * Particle with one of four random sprites, offset from a tile coordinate. It lowers y by 0.057
 * each tick and spins with time, fading out from tick 19.
 */
package org.soltetec.wintersunrpg.particle;

public final class LightDropParticle extends Particle {

	private final float gravity = .057f;

	public LightDropParticle(int x, int y) {
		super(-1);

		float rnd = (float) Math.random();
		if (rnd <= .1) {
			spriteId = 4438;
		} else if (rnd > .1f && rnd <= .5) {
			spriteId = 4445;
		} else if (rnd > .5 && rnd <= .75) {
			spriteId = 4452;
		} else {
			spriteId = 4459;
		}

		this.x = x + 0.5f;
		this.y = y - 0.7f;

		lifetime = 25;
		fadeStart = 19;
		fadeOutTime = 5;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		// Over the 25-tick lifetime, y falls by 1.425 in total.
		y = y - gravity;
		this.x = this.x;

		age++;

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
