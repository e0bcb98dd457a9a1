/*
 * Random-walk particle: each tick its angle turns 20 degrees either way with equal odds, and it
 * moves 0.06 along it. It fades in over 9 ticks and out from tick 200.
 */
package org.soltetec.wintersunrpg.particle;

public final class FlutterParticle extends Particle {

	private final float driftSpeed = .06f;
	private float sway = 0;
	private float driftX = 0;

	public FlutterParticle(int x, int y) {
		super(4389);

		this.x = x;
		this.y = y;

		lifetime = 226;
		fadeStart = 200;
		fadeInTime = 9;
		scale = 5;

		float rnd = random.nextFloat();
		if (rnd < 0.3) {
			// Layer odds: 30% for 11008, 40% for 11006, 30% for 11007.
			layer = 11008;
		} else if (rnd > 0.6) {
			layer = 11006;
		} else {
			layer = 11007;
		}

		fadeOutTime = 20;
		size = 5;
		angle = random.nextFloat() * 360f;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		if (random.nextFloat() > 0.5) {
			angle += 20;
		} else {
			angle -= 20;
		}
		// sin(angle + 90) equals cos(angle) and cos(angle + 90) equals -sin(angle), so x moves by
		// 0.06 cos(angle) and y by -0.06 sin(angle).
		sway = (float) Math.sin(Math.toRadians(angle + 90));
		driftX = (float) Math.cos(Math.toRadians(angle + 90));

		x = x + sway * driftSpeed;
		y = y + driftX * driftSpeed;

		age++;

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
	}
}
