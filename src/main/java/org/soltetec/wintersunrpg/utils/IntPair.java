/*
 * Holds two public mutable ints, a and b, set together by the constructor.
 */
package org.soltetec.wintersunrpg.utils;

public class IntPair {
	public int a;
	public int b;

	public IntPair(int a, int b) {
		this.a = a;
		this.b = b;
	}
}
