/*
 * A mutable box around a single long, readable and writable directly or through its accessors.
 */
package org.soltetec.wintersunrpg.utils;

public class LongHolder {

	public long value;

	public LongHolder(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
