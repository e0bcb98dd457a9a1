/*
 * Particle pinned to a Decal: each update re-reads the decal's position and applies a fixed
 * offset. Once the decal's duration or tile is zero, it pushes age past lifetime.
 */
package org.soltetec.wintersunrpg.particle;

import effects.Decal;

public final class AttachedParticle extends Particle {

	private final float followSpeed = .09f;

	private float driftX = 0;
	private float driftY = 0;
	private Decal d;

	public AttachedParticle(Decal decalToFollow, float x, float y, int layer) {
		super(-1);

		this.d = decalToFollow;

		this.x = x;
		this.y = y;

		lifetime = 20;
		fadeStart = 15;
		this.layer = layer;
		fadeOutTime = 5;
		size = 20;
		angle = 0;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		age++;

		// Recomputed from the decal each tick rather than accumulated.
		this.x = d.x + -0.338f;
		this.y = d.y - 1.648f;

		// Expire immediately once the followed decal has finished
		if (d.duration == 0 || d.tile == 0) {
			age = lifetime + 1;
			alpha = 1;
		}
	}
}
