/*
 * Boxes ints. Magnitudes of 127 or more reuse the object held in a 4000-slot table at |x| mod
 * 4000, so 4200 and -200 share slot 200, and a mismatch overwrites that slot.
 */
package org.soltetec.wintersunrpg.utils;

public class IntegerCache {

	private final static int CACHE_SIZE = 4000;

	private final static Integer[] CACHE = new Integer[4001];

	public static Integer cachedInteger(int x) {
		if (x < 127 && x > -127) {
			return x;
		}
		int abs = Math.abs(x);
		int pos = abs % CACHE_SIZE;
		Integer cached = CACHE[pos];
		if (cached != null && cached.intValue() == x) {
			return cached;
		}
		return CACHE[pos] = x;
	}
}
