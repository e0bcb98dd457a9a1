/*
 * Particle that takes one of four random sprites and starts at the given coordinate offset by
 * (0.5, -0.7). It lowers y by 0.09 each tick and spins with time and its own random phase while
 * fading out.
 */
package org.soltetec.wintersunrpg.particle;

public final class DropParticle extends Particle {

	private final float gravity = .09f;

	int angleOffset = 0;

	public DropParticle(int x, int y) {
		super(-1);

		float rnd = (float) Math.random();
		// Odds: 10%, 40%, 25% and 25% across the four sprites.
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

		lifetime = 12;
		fadeStart = 10;
		fadeOutTime = 5;
		size = 32;

		angleOffset = random.nextInt(360);
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		y = y - gravity;
		this.x = this.x;

		age++;

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
		angle = angleOffset + now % 3600 / 10f + rotationSpeed * 10;
	}
}
