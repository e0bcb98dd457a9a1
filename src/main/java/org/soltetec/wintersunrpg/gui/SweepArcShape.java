package org.soltetec.wintersunrpg.gui;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

/**
 * Draws a stroked arc inside the shape's bounds, starting at startAngle and sweeping sweepAngle
 * degrees.
 */
public class SweepArcShape extends RectShape {

	private float startAngle;
	private float sweepAngle;

	public SweepArcShape(float startAngle, float sweepAngle) {
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}

	@Override
	public SweepArcShape clone() throws CloneNotSupportedException {
		return (SweepArcShape) super.clone();
	}

	/**
	 * Returns the start angle of the arc, specified in degrees, clock-wise from
	 * 3 o'clock
	 */
	public final float getStartAngle() {
		return startAngle;
	}

	/**
	 * Returns the sweep angle of the arc, specified in degrees
	 */
	public final float getSweepAngle() {
		return sweepAngle;
	}
	
	/**
	 * Takes effect on the next draw. Nothing here triggers a redraw.
	 */
	public void setSweepAngle(float angle) {
		sweepAngle = angle;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		RectF r = new RectF(rect());
		// Insets by a tenth on each side. A 100×100 bounds gives an 80×80 arc box, which keeps the
		// 5px stroke inside the bounds.
		r.inset(rect().width()/10,rect().height()/10);
		// These settings change the caller's Paint and remain on it after drawing.
		paint.setStrokeWidth(5.0f);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(r, startAngle, sweepAngle, false, paint);
	}

	@Override
	public void getOutline(Outline outline) {
		// No outline is provided for this shape
	}

}
