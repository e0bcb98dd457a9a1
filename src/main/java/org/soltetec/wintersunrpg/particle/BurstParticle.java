/*
 * Particle that starts a random distance from its point, in a random whole-degree direction, and
 * stays there. It spins with time while it fades in and then out.
 */
package org.soltetec.wintersunrpg.particle;

public final class BurstParticle extends Particle {

	/**
	 * Between 0.24 and 0.72, fixed per instance.
	 */
	private final float speed = (float) (Math.random() * 0.16f + 0.08f) * 3;
	private float cos = 0;
	private float sin = 0;
	float angle4 = 0;

	public BurstParticle(float x, float y) {
		super(-1);

		this.layer = 11006;
		this.x = x;
		this.y = y - 1.4f;

		lifetime = 21;
		fadeStart = 16;
		fadeInTime = 15;
		fadeOutTime = 20;

		angle = random.nextInt(359);
		angle4 = angle;
		cos = (float) Math.cos(Math.toRadians(angle));
		sin = (float) Math.sin(Math.toRadians(angle4));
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
			// Same as 1 - (age - fadeStart) / fadeOutTime, so age 21 gives 1 - 5/20 = 0.75.
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
