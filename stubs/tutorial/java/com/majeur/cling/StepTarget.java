// Stands in for the com.majeur.cling tutorial-overlay library (not available here): a step's target area.
package com.majeur.cling;

import android.graphics.Point;

/**
 * Target area of a tutorial step: getOrigin() is its top-left corner in window coordinates, getWidth() its width, getHeight() its height.
 */
public abstract class StepTarget {

	public abstract int getHeight();

	public abstract Point getOrigin();

	public abstract int getWidth();
}
