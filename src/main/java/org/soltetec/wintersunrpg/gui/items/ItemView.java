/*
 * An ImageView that shows an item's tile scaled to size dp and, unless told not to, paints its
 * getTier value as a white outlined number in the bottom-right corner. setItem and refreshImage
 * reload the tile and redraw the number, and a null item clears the image. The text and stroke
 * paints are set up once in the constructor and reused on every redraw.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.NumberFormat;

import app.item.Item;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;

public class ItemView extends ImageView {
	protected Item item;
	/**
	 * Display density; every pixel size here is a dp value times this.
	 */
	protected float scale = 1.0f;
	private Paint textPaint = new Paint();
	private Paint strokePaint = new Paint();

	/**
	 * Set it before setItem or refreshImage; it only takes effect at the next redraw.
	 */
	private boolean hideNumbers = false;

	public ItemView(Context c) {
		this(c, 48);
	}

	public void setDontDrawNumbers(boolean b) {
		hideNumbers = b;
	}

	private int size;
	private NumberFormat numberFormat;

	/**
	 * The stroke is drawn first so the black outline sits under the white fill. Its width is 2dp
	 * whatever the constructor set.
	 */
	public final void drawOutlinedText(Canvas c, int x, int y, int size, String text, Paint textPaint) {
		strokePaint.setStrokeWidth(2 * scale);
		strokePaint.setTextSize(size);
		textPaint.setTextSize(size);
		c.drawText(text, x, y, strokePaint);
		c.drawText(text, x, y, textPaint);
	}

	public void refreshImage() {

		Item item1 = item;
		if (item1 != null) {
			TileBitmap tile = TileLoader.loadTileScaled("tiles", item1.getItemId(), false, (int) (size * scale),
					(int) (size * scale));
			// The number appears for counts above 1 and for 0, but not for 1.
			if (item1.getTier() > 1 || item1.getTier() == 0) {
				if (!hideNumbers) {
					// Draws straight into the loaded tile bitmap.
					Canvas c = new Canvas(tile.bitmap);
					String val = AppUtils.formatCount(item1.getTier());
					Rect bounds = new Rect();
					textPaint.getTextBounds(val, 0, val.length(), bounds);
					// With size 48 and density 2 the tile is 96 px, so text 20 px wide starts at
					// 96 - (20 + 8) = 68, with its baseline at 88.
					int x = (int) ((size * scale) - ((bounds.width() + (scale * 4)))); // right justify
					drawOutlinedText(c, x, (int) (size * scale - (4 * scale)), (int) (16 * scale), val, textPaint);
				}
			}
			setImageBitmap(tile.bitmap);
		} else {
			setImageBitmap(null);
		}

	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
		refreshImage();
	}

	/**
	 * Sizes the view to size dp square, with 3dp padding on the innerpatch background.
	 */
	public ItemView(Context c, int size) {
		super(c);
		this.size = size;
		scale = c.getResources().getDisplayMetrics().density;
		Typeface tf = Typeface.createFromAsset(c.getAssets(), "fonts/tradewindsregular.ttf");
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.rgb(255, 255, 255));
		textPaint.setAlpha(220);
		textPaint.setTextScaleX((float) (0.8));
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize((float) 16 * scale);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(tf);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth((float) 16 * scale);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setTextScaleX((float) (0.8));
		strokePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		strokePaint.setTextSize((float) 16 * scale);
		strokePaint.setAntiAlias(true);

		strokePaint.setTypeface(tf);

		setBackgroundResource(R.drawable.innerpatch);
		setLayoutParams(new LinearLayout.LayoutParams((int) (size * scale), (int) (size * scale)));
		setPadding((int) (3 * scale), (int) (3 * scale), (int) (3 * scale), (int) (3 * scale));
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(0);

	}
}
