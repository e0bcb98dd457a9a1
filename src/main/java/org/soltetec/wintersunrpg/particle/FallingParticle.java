/*
 * Particle with one of four random sprites, offset from a tile coordinate. It lowers y by 0.045
 * each tick for 25 ticks while spinning with time and fading out at the end.
 */
package org.soltetec.wintersunrpg.particle;

public final class FallingParticle extends Particle {

	private final float fallSpeed = .045f;

	public FallingParticle(int x, int y) {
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
		y = y - fallSpeed;
		this.x = this.x;

		age++;

		if (age > fadeStart) {
			// Age 21 gives 1 - 2/5 = 0.6.
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
