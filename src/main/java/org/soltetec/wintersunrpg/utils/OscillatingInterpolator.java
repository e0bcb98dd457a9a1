/*
 * Maps animation time t to 1 - e^(-t/decay)·cos(frequency·t), which starts at 0, overshoots and
 * swings around 1, and settles faster for a smaller decay.
 */
package org.soltetec.wintersunrpg.utils;

import android.view.animation.Interpolator;

public class OscillatingInterpolator implements Interpolator {
	
	double decay = 0;
	double frequency = 0;
	
	public OscillatingInterpolator(double decay, double frequency){
		this.decay = decay;
		this.frequency = frequency;
	}

	
	@Override
	public float getInterpolation(float input) {
		return (float)(-1*Math.pow(Math.E, (-input)/decay)*Math.cos(frequency*input)+1);
	}

}
