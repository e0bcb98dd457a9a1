// Stands in for the com.majeur.cling tutorial-overlay library (not available here): a step's target area.
package com.majeur.cling;

import android.graphics.Point;

/**
 * Target area of a tutorial step: c() is its top-left corner in window coordinates, d() its width, b() its height.
 */
public abstract class i_2 {

	public abstract int b();

	public abstract Point c();

	public abstract int d();
}
