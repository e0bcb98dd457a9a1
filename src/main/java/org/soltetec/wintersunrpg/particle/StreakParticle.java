/*
 * Particle that moves in a straight line at the given heading in degrees, 0.075 per tick, fading
 * out from tick 2. ParticleBursts spawns rings of them.
 */
package org.soltetec.wintersunrpg.particle;

public final class StreakParticle extends Particle {

	private final float speed = .075f;
	private float driftX = 0;
	private float driftY = 0;

	public StreakParticle(float x, float y, float target, int layer) {
		this(x, y, target, layer, 26);
	}

	public StreakParticle(float x, float y, float target, int layer, int life) {
		super(layer);

		this.x = x - 1;
		this.y = y - 1;

		lifetime = life;
		fadeStart = 2;
		this.layer = layer;
		// Integer division: life 26 gives 13, so alpha reaches 0 at age 15.
		fadeOutTime = life / 2;
		size = 17;
		angle = target;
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
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
	}
}
