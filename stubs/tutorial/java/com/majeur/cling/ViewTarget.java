// Stands in for the com.majeur.cling tutorial-overlay library (not available here): a target taken from a View.
package com.majeur.cling;

import android.graphics.Point;
import android.view.View;

/**
 * Target covering a view, read when the step is drawn so the view's current place and size are used.
 */
public class ViewTarget extends StepTarget {

	private final View view;

	public ViewTarget(View view) {
		this.view = view;
	}

	@Override
	public int getHeight() {
		return view.getHeight();
	}

	@Override
	public Point getOrigin() {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Point(location[0], location[1]);
	}

	@Override
	public int getWidth() {
		return view.getWidth();
	}
}
