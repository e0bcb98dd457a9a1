// Stands in for the com.majeur.cling tutorial-overlay library (not available here): one tutorial step and its builder.
package com.majeur.cling;

import android.content.Context;

/**
 * One step of a tutorial: a title, a text, the target area to mark and the backdrop colour.
 */
public class TutorialStep {

	final CharSequence title;
	final CharSequence text;
	final StepTarget target;
	final int color;

	TutorialStep(CharSequence title, CharSequence text, StepTarget target, int color) {
		this.title = title;
		this.text = text;
		this.target = target;
		this.color = color;
	}

	/**
	 * Builds a step: title(title), text(text), target(target), backdropColor(colour), then build().
	 */
	public static class Builder {

		private CharSequence title;
		private CharSequence text;
		private StepTarget target;
		private int color = 0xC0000000;

		public Builder(Context context) {
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder text(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder target(StepTarget target) {
			this.target = target;
			return this;
		}

		public Builder backdropColor(int color) {
			this.color = color;
			return this;
		}

		public TutorialStep build() {
			return new TutorialStep(title, text, target, color);
		}
	}
}
