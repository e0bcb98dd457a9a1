package org.soltetec.wintersunrpg.utils;

/**
 * The direction a character faces, in degrees: 0 up, 90 right, 180 down and 270 left. The turn
 * rate given to the constructor is kept but the angle is taken as set.
 */
public class Facing {

	private final float rate;
	private float degrees;

	public Facing(float rate) {
		this.rate = rate;
	}

	public void setAngle(float degrees) {
		this.degrees = degrees;
	}

	public double getDegrees() {
		return degrees;
	}
}
