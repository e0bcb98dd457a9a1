/*
 * Particle that moves in a straight line at a random heading, 0.09 per tick, fading out from tick
 * 2. fadeInTime keeps its default of -1, so no fade-in runs.
 */
package org.soltetec.wintersunrpg.particle;

public final class OutwardParticle extends Particle {

	private final float speed = .09f;
	private float driftX = 0;
	private float driftY = 0;

	public OutwardParticle(float x, float y, float direction, int layer) {
		super(layer);

		this.x = x - 1;
		this.y = y - 1;

		lifetime = 26;
		fadeStart = 2;
		this.layer = layer;
		size = 3;
		fadeOutTime = 10;
		angle = random.nextFloat() * 360;
		driftX = (float) Math.cos(Math.toRadians(angle));
		driftY = (float) Math.sin(Math.toRadians(angle));

	}

	@Override
	public final void update(long now, int rotationSpeed) {
		x = x + driftX * speed;
		y = y + driftY * speed;

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			// Age 7 gives 1 - 5/10 = 0.5.
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}

	}
}
