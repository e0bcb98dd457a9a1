// Stands in for the com.majeur.cling tutorial-overlay library (not available here): one tutorial step and its builder.
package com.majeur.cling;

import android.content.Context;

/**
 * One step of a tutorial: a title, a text, the target area to mark and the backdrop colour.
 */
public class c_2 {

	final CharSequence title;
	final CharSequence text;
	final i_2 target;
	final int color;

	c_2(CharSequence title, CharSequence text, i_2 target, int color) {
		this.title = title;
		this.text = text;
		this.target = target;
		this.color = color;
	}

	/**
	 * Builds a step: i(title), d(text), g(target), b(colour), then a().
	 */
	public static class b_2 {

		private CharSequence title;
		private CharSequence text;
		private i_2 target;
		private int color = 0xC0000000;

		public b_2(Context context) {
		}

		public b_2 i(CharSequence title) {
			this.title = title;
			return this;
		}

		public b_2 d(CharSequence text) {
			this.text = text;
			return this;
		}

		public b_2 g(i_2 target) {
			this.target = target;
			return this;
		}

		public b_2 b(int color) {
			this.color = color;
			return this;
		}

		public c_2 a() {
			return new c_2(title, text, target, color);
		}
	}
}
