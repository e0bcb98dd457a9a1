/*
 * Describes one tile by group, name, layer and index, and loads its image from the casts/ folder
 * first and the tiles/ folder second. getCachedBitmap keeps loaded images in a static map shared
 * by all instances and keyed by name alone. loadBitmap loads afresh at a size the caller gives.
 * Equality ignores mirrored and the load time.
 */
package app.sprite;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;

/**
 * 
 * Represents a tile at 16x16
 *
 */
public class TileSprite {

	private long index;
	private long layer;
	private String name;
	private String group;
	private long loadedAt;
	private boolean mirrored = false;

	public TileSprite(boolean mirrored, String group, String name, long layer, long index) {
		this.layer = layer;
		this.group = group;
		this.name = name;
		// SystemClock.elapsedRealtime gives milliseconds since boot, counting deep sleep, taken
		// when the object is built.
		this.loadedAt = SystemClock.elapsedRealtime();
		this.index = index;
		this.mirrored = mirrored;
	}

	private static final ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

	/**
	 * Load the bitmap in the zoom scale and cache it
	 */
	public Bitmap getCachedBitmap() {

		// Because only the name is the key, the first successful load fixes the size; later calls
		// return that bitmap even after scale changes.
		Bitmap bitmap = bitmapCache.get(name);

		WinterSun.getInstance();
		float scale = WinterSun.scale;

		if (bitmap == null) {

			// Both size arguments are 16 times scale, so scale 2 asks for 32 and 32.
			TileBitmap b = TileLoader.loadBitmap("casts/" + name, true, 16 * scale, 16 * scale);
			if (b != null) {
				Bitmap bit = b.bitmap;
				bitmapCache.put(name, bit);
				return bit;
			}
			b = TileLoader.loadBitmap("tiles/" + name, true, 16 * scale, 16 * scale);
			if (b != null) {
				bitmap = b.bitmap;
				bitmapCache.put(name, bitmap);
			}
		}
		// Null when neither folder yields a bitmap; nothing is cached then, so the next call tries
		// both loads again.
		return bitmap;
	}

	public Bitmap loadBitmap(float scale) {

		// Skips the cache and passes scale unchanged as both sizes, without multiplying by 16.
		TileBitmap b = TileLoader.loadBitmap("casts/" + name, true, scale, scale);
		if (b != null) {
			return b.bitmap;
		}
		b = TileLoader.loadBitmap("tiles/" + name, true, scale, scale);
		if (b != null) {
			return b.bitmap;
		}
		return null;
	}

	public long getLayer() {
		return layer;
	}

	public String getName() {
		return name;
	}

	public long getLoadedAt() {
		return loadedAt;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TileSprite other = (TileSprite) obj;
		// Index, layer, name and group decide equality. hashCode folds the same four fields, each
		// long reduced to its high 32 bits XORed with its low 32.
		if (index != other.index)
			return false;
		if (layer != other.layer)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (group == null) {
			if (other.group != null)
				return false;
		} else if (!group.equals(other.group))
			return false;
		return true;
	}

	public String getGroup() {
		return group;
	}

	public boolean isMirrored() {
		return mirrored;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (index ^ (index >>> 32));
		result = prime * result + (int) (layer ^ (layer >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((group == null) ? 0 : group.hashCode());
		return result;
	}

}
