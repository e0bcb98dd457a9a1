// Stands in for the com.majeur.cling tutorial-overlay library (not available here): the overlay showing the steps.
package com.majeur.cling;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added steps one at a time over the activity: addStep(step) adds a step, show() shows the first; a tap moves to the
 * next and after the last the overlay is removed.
 */
public class TutorialOverlay {

	private final Activity activity;
	private final List<TutorialStep> steps = new ArrayList<>();
	private int index;
	private Overlay overlay;

	public TutorialOverlay(Activity activity) {
		this.activity = activity;
	}

	public void addStep(TutorialStep step) {
		steps.add(step);
	}

	public void show() {
		if (steps.isEmpty()) {
			return;
		}
		index = 0;
		overlay = new Overlay();
		((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.show(steps.get(0));
	}

	private void next() {
		index++;
		if (index < steps.size()) {
			overlay.show(steps.get(index));
		} else {
			((ViewGroup) overlay.getParent()).removeView(overlay);
			overlay = null;
		}
	}

	/**
	 * Fills itself with the step's colour, outlines the target area and shows the title and text in the middle.
	 */
	private class Overlay extends FrameLayout {

		private final TextView titleView;
		private final TextView textView;
		private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int[] location = new int[2];
		private TutorialStep step;

		Overlay() {
			super(activity);
			setWillNotDraw(false);
			setClickable(true);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
			float density = getResources().getDisplayMetrics().density;
			outline.setStyle(Paint.Style.STROKE);
			outline.setStrokeWidth(3 * density);
			outline.setColor(Color.WHITE);

			LinearLayout box = new LinearLayout(activity);
			box.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (48 * density);
			box.setPadding(pad, pad, pad, pad);
			titleView = new TextView(activity);
			titleView.setTextColor(Color.WHITE);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			textView = new TextView(activity);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setPadding(0, (int) (8 * density), 0, 0);
			box.addView(titleView);
			box.addView(textView);
			addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}

		void show(TutorialStep step) {
			this.step = step;
			titleView.setText(step.title);
			textView.setText(step.text);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(step.color);
			if (step.target != null) {
				// Targets give window coordinates; this view may not start at the window's corner
				getLocationInWindow(location);
				Point p = step.target.getOrigin();
				float left = p.x - location[0];
				float top = p.y - location[1];
				canvas.drawRect(left, top, left + step.target.getWidth(), top + step.target.getHeight(), outline);
			}
		}
	}
}
