/*
 * Long-lived particle that bobs at or under a base y, with a swing that starts at 2 and shrinks by
 * 0.04 per tick. x drifts at a fixed rate, and all motion stops once the swing reaches 0. It fades
 * in over 9 ticks and out from a random tick.
 */
package org.soltetec.wintersunrpg.particle;

public final class SwayingParticle extends Particle {

	private final float swayAmount = (float) (Math.random() / 100) * 3;
	private float swayX = 0;
	private float driftX = 0;
	float baseX = y;
	float fadeLevel = 2.0f;
	private float phaseOffset = (float) (Math.random() * 3);

	public SwayingParticle(float x, float y) {
		super(4438);

		this.x = x;
		this.y = (float) (y - 1.1f + (Math.random() * 2.0 - 1.0));
		baseX = this.y;
		lifetime = 800;
		// Random fade start between 200 and 599.
		fadeStart = (int) (Math.random() * 400.0) + 200;
		fadeInTime = 9;
		scale = 5;

		float rnd = random.nextFloat();
		if (rnd < 0.3) {
			// 30% get 4445 and 40% get 4452; the remaining 30% keep 4438 from the constructor.
			spriteId = 4445;
		} else if (rnd > 0.6) {
			spriteId = 4452;
		}

		fadeOutTime = 120;
		size = 1;
		angle = random.nextFloat() * 360f;
	}

	@Override
	public final void update(long now, int rotationSpeed) {
		swayX = (float) Math.sin(Math.toRadians(angle + 90));

		float sway = (float) Math.abs((float) Math.sin(phaseOffset + (age / (10.0 - (age / 10.0))))) * fadeLevel;
		// fadeLevel reaches 0 after about 50 updates, after which x and y stop changing.
		if (fadeLevel > 0) {
			x = x + (swayAmount * swayX);
			y = baseX + (-sway);
		}
		age++;

		fadeLevel -= 0.04f;
		if (fadeLevel < 0) {
			fadeLevel = 0;
		}

		if (fadeInTime != -1 && age <= fadeInTime) {
			alpha = age / fadeInTime;
		}

		if (age > fadeStart) {
			alpha = 1f - (1f / (fadeOutTime / (age - fadeStart)));
		}
	}
}
