/*
 * Draws one square player tile for the selector. It takes the player's first tile image, tints it,
 * scales it to 72 dp, and writes the name centred along the top and "Lvl: N" along the bottom,
 * each as fill text over a black outline. A null player shows the add-player image instead. The
 * constructor sets up the paints and layout, then posts refresh to the UI thread so the bitmap is
 * built after construction; refresh can be called again to redraw.
 */
package org.soltetec.wintersunrpg.gui.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.NumberFormat;

import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;

public class PlayerView extends ImageView {

    /**
     * Tile edge in dp, multiplied by the density scale for pixels; for example 72 × 2.0 gives 144
     * px.
     */
    private static final int ICON_SIZE = 72;
    protected Player player;
    protected float scale = 1f;
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private NumberFormat numberFormat;

    public PlayerView(Context con, Player player) {
        super(con);
        this.player = player;
        scale = con.getResources().getDisplayMetrics().density;

        // Loaded from the assets on each construction; it replaces the bold default that is set
        // just below on both paints.
        Typeface myTypeface = Typeface.createFromAsset(con.getAssets(), "fonts/tradewindsregular.ttf");

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(255, 255, 255));
        fillPaint.setAlpha(200);

        fillPaint.setTextScaleX(0.8f);
        fillPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        fillPaint.setTextSize(15 * scale);

        fillPaint.setAntiAlias(true);
        fillPaint.setTypeface(myTypeface);

        strokePaint.setStyle(Paint.Style.STROKE);
        // drawOutlinedText overwrites this width with 3 before any text is drawn.
        strokePaint.setStrokeWidth(10);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setTextScaleX(0.8f);
        strokePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        strokePaint.setTextSize(15 * scale);

        strokePaint.setAntiAlias(true);
        strokePaint.setTypeface(myTypeface);

        setBackgroundResource(R.drawable.innerpatch);
        // These params are replaced by llp below, which keeps the same size and adds margins.
        setLayoutParams(new LinearLayout.LayoutParams((int) (ICON_SIZE * scale), (int) (ICON_SIZE * scale)));
        setPadding((int) (3 * scale), (int) (3 * scale), (int) (3 * scale), (int) (3 * scale));

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.width = (int) (ICON_SIZE * scale);
        llp.height = (int) (ICON_SIZE * scale);
        // With 4 dp on each side, neighbouring tiles in a row sit 8 dp apart.
        llp.rightMargin = (int) (4 * scale);
        llp.leftMargin = (int) (4 * scale);
        llp.topMargin = (int) (9 * scale);
        llp.bottomMargin = (int) (5 * scale);
        setLayoutParams(llp);

        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);

        // refresh runs later on the UI thread through postOnUi, not inside the constructor.
        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {
                refresh();

            }
        });
    }

    /**
     * Draws the stroke pass first and then the fill pass at the same point, so the fill sits
     * inside a 3 px black outline; the size is set on both paints, and the fillPaint parameter
     * hides the field.
     */
    public final void drawOutlinedText(Canvas canvas, int x, int y, int textSize, String text, Paint fillPaint) {
        strokePaint.setStrokeWidth(3);
        strokePaint.setTextSize(textSize);

        fillPaint.setTextSize(textSize);
        canvas.drawText(text, x, y, strokePaint);
        canvas.drawText(text, x, y, fillPaint);
    }

    public void refresh() {

        if (player != null) {

            // Loads the first tile id at 16×16; if that load fails, the image is cleared and
            // nothing is drawn.
            TileBitmap sourceImage = TileLoader.loadTileScaled("tiles", player.getTileIds()[0], false, 16, 16);
            if (sourceImage == null) {

                setImageBitmap(null);
                return;
            }

            Bitmap out = AppUtils.applyColorTint(sourceImage.bitmap, player.getColorTint(), player);

            // Filtering is off, so upscaling the 16 px tile keeps hard pixel edges.
            out = Bitmap.createScaledBitmap(out, (int) (72 * scale), (int) (72 * scale), false);

            Canvas canvas = new Canvas(out);
            String text2 = player.getName();

            String level = "Lvl: " + player.getLevel();
            Rect size2 = new Rect();
            fillPaint.getTextBounds(text2, 0, text2.length(), size2);
            // Centres the text as half the tile width minus half the text width; at scale 2 with
            // text 60 px wide, that is 72 − 30 = 42.
            int x2 = (int) ((72 * scale) / 2 - size2.width() / 2);
            drawOutlinedText(canvas, x2, (int) (10 * scale), (int) (15 * scale), text2, fillPaint);

            fillPaint.getTextBounds(level, 0, level.length(), size2);
            x2 = (int) ((72 * scale) / 2 - size2.width() / 2);
            // The level baseline sits 4 dp above the bottom edge, while the name's baseline above
            // sits 10 dp below the top.
            drawOutlinedText(canvas, x2, (int) (72 * scale - 4 * scale), (int) (15 * scale), level, fillPaint);


            setImageBitmap(out);
        } else {
            setImageResource(R.drawable.addplayer);
        }
    }

    public Player getPlayer() {
        return player;

    }
}
