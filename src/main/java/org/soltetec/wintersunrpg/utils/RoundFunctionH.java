/*
 * Round three mixing function: each result bit is the parity of the three input bits.
 */
package org.soltetec.wintersunrpg.utils;

class RoundFunctionH extends Md5Hasher.RoundFunction {
	final Md5Hasher hasher;

	RoundFunctionH(final Md5Hasher md5Hasher) {
		md5Hasher.super();
		this.hasher = md5Hasher;
	}

	@Override
	int apply(int x, int y, int z) {
		return x ^ y ^ z;
	}
}
