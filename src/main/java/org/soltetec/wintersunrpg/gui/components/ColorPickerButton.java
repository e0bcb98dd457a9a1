/*
 * Shows a 64 dp color swatch above a text label. Tapping the swatch opens a ColorPickerDialog
 * seeded with the current color. The dialog's result comes back through onColorChanged, which
 * redraws the swatch and forwards the color to the listener given at construction.
 */
package org.soltetec.wintersunrpg.gui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.soltetec.wintersunrpg.R;

public class ColorPickerButton extends LinearLayout implements ColorPickerDialog.ColorListener {

    private ImageButton button;
    ColorPickerDialog.ColorListener listener;
    private TextView label;
    /**
     * Opaque default; the constructor replaces it with defaultColor through setColor.
     */
    int color = Color.argb(0xff, 255, 118, 118);

    /**
     * Called by the dialog on OK or on its neutral button. setColor stores the color with alpha
     * forced to 255, and then the outside listener, if any, receives the color exactly as the
     * dialog sent it.
     */
    @Override
    public void onColorChanged(Integer color) {
        this.color = color;
        setColor(color);
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    /**
     * Integer.toString with radix 16 is signed, and setColor keeps alpha at 255, so the result is
     * negative; for example 0xffff7676 gives "-898a".
     */
    public String getColor() {
        return Integer.toString(color, 16);
    }

    public void setColor(int color) {
        // The alpha of the input is discarded and replaced with 255, so a translucent input is
        // shown fully opaque; the background is reset on every call.
        this.color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        button.setImageDrawable(new ColorDrawable(this.color));
        setBackgroundResource(R.drawable.innerpatch);
    }

    public ColorPickerButton(final Context context, String text, int defaultColor,
                             ColorPickerDialog.ColorListener listener) {
        super(context);

        // Density converts the 5 dp margins and the 64 dp swatch size to pixels.
        float scale = this.getResources().getDisplayMetrics().density;
        Typeface wintersunTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/tradewindsregular.ttf");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));

        this.setLayoutParams(params);
        this.setOrientation(LinearLayout.VERTICAL);


        button = new ImageButton(context);
        button.setBackgroundResource(R.drawable.innerpatch);
        button.setPadding(0, 0, 0, 0);
        label = new TextView(context);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-1, -1);
        label.setLayoutParams(params2);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(wintersunTypeface);
        label.setText(text);

        this.listener = listener;

        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams((int) (64 * scale), (int) (64 * scale));
        button.setLayoutParams(params1);
        setColor(defaultColor);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog colorIn = new ColorPickerDialog(context,
                        Color.argb(0xff, Color.red(color), Color.green(color),Color.blue(color)), ColorPickerButton.this);
                colorIn.show();
            }
        });

        this.setGravity(Gravity.CENTER);
        this.addView(button);
        this.addView(label);

    }
}
