/*
 * Particle offset once in a random direction from its point, then held still while spinning with
 * time. It fades in over 3 ticks and out from tick 5.
 */
package org.soltetec.wintersunrpg.particle;

public final class EmberParticle extends Particle {

	private final float speedJitter = (float) (Math.random() * 0.16f + 0.08f) * 3;
	private float cos = 0;
	private float sin = 0;
	float angle5 = 0;

	public EmberParticle(float x, float y, int layer) {
		super(-1);

		this.layer = layer;
		this.x = x;
		this.y = y - 1.2f;

		lifetime = 21;
		fadeStart = 5;
		fadeInTime = 3;
		fadeOutTime = 15;

		angle = random.nextInt(359);
		angle5 = angle;
		cos = (float) Math.cos(Math.toRadians(angle));
		sin = (float) Math.sin(Math.toRadians(angle5));
		// The offset is half the jitter, so 0.12 to 0.36 from the start point.
		this.x = (float) (this.x + speedJitter / 2.0 * cos);
		this.y = (float) (this.y + speedJitter / 2.0 * sin);
	}

	@Override
	public final void update(long now, int rotationSpeed) {

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			// With fadeStart 5 and fadeOutTime 15, age 8 gives 1 - 3/15 = 0.8.
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
