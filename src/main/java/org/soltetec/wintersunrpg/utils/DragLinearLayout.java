/*
 * A LinearLayout with no added behaviour: both constructors, including the XML-inflation form,
 * pass straight to the parent.
 */
package org.soltetec.wintersunrpg.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DragLinearLayout extends LinearLayout {

	public DragLinearLayout(Context context) {
		super(context);
	}

    public DragLinearLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
}
