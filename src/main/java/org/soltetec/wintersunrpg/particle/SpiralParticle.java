/*
 * Particle with a random sprite, placed once a random distance and direction from its point, then
 * held still. It spins one of two randomly chosen ways as it fades in and out.
 */
package org.soltetec.wintersunrpg.particle;

public final class SpiralParticle extends Particle {

	private final float speed = (float) (Math.random() * 0.16f + 0.08f) * 3;
	private float cos = 0;
	private float sin = 0;
	float angle3 = 0;
	final boolean clockwise;

	public SpiralParticle(float x, float y) {
		super(-1);

		clockwise = random.nextBoolean();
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

		size = 32;

		this.x = x;
		this.y = y - 1f;

		lifetime = 25;
		fadeStart = 16;
		fadeInTime = 10;
		fadeOutTime = 25;

		angle = random.nextInt(359);
		angle3 = angle;
		cos = (float) Math.cos(Math.toRadians(angle));
		sin = (float) Math.sin(Math.toRadians(angle3));
		this.x = (float) (this.x + speed * cos);
		this.y = (float) (this.y + speed * sin);
	}

	@Override
	public final void update(long now, int rotationSpeed) {

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			// fadeOutTime outlasts the remaining life, so alpha only falls to 1 - 9/25 = 0.64 by
			// age 25.
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

		if (clockwise) {
			angle = now % 3600 / 10f + rotationSpeed * 10;
		} else {
			// For non-negative now, -now % 3600 is zero or negative, so the angle runs from 0 down
			// to -359.9 plus the rotation term.
			angle = -now % 3600 / 10f + rotationSpeed * 10;
		}
	}
}
