/*
 * Round four mixing function: y XORed with the bits of x ORed with the complement of z.
 */
package org.soltetec.wintersunrpg.utils;

class RoundFunctionI extends Md5Hasher.RoundFunction {
	final Md5Hasher hasher;

	RoundFunctionI(final Md5Hasher md5Hasher) {
		md5Hasher.super();
		this.hasher = md5Hasher;
	}

	@Override
	int apply(int x, int y, int z) {
		return (x | ~z) ^ y;
	}
}
