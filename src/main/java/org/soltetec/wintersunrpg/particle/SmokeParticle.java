/*
 * Particle offset once in a random direction from its point, then lowering y by 0.015 each tick
 * while spinning with time. It fades in over 9 ticks and out from tick 10.
 */
package org.soltetec.wintersunrpg.particle;

public final class SmokeParticle extends Particle {

	/**
	 * Between 0.15 and 0.45, fixed per instance.
	 */
	private final float driftSpeed = (float) (Math.random() * 0.1f + 0.05f) * 3;
	private float cos = 0;
	private float sin = 0;
	float angle6 = 0;

	public SmokeParticle(float x, float y) {
		super(-1);

		this.layer = 11006;
		this.x = x + 0.5f;
		this.y = y - 0.75f;

		lifetime = 21;
		fadeStart = 10;
		fadeInTime = 9;
		fadeOutTime = 7;

		angle = random.nextInt(359);
		angle6 = angle;
		cos = (float) Math.cos(Math.toRadians(angle));
		sin = (float) Math.sin(Math.toRadians(angle6));
		this.x = this.x + cos * driftSpeed;
		this.y = this.y + driftSpeed * sin;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		y = (float) (y - 0.015);

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			// Age 12 gives 1 - 2/7, about 0.71.
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
