/*
 * Stationary particle that spins with time, fading in over its first 38 ticks and out after tick
 * 40 of its 80.
 */
package org.soltetec.wintersunrpg.particle;

public final class FadeParticle extends Particle {

	private final float speedJitter = (float) (Math.random() * 0.16f + 0.08f) * 3;
	private float cos = 0;
	private float sin = 0;
	float angle7 = 0;

	public FadeParticle(float x, float y) {
		super(-1);

		this.layer = 11010;
		this.x = x;
		this.y = y - 1.4f;

		lifetime = 80;
		fadeStart = 40;
		fadeInTime = 38;
		fadeOutTime = 40;

		angle = angle7 = random.nextInt(359);

		size = 48;
	}

	@Override
	public final void update(long now, int rotationSpeed) {

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			// age and fadeInTime are floats, so this ramps smoothly: age 19 gives 0.5.
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
