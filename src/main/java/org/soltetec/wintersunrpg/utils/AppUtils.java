package org.soltetec.wintersunrpg.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.opengl.GLException;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.opengles.GL10;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Player;

public class AppUtils {
	/** Buffer for downloading files */
	private static final int DOWNLOAD_BUFFER_SIZE = 220240;

	public final static File baseDir = new File(Environment.getExternalStorageDirectory() + File.separator
			+ "WinterSun");

	public static final KeyMaterial deriveSaltedKey(String id, String key) throws IOException {
		try {

			SecureRandom random = new SecureRandom();
			byte bytes[] = new byte[1024];
			random.nextBytes(bytes);
			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), bytes, 65536 * 2,
					1024);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
			SecretKey hash = skf.generateSecret(spec);
			byte key2[] = hash.getEncoded();

			return new KeyMaterial(id, bytes, key2);
		} catch (Throwable t) {
			throw new IOException(t.getMessage(), t);		
	}
	}

    public static final void writeBytes(File f, byte[] data) throws IOException {
        FileOutputStream fout = new FileOutputStream(f);
        fout.write(data);
        fout.flush();
        fout.close();
    }
	
    public static final void writeString(File f, String s) throws IOException {
        FileOutputStream fout = new FileOutputStream(f);
        fout.write(s.getBytes());
        fout.flush();
        fout.close();   	
    }

    public static final void setMediaAttributes(MediaPlayer mp, int stream) {
		mp.setAudioAttributes(
				new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build()
		);
	}

	public static final Notification buildNotificationCompat(Context context, String title, String message,
			PendingIntent pi, int icon, int flags) {


		if (getSdkVersion() < 22) {
			// Older mobiles
			Notification myNotice = new Notification();
			myNotice.icon = icon;
			myNotice.flags |= Notification.FLAG_ONGOING_EVENT;
			try {
				Method m = myNotice.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class);
				m.invoke(myNotice, context, title, message, pi);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				DebugLog.logError(e);
			}
			return myNotice;
		} else {
			return buildNotificationModern(context, title, message, pi, icon, flags);
		}
	}

	@TargetApi(16)
	public static final Notification buildNotificationModern(Context context, String title, String message,
			PendingIntent pi, int icon, int flags) {
		Notification notification = new Notification.Builder(context).setContentIntent(pi) //
				.setSmallIcon(icon) //
				.setContentTitle(title) //
				.setContentText(message).build();
		notification.flags = notification.flags | flags;

		return notification;
	}

	/**
	 * Copy a stream through a buffer
	 * 
	 * @param in
	 *            input stream
	 * @param out
	 *            output stream
	 * @return true
	 * @throws IOException
	 */
	public static boolean copyStream(InputStream in, OutputStream out) throws IOException {
		byte buffer[] = new byte[20240];
		int n;
		do {
			n = in.read(buffer);
			if (n != -1) {
				out.write(buffer, 0, n);
			}
		} while (n != -1);
		return true;
	}

	public static final String toHex(int i) {
		return Integer.toHexString(i);
	}

	public static final String toHexLong(long i) {
		return Long.toHexString(i);
	}

	public static final String joinArgs(Object... object) {
		String s = "";
		if (object != null) {
			for (Object object2 : object) {
				s = s + "," + object2;
			}
		}
		return s;
	}

	public static final void extractMapLayers() {
		for (int c = 0; c < 4; c++) {
			try {
				File f = new File(Environment.getExternalStorageDirectory() + File.separator + "WinterSun"
						+ File.separator + "layer" + c + ".dat");
				f.delete();
				f.getParentFile().mkdirs();
				try (InputStream in = WinterSun.getInstance().getAssets().open("map0" + File.separator + "layer" + c + ".dat");
						OutputStream out = new FileOutputStream(f)) {
					copyStream(in, out);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public static void unzip(File zipFile, File location, boolean showProgress) throws FileNotFoundException,
			ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
		if (!location.exists()) {
			location.mkdirs();
		}

		int counter = 0;
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();

			String zipEntryName = entry.getName();
			if (zipEntryName.endsWith(".png")) {
				zipEntryName = zipEntryName.substring(0, zipEntryName.length() - 4) + ".dat";
			}
			File destFile = new File(zipEntryName);

			File destinationFile = new File(location, destFile.getPath());

			// Gen dirs if necessary
			if (entry.isDirectory()) {
				if (!isWithinDirectory(location, destinationFile)) {
					zf.close();
					throw new ZipException("Entry outside target directory: " + entry.getName());
				}
				if (!destinationFile.exists()) {
					destinationFile.mkdirs();
				}
			} else {

				if (destinationFile.toString().contains("\\")){
					destinationFile = new File(destinationFile.getAbsolutePath().replace("\\", "/"));
				}
				if (!isWithinDirectory(location, destinationFile)) {
					zf.close();
					throw new ZipException("Entry outside target directory: " + entry.getName());
				}
				if ( !destinationFile.getParentFile().exists() ) {
					if (!destinationFile.getParentFile().mkdirs() ) {
						System.out.println ("Failed to mkdir");
					}

				}


				if (showProgress) {
					if ((counter % 20) == 1) {
						WinterSun.getInstance().setStatus("Unpacking " + entry.getName());
					}
				}
				try (FileOutputStream fout = new FileOutputStream(destinationFile);
						BufferedOutputStream out = new BufferedOutputStream(fout, 1800);
						BufferedInputStream is = new BufferedInputStream(zf.getInputStream(entry), 1800)) {
					copyStream(is, out);
					out.flush();
				}
				counter++;
			}
		}
		} finally {
			zf.close();
		}

	}

	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	public static final String[] wrapText(String text, int length) {
		if (text == null) {
			return new String[0];
		}
		if (length <= 0) {
			return new String[] {
				text
			};
		}
		if (text.length() <= length) {
			return new String[] {
				text
			};
		}
		char[] chars = text.toCharArray();
		Vector<String> lines = new Vector<String>();
		StringBuffer linebuff = new StringBuffer();
		StringBuffer tokenbuff = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			tokenbuff.append(chars[i]);
			if (chars[i] == ' ') {
				// Only accept up to a fixed maximum of chars per line
				if (linebuff.length() + tokenbuff.length() > length) {

					// Store the line
					lines.add(linebuff.toString());

					// And clear it out to start on the next line
					linebuff.delete(0, linebuff.length());
				}

				// Append the word and reset the word buffer

				linebuff.append(tokenbuff);
				tokenbuff.delete(0, tokenbuff.length());
			}
		}

		if (tokenbuff.length() > 0) {
			if (linebuff.length() + tokenbuff.length() > length) {
				lines.add(linebuff.toString());
				linebuff.delete(0, linebuff.length());
			}
			// Append the last word
			linebuff.append(tokenbuff);
		}

		// There is still some text in the line buffer
		if (linebuff.length() > 0) {
			lines.add(linebuff.toString());
		}

		String[] lines2 = new String[lines.size()];
		int c = 0;
		for (Enumeration<String> e = lines.elements(); e.hasMoreElements();) {
			lines2[c++] = e.nextElement();
		}
		return lines2;
	}

	/**
	 * Stringifies a String array in the format 0:Hello 1:World
	 * 
	 * @param a
	 *            the array
	 * @return the stringified format
	 */
	final static public String formatIndexedArray(String a[]) {
		if (a == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (String s : a) {
			sb.append(Integer.toString(index));
			sb.append(':');
			sb.append(s);
			sb.append(' ');
			index++;
		}
		return sb.toString();
	}

	/**
	 * Blur a bitmap
	 * 
	 * @param context
	 *            activity (can be render on UI thread)
	 * @param image
	 *            to blur
	 * @return blurred bitmap
	 */
	@SuppressLint("NewApi")
	public static Bitmap blurBitmap(Context context, Bitmap image) {

		// Work smaller than full size. We want it pretty fast
		// more than okay quality
		float bitmapScale = 0.3f;

		// Only gets a round number :-)
		int scaledWidth = Math.round(image.getWidth() * bitmapScale);
		int scaledHeight = Math.round(image.getHeight() * bitmapScale);
		image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);

		Bitmap outputBitmap = Bitmap.createBitmap(image);
		RenderScript rs = RenderScript.create(context);

		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, image);
		Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
		theIntrinsic.setRadius(8.5f);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(outputBitmap);
		tmpIn.destroy();
		tmpOut.destroy();
		theIntrinsic.destroy();
		rs.destroy();

		// Darken it
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setAlpha(70);

		Canvas clr = new Canvas(outputBitmap);
		// Filled rectangle
		clr.drawRect(new Rect(0, 0, scaledWidth, scaledHeight), p);

		return outputBitmap;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			hexString.append(String.format("%02X", bytes[i]));
		}
		return hexString.toString();
	}

	/**
	 * Replace a color in a bitmap
	 * 
	 * @param original
	 *            to modify. Returns a new copy :-)
	 * @param from
	 *            color to replace
	 * @param to
	 *            replace color
	 * @return new bitmap with replaced color
	 */
	final private static Bitmap recolorBitmap(Bitmap original, int from, int to, boolean skipBodyHair) {


		int width = original.getWidth();
		int height = original.getHeight();
		int[] pixels = new int[width * height];
		float[] hsvOriginal = new float[3];
		float[] hsvOriginalPixel = new float[3];
		float[] hsvFinal = new float[3];

		original.getPixels(pixels, 0, width, 0, 0, width, height);

		Bitmap resultBitmap = Bitmap.createBitmap(width, height, original.getConfig());

		int off = 0;

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = pixels[off + x];

				// In hue space, there is a central difference between the two, this is a simple Manhatten distance
				Color.colorToHSV(from, hsvOriginal);
				Color.colorToHSV(pixel, hsvOriginalPixel);

				float deltaHue = Math.abs(hsvOriginal[0] - hsvOriginalPixel[0]);
				float deltaSat = Math.abs(hsvOriginal[1] - hsvOriginalPixel[1])*255;
				float deltaVal = Math.abs(hsvOriginal[2] - hsvOriginalPixel[2])*255;
				float totalDelta = deltaHue + deltaSat + deltaVal;

				// Only swap if its pretty close to the color we're looking for
				// (alpha works well for this fine tuning
				// unless the alpha is 255, in which case it's not a separable color
				if (totalDelta < Color.alpha(from) && (Color.alpha(pixel) != 213)
						&& (Color.red(pixel) != 32) && (Color.green(pixel) != 32) && (Color.blue(pixel) != 32)
						&& (Color.red(pixel) < 255 || Color.green(pixel) < 255 || Color.blue(pixel) < 255)
						) {
					// The pixel is close enough to the cuorpalette colour to swap the hue out for the replacement
					Color.colorToHSV(to, hsvFinal);

					hsvOriginalPixel[0] = hsvFinal[0];
					// Saturation
					hsvOriginalPixel[1] = hsvFinal[1] + (hsvOriginalPixel[1] - hsvOriginal[1]);
					// Value
					hsvOriginalPixel[2] = hsvFinal[2] + (hsvOriginalPixel[2] - hsvOriginal[2]);

					// Adjust the saturation so we don't overflow the value (which cascades down to multiple channels)
					if (hsvOriginalPixel[2] > 1) {
						hsvOriginalPixel[1] -= (hsvOriginalPixel[2] - 1);
					}

					// Hard cap the value and saturation at 0 to 1
					hsvOriginalPixel[1] = Math.max(0, Math.min(1, hsvOriginalPixel[1]));
					hsvOriginalPixel[2] = Math.max(0, Math.min(1, hsvOriginalPixel[2]));

					pixel = Color.HSVToColor(213, hsvOriginalPixel);
					pixels[off + x] = pixel;
				}

				if (skipBodyHair) {
					if (Color.alpha(pixels[off+x]) == 213) {
						pixels[off + x] = Color.argb(255, Color.red(pixel), Color.green(pixel), Color.blue(pixel));

					}
				}
			}
			off += width;
		}

		resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return resultBitmap;
	}

	/**
	 * Grab GL pixels
	 * 
	 * @param x
	 *            x position to grab from
	 * @param y
	 *            y position to grab from
	 * @param w
	 *            width
	 * @param h
	 *            height
	 * @return new bitmap with pixels
	 */
	public static Bitmap captureGlPixels(int x, int y, int w, int h, GL10 gl) throws OutOfMemoryError {
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		try {
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

			for (int i = 0, k = 0; i < h; i++, k++) {
				for (int j = 0; j < w; j++) {
					int pix = b[(i * w) + j];
					int pb = (pix >> 16) & 0xff;
					int pr = (pix << 16) & 0x00ff0000;
					int pix1 = (pix & 0xff00ff00) | pr | pb;
					bt[((h - k - 1) * w) + j] = pix1;
				}
			}
		} catch (GLException e) {
			return null;
		}
		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	final public static Bitmap applyColorTint(Bitmap bm, String colorTint, Player player) {
		Log.e(">>", "Player:" + player.getName());

		if (colorTint != null && colorTint.length() != 0 && !colorTint.toLowerCase().equals("null")) {
			StringTokenizer t = new StringTokenizer(colorTint, ",", false);

			long r = (int) Long.parseLong(t.nextToken(), 16);
			long g = (int) Long.parseLong(t.nextToken(), 16);
			long b = (int) Long.parseLong(t.nextToken(), 16);

			// Bitmap is not immutable, so return the operated one
			bm = recolorBitmap(bm, player.paletteRed, (int)r, false);
			bm = recolorBitmap(bm, player.paletteGreen, (int)g, false);
			bm = recolorBitmap(bm, player.paletteBlue, (int)b, true);

		}
		return bm;
	}

	/**
	 * Decyrpt a text message or even binary message encoded with AES
	 * 
	 * @param keyStr
	 *            the shared key
	 * @param iv
	 *            the AES16 initialization vector
	 * @param cypherText
	 *            the hex encoded text to decrypt
	 * @return the decrypted text
	 */
	public static String decryptAes(String keyStr, byte[] iv, String cypherText) {
		String clearText = null;
		try {
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			SecretKeySpec keyspec = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

			byte[] decrypted = cipher.doFinal(hexToBytes(cypherText));

			clearText = new String(decrypted);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return clearText;
	}

	public static final void deleteFile(String string) {
		File f = getBaseFile(string);
		f.delete();
	}

	public static final float distance(double x1, double y1, double x2, double y2) {
		return (float) Math.abs(PointF.length((float)Math.abs(x1-x2), (float)Math.abs(y1-y2)));
	}

	/**
	 * Read a length prefixed file from the stream, store it with its MD5 and unpack it
	 * 
	 * @param in
	 * @throws IOException
	 */
	public static final void downloadFile(DataInputStream in, String filename, boolean unpack, String md5)
			throws IOException {
		// Remove the existing file

		deleteFile(filename);

		long length = in.readLong();

		File dest = getBaseFile(filename);

		File f = dest.getParentFile();

		f.mkdirs();

		if (unpack) {

			WinterSun.getInstance().setStatus("Downloading " + filename);
		}

		File dest2 = getBaseFile(filename);

		dest2.delete();
		FileOutputStream fout = new FileOutputStream(dest2);
		BufferedOutputStream fouts = new BufferedOutputStream(fout);
		try {
			byte bytes[] = new byte[DOWNLOAD_BUFFER_SIZE];
			int c;
			int t = 0;
			do {
				c = in.read(bytes, 0, (int) Math.min(bytes.length, length - t));
				if (c != -1) {
					fouts.write(bytes, 0, c);
					t += c;
				}
				WinterSun.getInstance().setStatus("Downloading " + filename + " (" + (t / 1024) + "K)");
			} while (c != -1 && t < length);

			fouts.flush();
		} finally {
			fouts.close();
			fout.close();
		}

		FileOutputStream fout2 = new FileOutputStream(getBaseFile(filename + ".md5"));
		BufferedOutputStream fout3 = new BufferedOutputStream(fout2);
		fout3.write((md5 + "\n").getBytes());
		fout3.flush();
		fout3.close();
		fout2.close();

		WinterSun.getInstance().setStatus("Unpacking " + filename);
		AppUtils.unzip(getBaseFile(filename), baseDir, unpack);

	}

	public static String encryptAes(String keyStr, byte[] iv, String clearText) {

		String encryptedText = null;

		try {

			IvParameterSpec ivspec = new IvParameterSpec(iv);

			SecretKeySpec keyspec = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

			byte[] encrypted = cipher.doFinal(clearText.getBytes());

			encryptedText = bytesToHex(encrypted);

		} catch (Exception e) {
			e.printStackTrace();

		}

		return encryptedText;
	}

	public static final String getAppVersion(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (Throwable t) {
			DebugLog.logError(t);
			return "";
		}

	}

	public static final String readAssetText(Context ctx, String filename) {
		StringBuffer sb = new StringBuffer(1000);
		try (DataInputStream in = new DataInputStream(ctx.getAssets().open(filename))) {
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException ioe) {
			android.util.Log.e("networkmapper", ioe.getMessage(), ioe);
		}

		return sb.toString();
	}

	/**
	 * Turns the third component of a hex color tag <b>0,0,0</b> into a bright Android color. If the tag is
	 * empty, hash the fallback string
	 * 
	 * @param hex
	 *            3 hex components separated by commas
	 * @param fallback
	 *            to use if the hex tag is empty
	 * @return an android color
	 */
	public static final int colorFromHex(String hex, String fallback) {
		int c = 0;
		if (hex != null && hex.length() != 0 && !hex.toLowerCase().equals("null")) {
			StringTokenizer t = new StringTokenizer(hex, ",", false);
			// Only the third component is used for the color
			Long.parseLong(t.nextToken(), 16);
			Long.parseLong(t.nextToken(), 16);
			int b = (int) Long.parseLong(t.nextToken(), 16);

			float[] hsv = new float[3];
			Color.colorToHSV(b, hsv);
			// max the brightness out, we want full colour, always
			hsv[2] = 1;
			// Max 0.7 sat for blues
			if (hsv[1] > 0.7 && hsv[0] > 220 && hsv[0] < 260) {
				hsv[1] = 0.7f;
			}

			c = Color.HSVToColor(hsv);
		} else {
			c = colorFromString(fallback);
		}
		return c;
	}

	/**
	 * Get the players color, or generate one based on their name
	 * 
	 * @param player
	 *            to get the color of
	 * @param n
	 *            only if we don't have a color
	 * @return android palette color
	 */
	public static final int getPlayerColor(Player player, String n) {
		int c = 0;
		if (player == null || player.getColorTint() == null || player.getColorTint().length() == 0 || player.getColorTint().toLowerCase().equals("null")) {
			c = colorFromString(n);
		} else {
			c = colorFromHex(player.getColorTint(), player.getName());
		}

		return c;
	}

	/**
	 * Generates a color from a string. The value is clamped so the colour stays reasonably bright. If the hashed
	 * hue falls in the blue/purple range, we shift the hue component down.
	 * 
	 * @param name
	 * @return the color
	 */
	public static final int colorFromString(String name) {
		int hashColor = name.hashCode() % 16777215;
		float hsv[] = new float[3];
		Color.colorToHSV(hashColor, hsv);
		float value = hsv[2];
		if (value < 100 / 255f) {
			// hash colour is ugly - too dark
			hsv[2] = 100 / 255f;
			hashColor = Color.HSVToColor(hsv);
		} else if (value > 219 / 255f) {
			// light colour, not so handsome
			hsv[2] = 219 / 255f;
			hashColor = Color.HSVToColor(hsv);
		}
		float hueValue = hsv[0];
		if (hueValue > 180 && hueValue < 270 && hsv[1] > 0.5 && hsv[2] > 0.5) {
			// Hashed into the blue/purple range, shift the hue down
			hueValue -= 100;
			hsv[0] = hueValue;
			hashColor = Color.HSVToColor(hsv);
		}
		hashColor |= 0xFF000000;
		return hashColor;
	}

	/**
	 * Instantiate a player class from calss name and name
	 * 
	 * @param playerClass
	 *            to create
	 * @param playerName
	 *            to use
	 * @return the instantiated player
	 * @throws ReflectiveOperationException
	 */
	public static final Player createPlayer(String playerClass, String playerName) throws ReflectiveOperationException {
		Class<?> pc = Class.forName("org.soltetec.wintersunrpg.characters.players." + playerClass);
		Constructor<?> constructor = pc.getConstructor(String.class);
		return (Player) constructor.newInstance(playerName);
	}

	/**
	 * Returns the class name without its package
	 */
	final public static String getSimpleName(Class clazz) {
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1, name.length());
	}

	final public static String formatCount(int us) {
		String n = null;
		if (us < 10000) {
			n = Integer.toString(us);
		} else {
			if (us < 10000000) {
				n = (us / 1000) + "K";
			} else {
				n = (us / 1000000) + "M";
			}
		}

		return n;
	}

	@TargetApi(24)
	public final static boolean isMultiWindowActive(Activity activity) {
		return false;
	}

	public static int getSdkVersion() {
		int apiVersion = 3;
		Class clazz = null;
		try {
			clazz = Class.forName("android.os.Build$VERSION");
			Field field = clazz.getField("SDK_INT");
			apiVersion = field.getInt(android.os.Build.VERSION.class);
		} catch (Throwable t) {
			// Really old SDK.
		}
		return apiVersion;
	}

	public static final String fetchUrl(String urlString) {
		// Create a URL for the desired page
		String body = null;
		try {
			URL url = new URL(urlString);

			// Read all the text returned by the server
			URLConnection urlcon = url.openConnection();
			urlcon.connect();
			InputStream in = new BufferedInputStream(urlcon.getInputStream(), 20000);
			int bodyLength = urlcon.getContentLength();
			StringBuffer line2 = new StringBuffer();
			int c;
			if (bodyLength <= 0) {
				while ((c = in.read()) != -1) {
					line2.append((char) c);
				}
			} else {
				while (line2.length() < bodyLength && (c = in.read()) != -1) {
					line2.append((char) c);
				}
			}
			try {
				in.close();
			} catch (IOException ignore) {
			}

			body = line2.toString();
		} catch (IOException e) {
			Log.e(WinterSun.class.getName(), e.getMessage(), e);
		}

		return body;
	}

	public static final File getBaseFile(String string) {
		return new File(baseDir, string);
	}

	public static byte[] hexToBytes(String hexString) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
		}
		return data;
	}

	public static final String computeFileMd5(String file) {

		try {

			// path to the file
			File dataFile = new File(baseDir, file);

			FileInputStream fis = new FileInputStream(dataFile);
			FileChannel ch = fis.getChannel();
			MappedByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buf);
			byte[] digest = md.digest();

			ch.close();
			fis.close();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hexString.append(String.format("%02x", 0xFF & digest[i]));
			}

			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	public static final String findMapSuffix(String id) {
		String s = "default";

		try {
			String ff []= WinterSun.getInstance().getAssets().list("maps"+ File.separator);
			for (String f: ff) {
				if (f.startsWith(id+".properties")) {
					s = f.substring(f.lastIndexOf(".")+1);
				}
			}
			// Prefer the most recently modified properties file in the cache
			File ff2[] = new File(WinterSun.getInstance().getCacheDir().getAbsolutePath()+File.separator).listFiles();
			if (ff2 != null) {
				long timestamp = Long.MIN_VALUE;
				for (File f: ff2) {
					String name = f.getName();
					if (name.startsWith(id+".properties.")) {
						try {
							long checkTime = f.lastModified();
							if (checkTime != 0 && checkTime > timestamp) {
								s = name.substring(name.lastIndexOf(".")+1);
								timestamp = checkTime;

							}
						} catch (Throwable t) {
							DebugLog.logError(t);
						}
					}
				}
			}
		} catch (Throwable t) {
			DebugLog.logError(t);
		}

		return s;
	}
}
