/*
 * Overlays an ImageButton on a ProgressBar inside a RelativeLayout. Both children are added
 * without layout rules, so they share the top-left corner, and the button, added last, draws on
 * top.
 */
package org.soltetec.wintersunrpg.gui.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ProgressImageButton extends RelativeLayout {

	private Context context;
	private ProgressBar progressBar;
	private ImageButton imageButton;

	public void setupViews() {
		imageButton = new ImageButton(context);
		progressBar = new ProgressBar(context);

		addView(progressBar);
		addView(imageButton);
	}

	public ProgressImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// context must be stored before setupViews runs, because setupViews builds both children
		// from it; each call to setupViews adds another pair of views.
		this.context = context;

		setupViews();

	}

	public ProgressImageButton(Context context) {
		super(context);
		this.context = context;

		setupViews();
	}

}
