/*
 * Grid cell used by the A* search, where x and y identify it and parent, fScore and gScore hold
 * search state. equals and hashCode use only the coordinates, so a node at 3,4 matches any other
 * node at 3,4 whatever its scores. The hash comes from the string "3,4" and is cached after first
 * use, and compareTo orders nodes by fScore.
 */
package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

/**
 * Represents a pathfinding Node, defining the connections to other nodes.
 * 
 * 
 */
public final class PathNode implements Comparable {

	public PathNode parent;
	public double fScore;
	public double gScore = 0;
	public int x;
	public int y;

	int cachedHashCode = Integer.MIN_VALUE;

	public PathNode(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public final int compareTo(Object obj) {
		PathNode that = (PathNode) obj;
		return (Double.valueOf(this.fScore)).compareTo(Double.valueOf(that.fScore));
	}

	@Override
	public final boolean equals(Object obj) {
		PathNode that = (PathNode) obj;
		return that.x == this.x && that.y == this.y;
	}

	@Override
	public final int hashCode() {
		if (cachedHashCode == Integer.MIN_VALUE) {
			cachedHashCode = this.toString().hashCode();
		}

		return cachedHashCode;
	}

	@Override
	public final String toString() {
		return x + "," + y;
	}

}
