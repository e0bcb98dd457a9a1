/*
 * Styles a button with a drawable background, the shared game typeface, yellow text and the fixed
 * label "Use"; both constructors run styleButton, so instances built from XML and from code look
 * the same.
 */
package org.soltetec.wintersunrpg.gui.button;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;

public class GameButton extends Button {

	public GameButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		styleButton();
	}

	public void styleButton() {
		setBackgroundResource(R.drawable.innerpatch);
		setBackgroundResource(R.drawable.redbutton);
		setText("Use");
		setTypeface(WinterSun.gameTypeface);
		setTextColor(Color.YELLOW);
	}

	public GameButton(Context context) {
		super(context);
		styleButton();
	}
}
