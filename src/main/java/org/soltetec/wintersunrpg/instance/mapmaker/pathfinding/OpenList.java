package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p/>
 * A list of nodes that is more able from an ArrayList to be searched quickly
 * for membership
 * 
 * 
 */
public class OpenList {
	/** The list of nodes in the list */
	private ArrayList<PathNode> nodes = new ArrayList<PathNode>(1000);
	/**
	 * Each node maps to itself. This gives fast membership tests by coordinates alongside the
	 * insertion-ordered list.
	 */
	private HashMap<PathNode, PathNode> nodeIndex = new HashMap<PathNode, PathNode>(1000);

	/**
	 * Add a node to the list
	 * 
	 * @param e
	 *            The node to be added
	 */
	public void add(PathNode e) {
		nodes.add(e);
		nodeIndex.put(e, e);
	}

	/**
	 * Empty the list
	 */
	public void clear() {
		nodes.clear();
		nodeIndex.clear();
	}

	/**
	 * Check if a node is in the list
	 * 
	 * @param e
	 *            The node to search for
	 * @return True if the node is in the list
	 */
	public boolean contains(PathNode e) {
		return nodeIndex.containsKey(e);
	}

	/**
	 * Get the last element from the list
	 * 
	 * @return The last element from the list
	 */
	public PathNode last() {
		// This is the most recently added node. The finder reads it from the closed list to find
		// where the search stopped.
		return nodes.get(nodes.size() - 1);
	}

	/**
	 * Get the cheapest node from the list and remove it. This is the fastest
	 * route to the target according to the current heuristic.
	 * 
	 * @return The cheapest node
	 */
	public PathNode pollCheapest() {

		// This is a linear scan. With a strict less-than, ties keep the earliest added node. On an
		// empty list, null is returned.
		ArrayList<PathNode> n = nodes;
		double fScore;
		PathNode smallest = null;
		double smallestScore = Double.MAX_VALUE;
		for (PathNode node : n) {
			fScore = node.fScore;
			if (fScore < smallestScore) {
				smallest = node;
				smallestScore = fScore;
			}
		}
		this.remove(smallest);
		return smallest;
	}

	/**
	 * Test if the list is empty
	 * 
	 * @return True if the list is empty
	 */
	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public PathNode removeAt(int i) {
		// This removes by index and drops the matching coordinate entry from the index.
		return nodeIndex.remove(nodes.remove(i));
	}

	/**
	 * Remove a node from the list. This checks parent to ensure that nodes are
	 * correctly identified.
	 */
	public void remove(PathNode node) {
		// search linearly
		for (int i = 0; i < nodes.size(); i++) {
			// The parent reference must also match. A node with the same coordinates but another
			// parent is left in place.
			if (nodes.get(i).equals(node) && nodes.get(i).parent == node.parent) {
				nodes.remove(i);
				nodeIndex.remove(node);
				break;
			}
		}
	}
}
