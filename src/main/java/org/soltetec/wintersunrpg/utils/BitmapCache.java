package org.soltetec.wintersunrpg.utils;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/** A cache of bitmaps.
 */
public class BitmapCache {

    private final static ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
    private final static LinkedList<String> recentKeys = new LinkedList<String>();
    
    
    public final static Bitmap getBitmap( final String key ) {
        // The map and list are updated together under this lock, because LinkedList is not
        // thread-safe.
        synchronized( recentKeys ) {
            // Moving the key to the head keeps the least recently used key at the tail, which is
            // where putBitmap evicts from. A miss leaves the list alone, so it only holds cached
            // keys.
            final Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                recentKeys.remove(key);
                recentKeys.addFirst( key );
            }
            return bitmap;
        }
    }
    
    public final static void putBitmap( final String key, final Bitmap bitmap ) {
        synchronized( recentKeys ) {
            // Eviction runs before the insert, and only once more than 30 entries are held.
            if ( cache.size() > 30 ) {
                final String aKey = recentKeys.removeLast();
                cache.remove(aKey);
            }
            cache.put(key, bitmap);
            recentKeys.remove(key);
            recentKeys.addFirst( key );
        }
    }
}
