/*
 * Pairs a grid node with the path cost to reach it and a heuristic estimate. The total cost is
 * their sum, e.g. 20 + 5.0 = 25.0, and compareTo orders candidates by that total, lowest first.
 */
package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

/**
 * Represents a potential pathfinding target
 * 
 * 
 */
public class PathCandidate implements Comparable {

	public PathNode node;
	public double cost;
	private double heuristic;

	public PathCandidate(PathNode node, double cost, double heuristic) {
		this.node = node;
		this.cost = cost;
		this.heuristic = heuristic;
	}

	public double getTotalCost() {
		return cost + heuristic;
	}

	@Override
	public int compareTo(Object obj) {
		PathCandidate that = (PathCandidate) obj;
		return (Double.valueOf(this.getTotalCost())).compareTo(Double.valueOf(that.getTotalCost()));
	}

}
