package org.soltetec.wintersunrpg.particle;

import java.util.Random;

public abstract class Particle {

	/**
	 * Base value from which the default particle scale is derived.
	 */
	public static final float BASE_SCALE = 3;

	/**
	 * One generator shared by all particles for sprite, angle and layer picks.
	 */
	protected static final Random random = new Random();

	public Particle(int spriteId) {
		this.spriteId = spriteId;
	}

	/**
	 * The x coordinate of the particle
	 */
	public float x;

	/**
	 * The y coordinate of the particle
	 */
	public float y;

	/**
	 * Defaults to 3 / 1.5 = 2.
	 */
	public float scale = BASE_SCALE / 1.5f;

	/**
	 * The age of the particle
	 */
	public float age;

	/**
	 * The lifetime of the particle
	 */
	public float lifetime;

	/**
	 * The time in age ticks to start fading the particle.
	 */
	public float fadeStart;

	/**
	 * The length of time to spend fading. It should be a lesser value than lifetime
	 */
	public float fadeOutTime;

	public float angle;

	/**
	 * -1 means no fade-in; subclasses then skip the age / fadeInTime ramp.
	 */
	public float fadeInTime = -1;

	public int layer = -1;
	public float alpha = 1;

	public float size = 16;

	public int spriteId;

	public abstract void update(long now, int rotationSpeed);
}
