/*
 * Loads bitmaps that are not map tiles from assets, file or content URIs, app resources and files.
 * Most methods decode an image, redraw it into a new bitmap of a chosen config and size, then
 * recycle the decoded source so only the copy lives on. Asset loads reuse
 * TileLoader.decodeOptions, so they are not density-scaled. The URI loader makes up to six
 * attempts, decoding smaller after each failure. The scaled resource and file loaders size the
 * image by the larger target side over the larger source side.
 */
package org.soltetec.wintersunrpg.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.tile.TileLoader;

/*
 * Handy helper class for (not tiles), loading bitmaps
 */

public class BitmapUtils {

	public static final Bitmap.Config highQualityConfig = Bitmap.Config.ARGB_8888;

	public static final Bitmap.Config lowQualityConfig = Bitmap.Config.RGB_565;

	/**
	 * Clears no flags and turns on anti-aliasing, dithering and bitmap filtering for every draw on
	 * a canvas it is set on.
	 */
	private static final DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

	/*
	 * Load a bitmap from the assets dir
	 */
	public static final Bitmap loadAsset(String name) {
		// Not loaded, go load it
		InputStream fis;
		try {
			// A missing asset is logged at debug level and other errors through DebugLog; both
			// leave fis null.
			fis = WinterSun.getInstance().getAssets().open(name);
		} catch(FileNotFoundException e) {
			Log.d("WinterSun", "Issue loading bitmap - "+name);
			fis = null;
		} catch(Throwable e) {
			DebugLog.logError(e);
			fis = null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, TileLoader.decodeOptions);
		if(fis != null) {
			try {
				fis.close();
			} catch(Throwable e) {
				DebugLog.logError(e);
			}
		}
		return bitmap;
	}

	/*
	 * Load a bitmap from the assets dir, optionally scaled
	 */
	public static final Bitmap loadScaledAsset(String name, int width, int height) {
		Bitmap bitmap = loadAsset(name);
		if(bitmap == null)return null;

		Bitmap result;
		// -1 means keep the native size; either way the pixels end up in a new ARGB_4444 bitmap.
		if(width == -1) {
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(result);
			c.drawBitmap(bitmap, 0, 0, null);
		} else {
			Bitmap bitmapSmall = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(bitmapSmall);
			c.drawBitmap(bitmap, 0, 0, null);
			result = Bitmap.createScaledBitmap(bitmapSmall, (int)(width), (int)(height), false);
		}

		bitmap.recycle();
		return result;
	}

	public static Bitmap loadFromUri(Context context, Uri filename, Bitmap.Config config)
	{
		return loadFromUriScaled(context, filename, config, -1, -1);
	}

	public static Bitmap loadFromUriScaled(Context context, Uri filename, Bitmap.Config config, float width, float height)
	{
		Bitmap instance = null;

		int retries=0;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		Bitmap bitmap=null;

		// Stops early once instance is set, or at the break for an unscaled load; after six failed
		// attempts it gives up.
		while(retries<6 && instance == null)
		{
			try {
				retries++;

				// Try file,
				if(filename.toString().contains("file://")) {
					bitmap = BitmapFactory.decodeFile(new File(URI.create(filename.toString())).getAbsolutePath(), options);
				} else {	

					String[] proj = { MediaStore.Images.Media.DATA };
					// Other URIs are resolved to a file path through the MediaStore DATA column.
					Cursor cursor = context.getContentResolver().query(filename, proj, null, null, null);
					if (cursor != null) {
						String fileName;
						try {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(proj[0]); 
							fileName = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}

						// First pass to find out how big its going to be
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(fileName, options);
						options.inJustDecodeBounds = false;

						// Get the size of the file, decode an appropriate scale
						int w = options.outWidth;
						int h = options.outHeight;
						if(width != -1) {
							// Ratio of pixel counts. E.g. a 2000x1500 source (3,000,000 px) for a
							// 200x150 target (30,000 px) gives 100, so inSampleSize is 100/4 = 25
							// on the first attempt and 29 on the second.
							int scale = (int)((w*h)/(width*height));
							// Try and "scale" and so on without having to do that intensive image process later 
							options.inSampleSize = scale/4 + (retries-1)*4;
						}

						// Finally decode the file
						bitmap = BitmapFactory.decodeFile(fileName, options);
					}
				}

				// Scale it
				if(width != -1) {
					// Draw the decoded image into a bitmap of the requested size
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					float origWidth = bitmap.getWidth();
					float origHeight = bitmap.getHeight();
					instance = Bitmap.createBitmap((int)(width), (int)(height ), config);

					Canvas c = new Canvas(instance);
					float scale = width/origWidth;
					float heightScale = height/origHeight;
					// Takes the larger ratio so the image covers the whole target. E.g. 400x200
					// into 100x100 gives 0.25 and 0.5, so 0.5 is used and the image draws at
					// 200x100 from the origin, and its right half falls outside.
					if(!(scale > heightScale))
						scale = heightScale;
					c.scale(scale, scale);
					c.drawBitmap(bitmap, 0, 0, paint);
					bitmap.recycle();

				} else {
					// No scaling requested
					instance = bitmap;
					// Unscaled loads return the decoded bitmap itself, with no copy into config.
					break;
				}
			} catch (Throwable e) {
				Log.e(WinterSun.class.getName(), e.getMessage(), e);
				// Any failure frees both bitmaps and raises inSampleSize by 4 so the next attempt
				// decodes smaller. On the MediaStore path the value is recomputed from the retry
				// count instead.
				if(bitmap != null)bitmap.recycle();
				if(instance!=null)instance.recycle();
				instance = null;
				options.inSampleSize+=4;
			}
		}
		return instance;
	}

	public static Bitmap loadResource(Resources res, int id, Bitmap.Config config){
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		// Copy into a bitmap of the requested config
		Bitmap hqRender = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas c = new Canvas(hqRender);
		c.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		return hqRender;
	}

	public static Bitmap loadResourceScaled(Resources res, int id, Bitmap.Config config, float width, float height){
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		float origWidth = bitmap.getWidth();
		float origHeight = bitmap.getHeight();

		Bitmap b = Bitmap.createBitmap((int)(width), (int)(height ), config);

		Canvas c = new Canvas(b);
		// Larger target side over larger source side
		float scale = (width>height ? width : height)/(origWidth>origHeight ? origWidth : origHeight);
		c.setDrawFilter(drawFilter);
		c.scale(scale, scale);
		// Offsets are in pre-scale units, which centres the image. E.g. a 200x100 source into a
		// 100x100 target gives scale 0.5, so x offset (200-200)/2 = 0 and y offset (200-100)/2 =
		// 50.
		c.drawBitmap(bitmap, (width/scale-bitmap.getWidth())/2, (height/scale-bitmap.getHeight())/2, paint);

		bitmap.recycle();

		return b;
	}

	/**
	 * Uses the same larger-side scale as loadResourceScaled but draws at the origin without
	 * centring; any error is logged and gives null.
	 */
	public static Bitmap loadFileScaled(Resources res, File file, Bitmap.Config config, float width, float height){

		try {

			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			float origWidth = bitmap.getWidth();
			float origHeight = bitmap.getHeight();

			Bitmap scaled = Bitmap.createBitmap((int)(width), (int)(height), config);

			Canvas c = new Canvas(scaled);
			// Larger target side over larger source side
			float scale = (width>height ? width : height)/(origWidth>origHeight ? origWidth : origHeight);
			c.scale(scale, scale);
			c.drawBitmap(bitmap, 0, 0, paint);

			bitmap.recycle();

			return scaled;


		} catch (Throwable t) {
			DebugLog.logError(t);
		}
		return null;
	}
}
