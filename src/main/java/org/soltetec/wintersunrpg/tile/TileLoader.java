/*
 * Decodes PNG tiles from the app's assets and copies each into a new ARGB_4444 bitmap, optionally
 * resized without smoothing, wrapped in a TileBitmap. loadTile passes width and height of -1 to
 * loadTileScaled, and -1 means keep the decoded size; loadBitmap follows the same steps for any
 * asset name. decodeOptions is public and is also passed to BitmapFactory by other loaders. Any
 * exception is logged and gives null, as does a missing asset when fillempty is set.
 */
package org.soltetec.wintersunrpg.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.soltetec.wintersunrpg.WinterSun;

/*
 * Loads tiles from resource
 */
public class TileLoader {

	// Used for bitmap decoding 
	public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	private static final DrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

	// Paint
	private static final Paint paint= new Paint();

	static {
		paint.setFilterBitmap(false);

		// inScaled=false keeps the decoded bitmap at the asset's own pixel size instead of scaling
		// it for screen density, so a 16-pixel tile stays 16 pixels.
		decodeOptions.inDither=false;
		decodeOptions.inScaled=false;
	}

	/*
	 * Load a tile from the named asset
	 */
	public static final TileBitmap loadBitmap(String name, boolean fillempty, float width, float height) {
		// Not loaded, go load it
		InputStream fis;
		try {
			WinterSun.getInstance().isSidebarOpen();
			fis = null;

			try {
				fis = WinterSun.getInstance().getAssets().open(name);
			} catch (FileNotFoundException e) {
				// Without fillempty, fis stays null and the method still ends up returning null,
				// either past the skipped branch or through the catch below.
				if (fillempty) {
					// If fill empty is set, give up on the missing tile
					return null;
				}
			}

			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
			if (fis!=null) {
				fis.close();

				Bitmap result;
				// -1 is the "no resize" marker: copy at native size. Otherwise copy first, then
				// resize; e.g. a 16x16 tile asked for at 32x32 becomes 32x32.
				if (width == -1) {
					result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
					Canvas c = new Canvas(result);
					c.drawBitmap(bitmap, 0, 0, null);
				} else {
					Bitmap bitmapSmall = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
					Canvas c = new Canvas(bitmapSmall);
					c.drawBitmap(bitmap, 0, 0, null);
					result = Bitmap.createScaledBitmap(bitmapSmall, (int)width, (int)height, false);
				}

				// The decoded source is freed once its pixels are copied, because the returned
				// bitmap is a separate copy.
				bitmap.recycle();
				
				return new TileBitmap(result);
			}
		} catch (IOException e) {
			Log.e("WinterSun", e.getMessage(), e);
		} catch (Throwable e) {
			Log.e("WinterSun", e.getMessage(), e);
		}

		return null;
	}
	/*
	 * Load a tile from the assets dir
	 */
	public static final TileBitmap loadTile(String group, int index, boolean fillempty) {
		return loadTileScaled(group, index, fillempty, -1, -1);
	}

	/*
	 * Load a tile from the assets dir
	 */
	public static final TileBitmap loadTileScaled(String group, int index, boolean fillempty, float width, float height) {
		// Not loaded, go load it
		InputStream fis;
		try {

			fis = null;

			String path = "";
			// With the sidebar open the same tile is read from the hires_ folder, e.g. group
			// "trees" and index 7 gives "hires_trees/7.png".
			if (WinterSun.getInstance().isSidebarOpen()) {
				path="hires_";
			}

			try {
				fis = WinterSun.getInstance().getAssets().open(path+group+File.separator+index+".png");
			} catch (FileNotFoundException e) {
				try {
					// Falls back to the same index in the shared "tiles" group; skipped when the
					// group already is "tiles", since that path has just failed.
					if (!group.equals("tiles")) {
						fis = WinterSun.getInstance().getAssets().open(path+"tiles"+File.separator+index+".png");
					}
				} catch (FileNotFoundException f) {
					// Without fillempty, fis stays null and the method still returns null at the
					// end.
					if (fillempty) {
						// If fill empty is set, give up on the missing tile
						return null;
					}
				}
			}

			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
			if (fis!=null) {
				fis.close();
				
				Bitmap result;
				if (width == -1) {
					result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
					Canvas c = new Canvas(result);
					c.drawBitmap(bitmap, 0, 0, null);
				} else {
					Bitmap bitmapSmall = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
					Canvas c = new Canvas(bitmapSmall);
					c.drawBitmap(bitmap, 0, 0, null);
					// Passing false turns off filtering, so pixels are repeated with hard edges
					// rather than blended.
					result = Bitmap.createScaledBitmap(bitmapSmall, (int)width, (int)height, false);
				}

				bitmap.recycle();
				
				return new TileBitmap(result);
			}
		} catch (IOException e) {
			Log.e("WinterSun", e.getMessage(), e);
		} catch (Throwable e) {
			Log.e("WinterSun", e.getMessage(), e);
		}

		return null;
	}

}
