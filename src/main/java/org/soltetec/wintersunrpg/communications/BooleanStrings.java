/*
 * Maps flags to and from text: parseFlag accepts exactly "1", "true" or "on"; formatFlag writes
 * "1" or "0".
 */
package org.soltetec.wintersunrpg.communications;

public final class BooleanStrings {

	public static final boolean parseFlag(String flag) {
		return flag.equals("1") || flag.equals("true") || flag.equals("on");
	}

	public static final String formatFlag(Boolean flag) {
		if (flag) {
			return "1";
		} else {
			return "0";
		}
	}
}
