/*
 * Particle with one of four random sprites and a random spin direction. It lowers y by 0.015 each
 * tick, fading in over 19 ticks and out from tick 48.
 */
package org.soltetec.wintersunrpg.particle;

public final class FlickerParticle extends Particle {

	private final float fallSpeed = .015f;

	private final boolean reversed;

	public FlickerParticle(int x, int y) {
		super(-1);

		reversed = Math.random() > 0.5;
		float rnd = random.nextFloat();
		if (rnd <= .1) {
			spriteId = 4403;
		} else if (rnd > .1f && rnd <= .5) {
			spriteId = 4410;
		} else if (rnd > .5 && rnd <= .75) {
			spriteId = 4417;
		} else {
			spriteId = 4424;
		}

		this.x = x + 0.5f;
		this.y = y - 1f;

		lifetime = 96;
		fadeStart = 48;
		fadeInTime = 19;
		fadeOutTime = 40;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		y = y - fallSpeed;

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

		if (reversed) {
			// Integer division makes the angle step once every 30 units of now. The other branch
			// negates that value before the modulo, giving the opposite spin.
			angle = (now / 30) % 3600 + rotationSpeed * 10;
		} else {
			angle = -(now / 30) % 3600 + rotationSpeed * 10;
		}
	}
}
