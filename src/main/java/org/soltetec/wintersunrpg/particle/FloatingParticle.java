/*
 * Large, four-tick particle that lowers y slightly each tick and spins with time. It is at full
 * alpha by tick 1 and fades out over ticks 3 and 4.
 */
package org.soltetec.wintersunrpg.particle;

public final class FloatingParticle extends Particle {

	private final float bobAmount = (float) (Math.random() * 0.16f + 0.08f) * 3;
	private float cos = 0;
	private float sin = 0;
	float angle2 = 0;

	public FloatingParticle(float x, float y) {
		super(-1);

		this.layer = 11001;
		this.x = x;
		this.y = y - 1.4f;

		lifetime = 4;
		fadeStart = 2;
		fadeInTime = 1;
		fadeOutTime = 2;

		angle = random.nextInt(359);
		angle2 = angle;
		cos = (float) Math.cos(Math.toRadians(angle));
		sin = (float) Math.sin(Math.toRadians(angle2));
		size = 1900;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		// bobAmount is 0.24 to 0.72, so y decreases by 0.0048 to 0.0144 per tick.
		y = (float) (y - bobAmount / 50.0);

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
		angle = now % 3600 / 10f + rotationSpeed * 10;
	}
}
