/*
 * Plain data holder with public fields for a member and its Group.
 */
package app.group2;

public class Member {
	public int index;
	public int weight;
	public Group owner;
	public int length;
}
