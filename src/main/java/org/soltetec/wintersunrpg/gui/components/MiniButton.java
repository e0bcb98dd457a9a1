/*
 * Builds a compact button with no padding, a font loaded from the assets, black 10 sp text and a
 * drawable background. Its fixed height is 24 dp, and it wraps its content in width.
 */
package org.soltetec.wintersunrpg.gui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;

import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;

public class MiniButton extends Button {

    public MiniButton(Context context) {
        super(context);

        setPadding(0,0,0,0);

        Typeface wintersunTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/tradewindsregular.ttf");

        setTypeface(wintersunTypeface);
        setTextColor(Color.BLACK);
        setTextSize(10);
        setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.minibutton));
        // Density comes from WinterSun's instance resources rather than from the context passed
        // in; it converts the 24 dp height to pixels.
        float scale = WinterSun.getInstance().getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (24 * scale)));
    }
}
