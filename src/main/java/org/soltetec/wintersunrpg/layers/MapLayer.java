/*
 * Holds one layer of a map: a TileLayer for its tile data plus a grid of GLSprite quads, one per
 * visible screen cell, used to draw it. Sprite grids are kept in a static cache keyed by screen
 * height, width and tile size. Every MapLayer built with the same dimensions therefore shares the
 * same sprite objects, which are reset rather than rebuilt. Coordinate helpers convert between map
 * and screen positions using GameView's view origin, while tile writes, flushing and closing are
 * passed to the TileLayer.
 */
package org.soltetec.wintersunrpg.layers;

import android.graphics.Paint;

import java.util.HashMap;

import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.views.gl.GLSprite;
import org.soltetec.wintersunrpg.views.gl.SpriteMesh;

/**
 * This contains layer based data for the map.
 */
public class MapLayer
{
    public static final int NO_TILE = 0xFFFA;

    /**
     * These paints are static, so the colours set in the constructor apply to every layer.
     */
    private static final Paint defaultPaint = new Paint();
    private static final Paint blackPaint = new Paint();
    private static final Paint grayPaint = new Paint();

    /**
     * Entries are added but never removed here, so each grid lives as long as the class.
     */
    private static final HashMap<String, GLSprite[]> tileSetCache = new HashMap<String, GLSprite[]>();

    public TileLayer tileLayer;
    private int primaryId = 0;
    private int secondaryId = 0;

    private int tileSize = 0;
    public GLSprite[] sprites;
    public GLSprite[] originalSprites;
    public long lastUsed = 0;
    private String mapName = "";
    private String layerName = "";
    private String areaName;

    public int scrollX = 0;
    public int scrollY = 0;

    public int baseId = 0;
    int flags = 0;

    public MapLayer(String mapName, String areaName, int screenWidthBlocks, int screenHeightBlocks, int tileSize, String layerName, int size, String ext)
    {
        // The key order is height, width, size; for example, 10 rows, 15 columns and 32 gives
        // "10,15,32".
        String cacheKey = screenHeightBlocks + "," + screenWidthBlocks + "," + tileSize;
        String originalCacheKey = screenHeightBlocks + "," + screenWidthBlocks + "," + tileSize + "orig";

        this.tileSize = tileSize;
        this.areaName = areaName;
        this.mapName = mapName;
        this.layerName = layerName;
        tileLayer = new TileLayer(areaName, layerName, tileSize, size, ext);
        // baseId is the map side length in tiles taken from the layer's file; the primary and
        // secondary ids start at the same value.
        baseId = tileLayer.getSize();
        primaryId = baseId;
        secondaryId = baseId;

        blackPaint.setColor(0xff000000);
        grayPaint.setColor(0xff444444);


        // Reuse the cached sprite grid for this size, or build a new one (the "orig" entry keeps the original order).
        sprites = tileSetCache.get(cacheKey);
        originalSprites = tileSetCache.get(originalCacheKey);

        // Only the main key is tested; the "orig" entry is always stored alongside it, so both are
        // present or both absent.
        if (sprites == null)
        {
            sprites = new GLSprite[screenWidthBlocks * screenHeightBlocks];
            originalSprites = new GLSprite[screenWidthBlocks * screenHeightBlocks];
            for (int y = 0; y < screenHeightBlocks; y++)
            {
                for (int x = 0; x < screenWidthBlocks; x++)
                {
                    // Offsets are row-major; with 15 columns, the cell at x=3, y=2 gets offset 33.
                    int offset = (y * screenWidthBlocks + x);
                    sprites[offset] = new GLSprite(offset, x, y);
                    originalSprites[offset] = sprites[offset];

                    SpriteMesh mesh = GameView.getGameView().createOverlayQuad();
                    // Size and position come from GameView.tileSize, not from the tileSize
                    // argument. The cell at column 3 lands at x = 3 * GameView.tileSize.
                    sprites[offset].height = GameView.tileSize;
                    sprites[offset].width = GameView.tileSize;
                    sprites[offset].attachMesh(mesh);
                    sprites[offset].x = x * GameView.tileSize;
                    sprites[offset].y = GameView.tileSize * y;
                    sprites[offset].col = x;
                    sprites[offset].row = y;
                }
            }
            tileSetCache.put(cacheKey, sprites);
            tileSetCache.put(originalCacheKey, originalSprites);
        }
        else
        {
            for (int i = 0; i < sprites.length; i++)
            {
                // A cached grid may still hold state from the previous layer that used it, so each
                // sprite is reset before reuse.
                sprites[i].reset();
            }
        }


    }

    /**
     * Release any resources held by this map layer.
     */
    public void close()
    {
        tileLayer.close();
    }

    /**
     * Flush the map data to disk.
     */
    public void flush()
    {
        tileLayer.flush();
    }

    public TileLayer getTileLayer()
    {
        return tileLayer;
    }

    public String getAreaName()
    {
        return areaName;
    }

    public int getTileSize()
    {
        return tileSize;
    }

    public String getLayerName()
    {
        return layerName;
    }

    // Return the X screen coordinate from the given map coordinate

    public int toScreenX(int mx)
    {
        // toScreenX and toMapX are inverses. With viewOriginX = -100, map x 150 becomes screen x
        // 50, and toMapX(50) gives 150 again.
        return GameView.viewOriginX + mx;
    }

    // Return the Y screen coordinate from the given map coordinate

    public int toScreenY(int my)
    {
        return GameView.viewOriginY + my;
    }

    // Return the given sx screen coordinate as a map coordinate

    public final int toMapX(int sx)
    {
        return sx - GameView.viewOriginX;
    }

    // Return the given sy screen coordinate as a map coordinate

    public final int toMapY(int sy)
    {
        return sy - GameView.viewOriginY;
    }


    public String getMapName()
    {
        return mapName;
    }

    public boolean isMissing()
    {
        return tileLayer.isMissing();
    }

    public void setTile(int mapCol, int mapRow, short value)
    {
        // The value is written through to the tile layer, which also updates its own cache.
        tileLayer.setTile(mapCol, mapRow, value);
    }


}
