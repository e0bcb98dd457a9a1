/*
 * Plain data holder for a group identified by its code, carrying one Item, a mutable list of
 * member Items and text and integer attributes set through setters. Equality and hashing use only
 * code, so two groups with the same code are interchangeable as set elements or map keys whatever
 * their other fields hold. Two static helpers shift text character by character and undo that
 * shift.
 */
package app.group;

import app.item.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ItemGroup {

	// Shifts every character up by three
	public final static String encodeText(String text) {
		String ret = "";
		// Null text throws NullPointerException at text.length(); empty text gives back an empty
		// string.
		for (int i = 0; i < text.length(); i++) {
			// Adding 3 to a char yields an int, so the cast back to char wraps modulo 65536; 'a'
			// (97) becomes 'd' (100).
			ret = ret + (char) (text.charAt(i) + 3);
		}
		return ret;
	}

	// Shifts every character down by three
	public final static String decodeText(String text) {
		String ret = "";
		for (int i = 0; i < text.length(); i++) {
			// Subtraction wraps the same way, so decodeText(encodeText(s)) returns s for every
			// non-null s, even where encoding crossed the wrap.
			ret = ret + (char) (text.charAt(i) - 3);
		}
		return ret;
	}

	/**
	 * This is the Key and needs to be unique.
	 */
	private String code = null;
	private Item item;
	private String label = null;
	private String summary = null;
	private String note = null;
	private String caption = null;
	private int maxLevel;
	private int minLevel;
	private int priority;
	private int rank = 0;
	private int position = 0;
	private int weightLimit;
	private String tag;
	/**
	 * Starts as an empty ArrayList; setMembers replaces it with the caller's list itself, not a
	 * copy, and addMember and getMembers then act on that same list.
	 */
	private List<Item> members = new ArrayList<Item>();

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public void setMembers(List<Item> members) {
		this.members = members;
	}

	public void addMember(Item item) {
		this.members.add(item);
	}

	public String getSummary() {
		return this.summary;
	}

	public int getPriority() {
		return this.priority;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ItemGroup itemGroup = (ItemGroup) obj;
		// Only code is compared; a null code on this object throws NullPointerException, while a
		// null code on the other group just yields false.
		return this.code.equals(itemGroup.code);
	}

	public int getWeightLimit() {
		return this.weightLimit;
	}

	public String getCode() {
		return this.code;
	}

	public int getMinLevel() {
		return this.minLevel;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts a null code, and hashing code alone keeps this consistent with
		// equals.
		return Objects.hash(this.code);
	}

	public int getMaxLevel() {
		return this.maxLevel;
	}

	public String getTag() {
		return this.tag;
	}

	public int getPosition() {
		return this.position;
	}

	public int getRank() {
		return this.rank;
	}

	public String getLabel() {
		return this.label;
	}

	public String getCaption() {
		return this.caption;
	}

	public String getNote() {
		return this.note;
	}

	public Item getItem() {
		return this.item;
	}

	public List<Item> getMembers() {
		return this.members;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setWeightLimit(int weightLimit) {
		this.weightLimit = weightLimit;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
