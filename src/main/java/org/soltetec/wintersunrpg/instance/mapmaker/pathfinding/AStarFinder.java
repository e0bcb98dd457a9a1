package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.soltetec.wintersunrpg.utils.AppUtils;

/**
 * A path finder implementation that uses the AStar heuristic based algorithm to determine a path.
 *
 */
public class AStarFinder {

	/**
	 * The lock is shared by every finder, so only one search runs at a time.
	 */
	public static final Object LOCK = new Object();
	/**
	 * Every step costs 10. Movement is only left, right, up and down.
	 */
	private static final int STRAIGHT_COST = 10;
	private PathNode goal;
	private PathNode[][] nodes;
	OpenList openList = new OpenList();
	OpenList closedList = new OpenList();
	private int[][] grid;
	private PathNode start;
	private PathNode target;
	private int limit = -1;
	public boolean cancelled = false;
	private TileMap map;
	private static final int UNIT = 1;
	private final HashMap<String, int[][]> gridCache = new HashMap<String, int[][]>();
	private final HashMap<String, PathNode[][]> nodeCache = new HashMap<String, PathNode[][]>();

	/**
	 * Create a path finder
	 *
	 * @param start  The PathNode of where to start the path from
	 * @param target The PathNode of where to find the path to
	 */
	public AStarFinder(PathNode start, PathNode target, TileMap map) {
		super();
		this.start = start;
		this.target = target;
		this.map = map;
	}

	/**
	 * The first index is y and the second is x, matching grid[y][x]. The same cell always yields
	 * the same node object.
	 */
	private PathNode[][] createNodeGrid(int width, int height) {
		PathNode[][] nodes = new PathNode[width][height];
		for (int x = 0; x < height; x++) {
			for (int y = 0; y < width; y++) {
				nodes[y][x] = new PathNode(x, y);
			}
		}
		return nodes;
	}

	/**
	 * Once cancelled, this returns 0, so the remaining candidates are ranked by path cost alone.
	 */
	public double heuristic(PathNode node) {
		if (cancelled) {
			return 0;
		}
		PathNode n1 = node;
		PathNode n2 = AStarFinder.this.goal;
		return AppUtils.distance(n1.x, n1.y, n2.x, n2.y);
	}

	public void printPath() {

		ArrayList<PathNode> path = buildPath();
		for (PathNode node : path) {
			System.out.print("(" + node.x + "," + node.y + "," + node.fScore + ")" + "   ");
		}
	}

	/**
	 * Searches from node a until node b has been closed or the open list runs out.
	 */
        public void search(PathNode a, PathNode b) {

            // Both lists are cleared so one finder can search more than once.
            openList.clear();
            closedList.clear();
            openList.add(a);
            PathNode current;
            this.goal = b;
            while (!openList.isEmpty()) {
                current = openList.pollCheapest();
                closedList.add(current);
                // The search stops as soon as b is closed. If b is unreachable, it runs until the
                // open list empties, and the last closed node is simply the last one expanded.
                if (closedList.contains(b)) {
                    break;
                }
                ArrayList<PathCandidate> neighbours = getNeighbours(current);
                for (PathCandidate neighbour : neighbours) {
                    PathNode n = neighbour.node;
                    // A node already on the open list is skipped. The parent and scores set when
                    // it was first reached are kept.
                    if (closedList.contains(n) || !(isWalkable(n)) || openList.contains(n)) {
                        continue;
                    }

                    // buildPath follows this parent link back to the start.
                    n.parent = current;
                    n.fScore = neighbour.getTotalCost();
                    n.gScore = neighbour.cost;
                    openList.add(n);

                }
            }
        }

	/**
	 * Builds the walkability and node grids from the map, then searches from
	 * start to target.
	 *
	 * @return Always true
	 */
	public boolean run() {

		// The caches are emptied first, so every run rebuilds the grid and nodes from the current
		// map.
		gridCache.clear();
		nodeCache.clear();
		grid = gridCache.get("map");
		if (grid == null) {
			WalkabilityGrid newGrid;
			newGrid = new WalkabilityGrid(map);
			grid = newGrid.getGrid();
			gridCache.put("map", grid);
		}

		// Cache nodes.
		nodes = nodeCache.get("map");
		if (nodes == null) {
			nodes = createNodeGrid(grid.length, grid[0].length);
			nodeCache.put("map", nodes);
		}

		synchronized (LOCK) {
			search(start, target);
			return true;
		}

	}

	public ArrayList<PathNode> buildPath() {
		ArrayList<PathNode> path = new ArrayList<PathNode>();
		// This needs a prior search, since an empty closed list makes last throw. It walks parents
		// from the last closed node back to one with no parent, then reverses so the start comes
		// first.
		PathNode current = closedList.last();
		// If the goal was never closed, no route exists and the path is left empty.
		if (!current.equals(goal)) {
			return path;
		}

		path.add(current);
		current = current.parent;
		while (current != null) {
			path.add(current);
			current = current.parent;

		}
		Collections.reverse(path);
		return path;

	}

	/**
	 * Get the neighbouring pathNodes of a PathNode
	 *
	 * @param node The node whose neighbours are wanted
	 * @return List of neighbours as an ArrayList
	 */
	public ArrayList<PathCandidate> getNeighbours(PathNode node) {

		ArrayList<PathCandidate> neighbours = new ArrayList<PathCandidate>();
		int x = node.x;
		int y = node.y;

		// Left
		if (x > 0) {
			// Neighbours come from the shared node grid, and only cells inside the grid edges are
			// added.
			PathNode pn = nodes[y][x - 1];
			neighbours.add(new PathCandidate(pn, node.gScore + STRAIGHT_COST, heuristic(pn)));
		}

		// Right
		if (x < nodes[y].length - 1) {
			PathNode pn = nodes[y][x + 1];
			neighbours.add(new PathCandidate(pn, node.gScore + STRAIGHT_COST, heuristic(pn)));
		}

		// Up
		if (y > 0) {
			PathNode pn = nodes[y - 1][x];
			neighbours.add(new PathCandidate(pn, node.gScore + STRAIGHT_COST, heuristic(pn)));
		}

		// Down
		if (y < grid.length - 1) {
			PathNode pn = nodes[y + 1][x];
			neighbours.add(new PathCandidate(pn, node.gScore + STRAIGHT_COST, heuristic(pn)));
		}

		return neighbours;

	}

	/**
	 * Check if a given PathNode is walkable for the path
	 *
	 * @param node The PathNode to check
	 * @return True if the PathNode is walkable
	 */
	boolean isWalkable(PathNode node) {

		// Only cells marked 1 in grid[y][x] are walkable.
		return grid[node.y][node.x] == 1;
	}

	public void setLimit(int limit) {
		this.limit = limit;

	}

	public void cancel() {
		cancelled = true;
	}

}
