/*
 * Gives the part of a 16x16 tile that a position occupies. rectAt returns the full-tile rectangle
 * for every input, whatever the constructor arguments.
 */
package org.soltetec.wintersunrpg.layers;

import android.graphics.Rect;

public class TileRegions {
    private static final Rect nullRect = null;
    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;
    private static final int KIND_FIVE = 5;

    /**
     * Rect arguments are left, top, right, bottom, so topHalf covers rows 0 to 7 and leftHalf
     * covers columns 0 to 7.
     */
    private static final Rect fullTile = new Rect(0, 0, 16, 16);
    private static final Rect topHalf = new Rect(0, 0, 16, 8);
    private static final Rect bottomHalf = new Rect(0, 8, 16, 16);
    private static final Rect rightHalf = new Rect(8, 0, 16, 16);
    private static final Rect leftHalf = new Rect(0, 0, 8, 16);
    private int tileSize;
    private int variant;

    public TileRegions(int tileSize, int variant) {
        this.tileSize = tileSize;
        this.variant = variant;
    }


    /**
     * The same static Rect is returned to every caller, so a caller must not modify it.
     */
    public Rect rectAt(int x, int y) {
        // Every position uses the full 16x16 tile.
        return fullTile;
    }


}
