package org.soltetec.wintersunrpg.layers;

import java.util.concurrent.ConcurrentHashMap;

import app.group2.Member;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.views.GameView;

/*
        Map files are memory mapped, with each tile value stored as a short.
        In the tile caches, -10 marks an entry that has not been looked up yet.
 */
public class TileLayer {
    /**
     * Stored values are the id plus one. The 0x8000 written by an empty map therefore reads back
     * as this id.
     */
    public static final short BLOCKED_TILE = 0x7fff;

    /**
     * Index is ((column+1)*(row+1)) % 51, and the values are 0 to 3, so tile 7 becomes 7 to 10.
     * Column 2, row 3 gives index 12, value 3, tile 10.
     */
    private static final short[] variantTable = new short[]{
            0, 2, 1, 3, 0, 2, 1,
            3, 0, 2, 3, 1, 3, 0,
            2, 1, 2, 0, 3, 1, 2,
            3, 0, 1, 2, 1, 0, 2,
            1, 1, 3, 2, 1, 0, 2,
            3, 1, 0, 2, 1, 0, 2,
            3, 1, 0, 2, 2, 1, 2,
            0, 3};

    private static final short[] spreadTable = new short[]{
            0, 1, 2, 3, 4, 3, 1,
            2, 3, 1, 4, 0, 2, 1,
            4, 4, 0, 1, 0, 2, 4,
            1, 0, 2, 3, 0, 1, 0,
            2, 4, 0, 1, 2, 0, 4,
            3, 1, 2, 0, 3, 1, 0,
            2, 3, 0, 1, 0, 4, 3,
            1, 2};

    // Spread table for the variants of the tiles 142 to 158.
    private static final short[] variantRemap = new short[]{
            1, 3, 2, 5, 4, 6, 3,
            8, 9, 0, 1, 5, 3, 2,
            4, 6, 8, 7, 0, 9, 3,
            4, 9, 7, 4, 5, 7, 1,
            3, 6, 8, 9, 4, 8, 4,
            6, 4, 2, 1, 7, 8, 6,
            4, 3, 6, 3, 8, 9, 4,
            3, 7};


    private static final String tileDirName = "tiles";
    private MapFile mapFile;
    private final short defaultTile = 7;

    private final ConcurrentHashMap<Integer, Object> objectsById = new ConcurrentHashMap<Integer, Object>();


    public int mapSize = 0; // Size of the map. If 256, map will be 256x256 tiles
    private int cacheSize = 0; // For tile cache
    private GameWorld gameState;
    private String mapName;
    private int layerType = 0;

    /**
     * Starts empty, so the first getTile sees a length mismatch and allocates both caches.
     */
    private short[] tileCache = new short[0];
    private short[] overlayCache = new short[0];


    private boolean closed = false;
    private int lastLayerCount = 0;


    public TileLayer(String areaName, String mapName, int layerType, int size, String ext) {
        this.mapName = mapName;
        gameState = GameWorld.getInstance();
        mapFile = new MapFile(areaName, mapName, size, ext);
        mapSize = mapFile.size;
        cacheSize = (mapSize * mapSize);

        this.layerType = layerType;
    }

    /**
     * Overlays apply only to layer types 3 and 4. They are rebuilt only when the number of effect
     * layers changes, so new content with the same count is not applied until invalidate clears
     * the count.
     */
    public void refreshOverlays() {
        if (layerType == 3 || layerType == 4) {

            try {
                LayerData[] layers = GameWorld.getEffects();
                // Only rebuild when the number of layers has changed since the last call
                if (lastLayerCount == layers.length)
                    return;
                else lastLayerCount = layers.length;

                for (LayerData layer : GameWorld.getEffects()) {
                    Tile[] tiles;
                    if (this.layerType == 3)
                        tiles = layer.getLayer1Tiles();
                    else tiles = layer.getLayer2Tiles();

                    if (tiles != null) {
                        for (Tile tile : tiles) {
                            // The layer's width and height act as an origin offset. Width 10,
                            // tile.x 2, height 5, tile.y 1 on a 256 map give 12 + 6*256 = 1548. An
                            // out-of-range offset throws and is logged, which ends this pass after
                            // the count was already stored.
                            int mapTileOffset = (layer.width + tile.x + ((layer.height + tile.y) * mapSize));
                            overlayCache[mapTileOffset] = (short) tile.value;
                        }
                    }
                }


            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Clearing the count makes the next getTile rebuild the overlays into the freshly reset cache.
     */
    public final void invalidate() {
        resetCaches();
        lastLayerCount = 0;
    }

    final void close() {
        closed = true;
        mapFile.close();
    }


    public void flush() {
        mapFile.flushBuffer();
    }

    public final int getSize() {
        return mapSize;
    }

    /**
     * Get a tile id from coordinates. Returns -1 if outside the map or while a missing tile is requested.
     */
    public final int getTile(int column, int row, LayerType forLayer) {
        final int offset = row * mapSize + column;

        if (column < 0 || row < 0 || column >= mapSize || row >= mapSize)
            return -1;

        // cacheSize never changes, so this allocates only on first use or after the caches were
        // replaced elsewhere.
        if (cacheSize != tileCache.length) {
            resetCaches();
        }

        // Runs before the overlay cache is read, so a changed effect count is visible on this
        // lookup.
        refreshOverlays();

        //  If this is a overlay or main overlay, check the overlay cache first and return if we have a tile.
        if (layerType == 3 || layerType == 4) {
            short oTileId = overlayCache[offset];
            // -10 means nothing was looked up yet, so a cached -1 or 0 is still returned as a real
            // value.
            if (oTileId != -10)
                return oTileId;
        }

        // If tile has been cached, return it.
        short tileid = tileCache[offset];
        if (tileid != -10)
            return tileid;

        // Check if there is a any object which is solid at this location.
        if (layerType == 3) {
            Member def = gameState.getTile(column, row, mapSize);
            if (def != null) {
                if (def.owner.enabled) {
                    // The member's length (its tile id) is cached, so later changes at this cell are not seen
                    // until resetCaches runs.
                    tileCache[offset] = (short) def.length;
                    return def.length;
                }
            }
        }

        // Find tile from mapfile
        tileid = mapFile.getTile(column, row);

        // If blocked, ask for the tile - except for lighting, ambient sounds and the background animator,
        // which go on with the blocked id.
        if (tileid == BLOCKED_TILE &&
                !forLayer.equals(LayerType.LIGHTING) &&
                !forLayer.equals(LayerType.AMBIENT_SOUNDS) &&
                !forLayer.equals(LayerType.BACKGROUND_ANIMATOR)) {
            WinterSun.getInstance().getConnection().requestMapArea(column, row, forLayer);

            // Don't store in cache so it will get requested again on the next lookup.
            return -1;
        }

        // Pick a position dependent variant for tile 7 and the tiles 142 to 158.
        if (this.layerType != 5) {
            if (tileid == 7) {
                tileid = (short) (7 + variantTable[((column + 1) * (row + 1)) % variantTable.length]);
            } else if (tileid == 0x00008f || tileid == 0x00008e ||
                    tileid == 0x000094 || tileid == 0x000095 ||
                    tileid == 0x000096 || tileid == 0x000097 ||
                    tileid == 0x00009b || tileid == 0x00009c ||
                    tileid == 0x00009d || tileid == 0x00009e) {
                // variantRemap holds 0 to 9, one per case, so the default branch is never taken.
                switch (variantRemap[((column + 1) * (row + 1)) % variantRemap.length]) {
                    case 0:
                        tileid = 0x00008e;
                        break;
                    case 1:
                        tileid = 0x00008f;
                        break;
                    case 2:
                        tileid = 0x000094;
                        break;
                    case 3:
                        tileid = 0x000095;
                        break;
                    case 4:
                        tileid = 0x000096;
                        break;
                    case 5:
                        tileid = 0x000097;
                        break;
                    case 6:
                        tileid = 0x00009b;
                        break;
                    case 7:
                        tileid = 0x00009c;
                        break;
                    case 8:
                        tileid = 0x00009d;
                        break;
                    case 9:
                        tileid = 0x00009e;
                        break;
                    default:
                        break;
                }
            }
        }

        // The variant id is cached, not the file id, so the variant selection runs once per cell.
        // A blocked id is not cached, so a later lookup still requests the area.
        if (tileid != BLOCKED_TILE)
            tileCache[offset] = tileid;
        return tileid;
    }

    // Return true if no blocked tiles are in the region around the given position, otherwise false.
    public boolean isAreaClear(int col, int row, LayerType forLayer) {
        // A layer value of 0 means a screen-sized region plus a 2-tile border. With a 15x10 screen
        // at column 20, row 20, the region is columns 11 to 29 and rows 13 to 27.
        int dist = forLayer.getSize();
        int width = 0;
        int height = 0;
        if (dist == 0) {
            width = GameView.getGameView().getScreenWidthBlocks();
            height = GameView.getGameView().getScreenHeightBlocks();
            dist = 2;
        }

        // Reads the map file directly, so caches, overlays and solid members don't affect the
        // result.
        final int mapSize = mapFile.size;

        // Keep the search region from going below zero
        int startX = Math.max(0, col - ((width / 2) + dist));
        int startY = Math.max(0, row - ((height / 2) + dist));
        // The far edge is not clamped. MapFile.getTile returns 0 past the map size, so cells
        // beyond it never count as blocked.
        int endX = Math.max(0, col + ((width / 2) + dist));
        int endY = Math.max(0, row + ((height / 2) + dist));

        // Now check it.
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                if (mapFile.getTile(x, y) == BLOCKED_TILE)
                    return false;
            }
        }

        return true;
    }

    public boolean isMissing() {
        return mapFile.isMissing();
    }


    // Set tile via an offset within the tile map
    void setTile(int col, int row, short value) {
        // Writes after close are dropped silently.
        if (closed)
            return;

        int offset = (row * mapSize) + col;
        if (cacheSize != tileCache.length) {
            resetCaches();
        }
        // The raw value goes into the cache, so a later getTile at this cell returns it without
        // variant selection.
        tileCache[offset] = value; // Update local cached image
        mapFile.setTile(col, row, value);
    }

    /**
     * This will reset the tile arrays.
     */
    public void resetCaches() {
        // New arrays replace the old ones under the lock. Every entry is set to -10 so each cell
        // is looked up again.
        synchronized (this) {

            tileCache = new short[cacheSize];
            for (int i = 0; i < tileCache.length; i++)
                tileCache[i] = -10;


            // Only main and overlay layers looks up an overlay cache
            if (layerType == 3 || layerType == 4) {
                overlayCache = new short[cacheSize];
                for (int i = 0; i < overlayCache.length; i++)
                    overlayCache[i] = -10;
            }
        }
    }
}
