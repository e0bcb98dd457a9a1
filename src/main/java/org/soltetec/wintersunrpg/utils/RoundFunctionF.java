/*
 * Round one mixing function: each result bit comes from y where x has a 1 bit and from z where x
 * has a 0.
 */
package org.soltetec.wintersunrpg.utils;

class RoundFunctionF extends Md5Hasher.RoundFunction {
	final Md5Hasher hasher;

	RoundFunctionF(final Md5Hasher md5Hasher) {
		md5Hasher.super();
		this.hasher = md5Hasher;
	}

	@Override
	int apply(int x, int y, int z) {
		return x & (y ^ z) ^ z;
	}
}
