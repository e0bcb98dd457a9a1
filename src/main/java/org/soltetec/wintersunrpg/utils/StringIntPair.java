package org.soltetec.wintersunrpg.utils;

/*
 * A tidy place to put a string paired with an int
 */

public class StringIntPair {

	public String name;

	public int count;

	/**
	 * Fields stay public and mutable; i is stored as count.
	 */
	public StringIntPair(String name, int i) {
		super();
		this.name = name;
		this.count = i;
	}

}
