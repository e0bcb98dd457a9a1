/*
 * Turns a TileMap into a width-by-width int grid, with 1 for walkable and 0 for blocked, indexed
 * as grid[y][x]. The tile at x = i, y = j is stored at grid[j][i], which matches how AStarFinder
 * reads it in isWalkable.
 */
package org.soltetec.wintersunrpg.instance.mapmaker.pathfinding;

public class WalkabilityGrid {

    private int[][] grid;

    public WalkabilityGrid(TileMap tileMap) {
        grid = new int[tileMap.getWidth()][tileMap.getWidth()];

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (tileMap.isWalkable(i, j, i, j)) {
                    grid[j][i] = 1;
                } else {
                    grid[j][i] = 0;
                }
            }
        }
    }

    public int[][] getGrid() {
        return this.grid;
    }

    /**
     * Prints one grid row per line, starting from the first row.
     */
    public void printMap() {
        System.out.println();
        System.out.println("Printing Map");
        System.out.println();
        for (int i = 0; i < grid[0].length; i++) {
            for (int j = 0; j < grid.length; j++) {
                System.out.print(grid[i][j]);
            }
            System.out.println();
        }
    }

}
