/*
 * Round two mixing function: each result bit comes from x where z has a 1 bit and from y
 * elsewhere.
 */
package org.soltetec.wintersunrpg.utils;

class RoundFunctionG extends Md5Hasher.RoundFunction {
	final Md5Hasher hasher;

	RoundFunctionG(final Md5Hasher md5Hasher) {
		md5Hasher.super();
		this.hasher = md5Hasher;
	}

	@Override
	int apply(int x, int y, int z) {
		return (x ^ y) & z ^ y;
	}
}
