/*
 * Turns a string into a Double, where a trailing letter from a to i adds a tenth-step offset to
 * the number before it. The special inputs ".", "-" and "" are answered before the cache; other
 * results are kept in a shared map bounded near 1000 entries.
 */
package org.soltetec.wintersunrpg.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Parse a string into a double value, handling the suffixes a-i.
 */
public final class SuffixNumberParser {

	/**
	 * The letter i maps to 0.1, and a through h map to 0.2 through 0.9.
	 */
	private static final double suffixOffset1 = 0.1d;
	private static final double suffixOffset2 = 0.2d;
	private static final double suffixOffset3 = 0.3d;
	private static final double suffixOffset4 = 0.4d;
	private static final double suffixOffset5 = 0.5d;
	private static final double suffixOffset6 = 0.6d;
	private static final double suffixOffset7 = 0.7d;
	private static final double suffixOffset8 = 0.8d;
	private static final double suffixOffset9 = 0.9d;

	private static final Double ZERO = 0.0;
	private static final Double NEGATIVE_ONE = -1.0;
	private static final Double DOT_VALUE = 0.1;


	/**
	 * Reuse parsing of values.
	 */
	private static final ConcurrentHashMap<String, Double> parseCache = new ConcurrentHashMap<String, Double>();

	/**
	 * Parse a string into a double value, handling the suffixes a-i.
	 */
	public static final Double parse(String valueToParse) {
		return parseWithDefault(valueToParse, ZERO);
	}

	public static final Double parseWithDefault(String valueToParse, Double defaultValue) {
		// A null argument throws NullPointerException here; "." gives 0.1 and "-" gives -1.0.
		if (valueToParse.equals(".")) {
			return DOT_VALUE;
		} else if (valueToParse.equals("-")) {
			return NEGATIVE_ONE;
		} else if (valueToParse.length() == 0) {
			// The default is returned only for the empty string.
			return defaultValue;
		}
		Double parsedValue = parseCache.get(valueToParse);
		if (parsedValue != null) {
			return parsedValue;
		}
		// A string ends with one character, so at most one of these tests matches.
		double suffixOffset = valueToParse.endsWith("i") ? suffixOffset1 : 0;
		suffixOffset = valueToParse.endsWith("a") ? suffixOffset2 : suffixOffset;
		suffixOffset = valueToParse.endsWith("b") ? suffixOffset3 : suffixOffset;
		suffixOffset = valueToParse.endsWith("c") ? suffixOffset4 : suffixOffset;
		suffixOffset = valueToParse.endsWith("d") ? suffixOffset5 : suffixOffset;
		suffixOffset = valueToParse.endsWith("e") ? suffixOffset6 : suffixOffset;
		suffixOffset = valueToParse.endsWith("f") ? suffixOffset7 : suffixOffset;
		suffixOffset = valueToParse.endsWith("g") ? suffixOffset8 : suffixOffset;
		suffixOffset = valueToParse.endsWith("h") ? suffixOffset9 : suffixOffset;
		if (suffixOffset == 0) {
			// Unparsable text throws NumberFormatException and nothing is cached.
			parsedValue = Double.parseDouble(valueToParse);
		} else {
			// The letter is stripped and its offset added, e.g. "3b" gives 3 + 0.3 = 3.3 and "-2i"
			// gives -2 + 0.1 = -1.9.
			parsedValue = Double.parseDouble(valueToParse.substring(0, valueToParse.length() - 1)) + suffixOffset;
		}

		// Evict an entry once the cache is full.
		if (parseCache.size() > 1000) {
			// Eviction starts once the size exceeds 1000 and removes whichever key the key-set
			// iterator yields first, which is not necessarily the oldest.
			parseCache.remove(parseCache.keySet().iterator().next());
		}
		parseCache.put(valueToParse, parsedValue);
		return parsedValue;
	}


}
