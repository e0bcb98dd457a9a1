/*
 * Mutable time span whose start and end are given at construction and can be changed later. Label,
 * title, weight, height and the active and locked flags are set only through setters.
 */
package app.schedule;

public class TimeWindow {
	private long start;
	private String label;
	private long end;
	private String title;
	private double weight;
	private double height;
	private boolean active;
	private boolean locked;

	/**
	 * Nothing checks that start is at most end; the other fields stay null, 0.0 or false until
	 * set.
	 */
	public TimeWindow(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getEnd() {
		return this.end;
	}

	public String getLabel() {
		return this.label;
	}

	public long getStart() {
		return this.start;
	}

	public String getTitle() {
		return this.title;
	}

	public double getWeight() {
		return this.weight;
	}

	public double getHeight() {
		return this.height;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
