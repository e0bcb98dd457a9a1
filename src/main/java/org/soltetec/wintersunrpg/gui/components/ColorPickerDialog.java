/*
 * Shows a color picker dialog in which a hue and saturation wheel feeds a brightness slider, and
 * the slider's result fills a preview strip below it. Wheel touches go to the slider with the
 * slider's brightness kept. The slider reports the combined color to the dialog, which stores it
 * in color and paints the preview. OK passes that stored color to the ColorListener, cancel only
 * dismisses, and an optional neutral button reports white. Each inner view draws from a bitmap
 * built in onSizeChanged, so neither draws anything before its first layout.
 */
package org.soltetec.wintersunrpg.gui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {
    /**
     * Sizes in dp; the constructor multiplies them by display density, so at density 2 PADDING_DP
     * becomes a 100 px slider height.
     */
    private static final int MARGIN_DP = 20;
    private static final int SPACING_DP = 20;
    private static final int PADDING_DP = 50;
    private static final int BORDER_DP = 1;
    private static final int BLACK_COLOR = 0xff000000;

    /**
     * Shared by all three dialog buttons. Only the positive button reports the stored color; the
     * neutral button dismisses and then reports white; the negative button only dismisses.
     */
    private DialogInterface.OnClickListener clickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // color holds whatever the value slider last reported, which combines the
                    // wheel's hue and saturation with the slider's brightness.
                    listener.onColorChanged(color);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    dialog.dismiss();
                    listener.onColorChanged(Color.WHITE);
            }
        }
    };

    /**
     * Latest color reported by the value slider; it starts as the initial color and is what OK
     * hands to the listener.
     */
    private int color;
    private HSVColorWheel colorWheel;
    private final ColorListener listener;
    private HSVValueSlider valueSlider;

    /**
     * Assigned near the end of the constructor; the slider listener writes to it, so it must exist
     * before any slider callback runs.
     */
    private View preview;

    public ColorPickerDialog(Context context,  // Context
                             int initialColor, // Default color value as packed int
                             // (0xAARRGGBB)
                             ColorListener colorListener) { // Call onColorChanged method
                                                            // on this interface when color
                                                            // changes

                // call constructor from super class
        super(context);

                // initialize instance variables
        color = initialColor;
        listener = colorListener;
        colorWheel = new HSVColorWheel(context);
        valueSlider = new HSVValueSlider(context);

                // convert dp dimensions to pixels
        final float scale = context.getResources().getDisplayMetrics().density;
        final int margin = (int) (MARGIN_DP * scale);
        // margin around RelativeLayout between Dialog
        // edges and the HSVColorWheel and HSVValueSlider
        // views
        final int padding = (int) (PADDING_DP * scale);
        // height of HSVValueSlider view
        final int border = (int) (BORDER_DP * scale);
        // convert BORDER_DP to pixels

                // Layout
        RelativeLayout layout = new RelativeLayout(context);


                // create HSVColorWheel and notify ColorPickerDialog when user selects a new color
        RelativeLayout.LayoutParams lpColorWheel =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        lpColorWheel.bottomMargin = (int) (20 * scale);
        // Wheel picks go to the slider with notify set to true, so the slider keeps its own
        // brightness and passes the combined color on to the dialog's color and preview.
        colorWheel.setListener(new ColorListener() {
            @Override
            public void onColorChanged(Integer color) {
                valueSlider.setColor(color, true);
            }
        });
        // On the wheel, setColor only moves the marker and does not fire the listener, so nothing
        // reaches the slider here.
        colorWheel.setColor(initialColor);
        // Ids 1 and 2 anchor the BELOW rules that stack the wheel, the slider frame and the
        // preview frame in that order.
        colorWheel.setId(1);
        layout.addView(colorWheel, lpColorWheel);

        // The slider and preview frames share this height: the slider height plus one border at
        // the top and one at the bottom, for example 100 + 2 * 2 = 104 px at density 2.
        final int sliderOuterHeight = padding + 2 * border;
        FrameLayout sliderFrame =  new FrameLayout(context);

        sliderFrame.setBackgroundColor(BLACK_COLOR);
        // The black frame background shows through this padding as a border around the slider.
        sliderFrame.setPadding(border, border, border, border);
        sliderFrame.setId(2);

        android.widget.RelativeLayout.LayoutParams lpValueSlider =
        new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, sliderOuterHeight);
        lpValueSlider.bottomMargin = (int) (20 * scale);
        lpValueSlider.addRule(RelativeLayout.BELOW, 1);
        layout.addView(sliderFrame, lpValueSlider);

        // This runs before the listener is attached and with notify false. The slider takes the
        // initial color's brightness, and no callback touches preview, which is still null at this
        // point.
        valueSlider.setColor(initialColor, false);
        valueSlider.setListener(new ColorListener() {
            @Override
            public void onColorChanged(Integer color) {
                // Keeps the dialog's color in step with what the preview shows, and that color is
                // what OK reports.
                ColorPickerDialog.this.color = color;
                preview.setBackgroundColor(color);
            }
        });

        sliderFrame.addView(valueSlider);

        FrameLayout previewLayout = new FrameLayout(context);
        previewLayout.setBackgroundColor(BLACK_COLOR);
        RelativeLayout.LayoutParams lpPreviewFrame =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        sliderOuterHeight);
        previewLayout.setPadding(border, border, border, border);

        lpPreviewFrame.addRule(RelativeLayout.BELOW, 2);
        layout.addView(previewLayout, lpPreviewFrame);

        preview = new View(context);
        preview.setBackgroundColor(color);

        previewLayout.addView(preview);




        // Only cancel and OK are added here; a neutral button is added only through
        // setNeutralButton.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);

        // The margin is applied on all four sides, between the dialog edges and the layout.
        setView(layout, margin, margin, margin, margin);







    }

    /**
     * Add a neutral button to the dialog
     *
     * @param textRes The ID of the text to show on the button
     */
    public void setNeutralButton(int textRes) {
        // Uses the same clickListener, so pressing this button dismisses the dialog and reports
        // white.
        setButton(BUTTON_NEUTRAL, getContext().getString(textRes), clickListener);
    }

    /**
     * ColorPickerDialog instances call this method when the user selects a new color
     */
    public interface ColorListener {
        /**
         * @param color The packed int (0xAARRGGBB) color selected by user
         */
        void onColorChanged(Integer color);
    }

    /**
     * Draws a hue and saturation disc into a bitmap on each size change and places a cross marker
     * at the selected hue and saturation. Touches rewrite selectedHsv in place and report the
     * resulting color to the listener.
     */
    private static class HSVColorWheel extends View {
          private static final float TWO_DP = 2.0f;
          private static final float CENTER_SCALE = 0.03f;  // scaled width of the fading outer ring of the wheel
          private static final int STROKE_DP = 2;
          private static final int MARKER_DP = 10;

          private Paint paint = new Paint();
          private ColorListener listener;

          private int strokeWidth;
          private int markerSize;
          private int markerHalf;
          private Rect bounds;
          private Bitmap bitmap;
          private int[] pixels;
          private float radius;
          private float centerOffset;
          private float outerRadius;
          private float innerRadius;
          private float ringWidth;
          private int[] colorCache;
          private int cols;
          private int rows;
          /**
           * colorAt overwrites hue and saturation here on each touch; the value element changes
           * only through setColor.
           */
          float[] selectedHsv = {0, 0, 1};    // HSV: Hue, Saturation, Value
          private Point marker = new Point();

          private final Context context;


          /**
           * Depends on onSizeChanged having set bounds, the grid sizes, the radii and both arrays
           * first.
           */
          private void redrawPixels() {
            final int width = bounds.width();
            final int height = bounds.height();
            float[] hsv = new float[]{0, 0, 1};

            // calculate colors
            int x = (int) -radius, y = (int) -radius;
            // Walks the cols by rows grid in index order, moving x across each row and stepping y
            // when a new row starts, with both measured from the grid center.
            for (int i = 0; i < colorCache.length; i++) {
                if (i % cols == 0) {
                    x = (int) -radius;
                    y++;
                } else {
                    x++;
                }
                final double dist = Math.sqrt(x * x + y * y);
                if (dist <= radius) {
                    // atan2 returns -180 to 180 degrees, so adding 180 maps hue into 0 to 360; a
                    // cell directly right of center gets hue 180.
                    hsv[0] = (float) (Math.atan2(y, x) / Math.PI * 180f) + 180f;
                    // Saturation grows linearly from 0 at the center to 1 at innerRadius.
                    hsv[1] = (float) (dist / innerRadius);
                    // Cells between innerRadius and radius fade out. With radius 35 and
                    // innerRadius 33.95, a cell at distance 34.5 gets alpha 255 - (int)(0.55 /
                    // 1.05 * 255) = 122.
                    int alpha = dist <= innerRadius ? 255 :
                            255 - (int) ((dist - innerRadius) / ringWidth * 255);

                    colorCache[i] = Color.HSVToColor(alpha, hsv);


                } else {
                    colorCache[i] = Color.TRANSPARENT;
                }
            }

            // fill cells
            for (x = 0; x < width; x++) {
                // Each strokeWidth by strokeWidth block of pixels takes one cached cell color; the
                // clamps push leftover edge pixels into the last column or row when the size does
                // not divide evenly.
                int col = x / strokeWidth;
                if (col >= cols) col = cols - 1;
                for (y = 0; y < height; y++) {
                    int row = y / strokeWidth;
                    if (row >= rows) row = rows - 1;
                    pixels[x*height+y] = colorCache[col*rows+row];

                }
            }

            // view update
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            invalidate();


          }

          public HSVColorWheel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.context = context;
            initPaint();


          }

          public HSVColorWheel(Context context, AttributeSet attrs) {
              super(context, attrs);
              this.context = context;
              initPaint();
          }

          public HSVColorWheel(Context context) {
              super(context);
              this.context = context;
              initPaint();
          }

          private void initPaint() {
            // Stroke and marker sizes are fixed here from density; onSizeChanged relies on
            // markerHalf to inset the drawing bounds.
            final float scale = context.getResources().getDisplayMetrics().density;
            strokeWidth = (int) (STROKE_DP * scale);
            markerSize = (int) (MARKER_DP * scale);
            paint.setStrokeWidth(strokeWidth);

            markerHalf = markerSize / 2;

          }

          /**
           * Shifts the point to the wheel center at markerHalf + centerOffset, takes hue from the
           * angle as redrawPixels does, and takes saturation as distance over outerRadius clamped
           * to 0..1. hsv is written in place, and hsv[2] is left unchanged.
           */
          public int colorAt(int x, int y, float[] hsv) {
            x -= markerHalf + centerOffset;  // position relative to center
            y -= markerHalf + centerOffset;  // position relative to center

            final double dist = Math.sqrt(x * x + y * y);

            // color hue
            hsv[0] = (float) (Math.atan2(y, x) / Math.PI * 180f) + 180;

            // color saturation
            hsv[1] = Math.max(0f, Math.min(1f, (float) (dist / outerRadius)));

            return Color.HSVToColor(hsv);
          }

          /**
           * Only updates selectedHsv and redraws the marker; the listener is not called.
           */
          public void setColor(int color) {

                // convert the packed color to HSV
                Color.colorToHSV(color, selectedHsv);
                invalidate();

          }

          public void setListener(ColorListener listener) {
            this.listener = listener;
          }

          @Override
          protected void onDraw(Canvas canvas) {
                if (bitmap != null) {
                  canvas.drawBitmap(bitmap, null, bounds, null);
                  // Marker placement inverts colorAt: negating cos and sin undoes the 180 degree
                  // offset, so hue 180 with saturation 1 lands outerRadius to the right of center.
                  final float hRad = selectedHsv[0] / 180 * (float)Math.PI;

                  marker.x = bounds.left + (int)(centerOffset +
                                  -Math.cos(hRad) * selectedHsv[1] * outerRadius); // x offset for markers inside color wheel
                  marker.y = bounds.top + (int) (centerOffset +
                                    -Math.sin(hRad) * selectedHsv[1] * outerRadius);// y offset for markers inside color wheel
                  canvas.drawLine(marker.x - markerSize, marker.y, marker.x + markerSize, marker.y, paint);
                  canvas.drawLine(marker.x, marker.y - markerSize, marker.x, marker.y + markerSize, paint);

                }
          }


          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            final int size = Math.min(parentWidth, parentHeight);
            setMeasuredDimension(size, size);
          }

          @Override
          protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Insets by markerHalf on every side, so a marker at the rim still fits inside the
                // view.
                bounds = new Rect(markerHalf, markerHalf, w - markerHalf,h - markerHalf);
                bitmap = Bitmap.createBitmap(w - 2 * markerHalf,h - 2 * markerHalf, Bitmap.Config.ARGB_8888);

                // calculations are used in redrawPixels
                centerOffset = Math.min(bounds.width(), bounds.height()) / 2;
                outerRadius =  centerOffset * (1 - CENTER_SCALE);

                // Two scales coexist: centerOffset and outerRadius are in pixels for touches and
                // the marker, while radius, innerRadius and ringWidth are in grid cells for
                // redrawPixels. Example: w = 300, markerHalf 10 and strokeWidth 4 give a 280 px
                // bitmap, centerOffset 140, outerRadius 135.8, cols = rows = 70 and radius 35.
                cols = bounds.width() / strokeWidth;
                rows = bounds.height() / strokeWidth;
                radius = Math.min(cols, rows) / 2;
                innerRadius = radius * (1 - CENTER_SCALE);
                ringWidth = radius - innerRadius;
                colorCache = new int[cols * rows];

                pixels = new int[bounds.width() * bounds.height()];

                redrawPixels();



          }


          @Override
          public boolean onTouchEvent(MotionEvent event) {
                // Down and move both pick a color and consume the event. colorAt writes into
                // selectedHsv, so invalidate moves the marker even when no listener is set.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (listener != null) {
                            listener.onColorChanged(this.colorAt((int) event.getX(),
                                    (int) event.getY(),  selectedHsv));

                        }
                        invalidate();
                        return true;
                }

                return super.onTouchEvent(event);
          }

    }

    /**
     * Renders a one-pixel-high brightness gradient for the current hue and saturation, stretched
     * to the view height, with a grey marker at the current value. hsv holds the full color, and
     * hsv[2] is the value the user drags.
     */
    private static class HSVValueSlider extends View {
        private Bitmap bitmap;
        private ColorListener listener;
        private Rect bounds;
        private int[] pixels;
        private Rect destRect;
        float[] hsv = new float[]{0, 0, 1};




        public HSVValueSlider(Context context) {
            super(context);
        }

        public HSVValueSlider(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HSVValueSlider(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }




        /**
         * Does nothing until onSizeChanged has created the bitmap.
         */
        private void updateBitmap() {
            if (bitmap != null) {
                final int width = getWidth();
                int pixelColor;
                float[] hsvAlpha = new float[] {hsv[0], hsv[1], 1f};
                float hsvValue = hsv[2];

                // Pixels within one of targetX form the marker. Example: width 200 and value 0.5
                // give targetX 100, so pixels 99 to 101 are grey; at x = 100, accum is 101/200,
                // which gives grey 255 - 128 = 127.
                final int targetX = (int) (hsvValue * width);
                float step = 1f / width;
                float accum = 0f;
                for (int x = 0; x < width; x++) {
                    // accum is incremented before use, so pixel x gets value (x + 1) / width and
                    // the last pixel reaches 1.
                    accum += step;
                    if (x < targetX - 1 || x > targetX + 1) {
                        hsvAlpha[2] = accum;
                        pixelColor = Color.HSVToColor(hsvAlpha);
                    } else {
                        // Inverting the brightness keeps the marker visible against the gradient.
                        // Multiplying by 65793 (0x010101) copies the grey level into red, green
                        // and blue, and adding 0xff000000 makes the pixel opaque.
                        pixelColor = 255 - (int) (accum * 255);
                        pixelColor *= 65793;
                        pixelColor += 0xff000000;
                    }
                    pixels[x] = pixelColor;
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, 1);
                invalidate();
            }


        }




        /**
         * With notify true, the slider keeps its current value and takes only hue and saturation
         * from c, as when the wheel changes. With notify false, it takes all three. In both cases
         * the listener fires if one is set.
         */
        public void setColor(int c, boolean notify) {

            float sat = hsv[2];
            Color.colorToHSV(c, hsv);
            if (notify) {
                hsv[2] = sat;
            }
            if (listener != null) {
                listener.onColorChanged(Color.HSVToColor(hsv));
            }
            updateBitmap();
        }

        public void setListener(ColorListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, bounds, destRect, null);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The bitmap is a single row; onDraw stretches it from bounds to destRect across the
            // full height.
            bounds = new Rect(0, 0, w, 1);
            destRect = new Rect(0, 0, w, h);
            bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
            pixels = new int[w];
            updateBitmap();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Clamps x into the bitmap width, so value runs from 0 to (width - 1) / width;
                    // for example, width 200 tops out at 0.995.
                    int x = Math.max(0, Math.min(bitmap.getWidth() - 1, (int) event.getX()));
                    float value = x / (float) bitmap.getWidth();
                    // Repeated events at the same value skip both the callback and the redraw.
                    if (hsv[2] != value) {
                        hsv[2] = value;
                        if (listener != null) {
                            listener.onColorChanged(Color.HSVToColor(hsv));

                        }
                        updateBitmap();
                        invalidate();
                    }
                    return true;
            }
            return super.onTouchEvent(event);
        }


    }

}
