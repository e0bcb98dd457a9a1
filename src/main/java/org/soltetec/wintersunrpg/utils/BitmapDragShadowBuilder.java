package org.soltetec.wintersunrpg.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class BitmapDragShadowBuilder extends View.DragShadowBuilder{

	private Bitmap bitmap;
	
	
	public BitmapDragShadowBuilder(Bitmap b) {
		super();
		this.bitmap = b;
	}
	
	/** Defines a callback that draws the drag shadow in a Canvas that the system constructs 
     * from the dimensions passed in onProvideShadowMetrics(). 
     * <p>The default implementation of this method draws the original unscaled View, in a canvas that's the same size as the View.</p>
     *
     * <p>The system provides this Canvas object, but you must draw the shadow image. 
     * @param canvas The Canvas provided by the system.
     */
	@Override
	public void onDrawShadow(Canvas canvas) {
		
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	/** Defines a callback that sends the drag shadow dimension and touch point back 
	 * to the system.
	 * @param shadowSize A {@link android.graphics.Point} containing the width and height of the 
	 * shadow image. The system passes this value in the {@code x} and {@code y} members of the View.DragShadowBuilder.
	 * @param shadowTouchPoint A {@link android.graphics.Point} for the 
	 * position within the shadow image that should be underneath the user's touch during the drag.
	 * The system passes this value in the {@code x} and {@code y} parameters of the {@link android.view.View.OnDragListener#onDrag onDrag()}.
	 */
	@Override
	public void onProvideShadowMetrics(Point shadowSize,
			Point shadowTouchPoint) {
		
		// The shadow size must match the bitmap, because onDrawShadow draws it unscaled at the
		// origin and a smaller size would crop it.
		shadowSize.x = bitmap.getWidth();
		shadowSize.y = bitmap.getHeight();
		// The touch point is the bitmap's centre, rounded down by integer division; a 65 by 40
		// bitmap gives a touch point of 32, 20.
		shadowTouchPoint.x = shadowSize.x/2;
		shadowTouchPoint.y = shadowSize.y/2;
	}

}
