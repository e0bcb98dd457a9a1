/*
 * Plain data holder with public fields for a group and its members, no behaviour.
 */
package app.group2;

public class Group {
	public int limit;
	public int size;
	public int count;
	public int offset;
	public boolean enabled;
	public Member[] members;
}
