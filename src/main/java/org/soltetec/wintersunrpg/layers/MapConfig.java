/*
 * Reads a map's display and movement settings from a Properties object: background tile, colour
 * scheme, tile directory, scrolling mode, sign and blocked tile ids, and named polygon areas. The
 * constructor parses all of these once. After that, updateArea is called with a position. It uses
 * findMapArea to pick the smallest enclosing area and switches the public scheme and name fields
 * to that area's values, or back to the base scheme when no area contains the position. The base
 * scheme is kept in currentScheme and the last area in currentMapArea, so the renderer atmosphere
 * is reset only when the area changes.
 */
package org.soltetec.wintersunrpg.layers;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.utils.Polygon;

public final class MapConfig {
    public static final int NONE = -1;

    /**
     * These are the values schemeFromName returns for the recognised scheme names.
     */
    public static final int SCHEME_OUTDOORS = 0;
    public static final int SCHEME_INDOORS = 1;
    public static final int SCHEME_DARKDUNGEON = 2;
    /**
     * No scheme name in schemeFromName maps to this value.
     */
    public static final int SCHEME_UNUSED = 3;
    public static final int SCHEME_CAVE = 4;
    public static final int SCHEME_LAVA = 5;
    public static final int SCHEME_INN = 6;
    public static final int SCHEME_BATTLEGROUND = 7;
    public static final int SCHEME_ARUTOLL_ENTRANCE = 8;
    public static final int SCHEME_SNOW1 = 9;
    public static final int SCHEME_UNDERGROUND = 10;
    public static final int SCHEME_INDOOR_SNOW = 11;
    public int backgroundTile = 5;
    public int scheme = SCHEME_OUTDOORS; // Default.
    public boolean constrainedScrolling = true;
    public String tileDir = "tiles";

    /**
     * Each id is stored as both key and value, so these maps act as sets of tile ids.
     */
    public HashMap<Integer, Integer> signTileIds = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> cannotRoamTileIds = new HashMap<Integer, Integer>(); // Tiles that mobiles cannot roam upon.
    public HashMap<Integer, Integer> cannotRoamTopHalfIds = new HashMap<Integer, Integer>(); // Tiles blocked on their top half.
    public HashMap<Integer, Integer> cannotRoamBottomHalfIds = new HashMap<Integer, Integer>(); // Tiles blocked on their bottom half.
    public HashMap<Integer, Integer> cannotRoamRightHalfIds = new HashMap<Integer, Integer>(); // Tiles blocked on their right half.
    public HashMap<Integer, Integer> cannotRoamLeftHalfIds = new HashMap<Integer, Integer>(); // Tiles blocked on their left half.
    /**
     * Starts empty, so findMapArea returns null until loadMapAreas has filled it.
     */
    private Polygon[] mapAreas = new Polygon[0];
    private String lastKey = "";
    public String name = "";
    /**
     * The scheme read from the properties, which updateArea restores when the position is outside
     * every area.
     */
    private int currentScheme = 0;
    /**
     * The area found by the last updateArea call, compared by reference to detect a change of
     * area.
     */
    private Polygon currentMapArea = null;

    public MapConfig(Properties props) {
        backgroundTile = Integer.parseInt(props.getProperty("backgroundTile", "5"));

        String scheme = props.getProperty("scheme", "outdoors").trim();
        this.scheme = schemeFromName(scheme);

        tileDir = props.getProperty("tileDir", "tiles");

        // The base scheme is saved here, because the public scheme field is overwritten whenever
        // the position enters an area.
        currentScheme = this.scheme;

        // Sign ids are optional and parsed only when the property exists.
        if (props.getProperty("signTileIds") != null)
            parseTileIds(signTileIds, props.getProperty("signTileIds"));

        parseTileIds(cannotRoamTileIds, props.getProperty("cannotRoamTileIds"));

        parseTileIds(cannotRoamTopHalfIds, props.getProperty("cannotRoamTileIdsTopHalf"));
        parseTileIds(cannotRoamBottomHalfIds, props.getProperty("cannotRoamTileIdsBottomHalf"));
        parseTileIds(cannotRoamLeftHalfIds, props.getProperty("cannotRoamTileIdsLeftHalf"));
        parseTileIds(cannotRoamRightHalfIds, props.getProperty("cannotRoamTileIdsRightHalf"));

        // Remove half tile blocked ids that are also fully blocked.
        cannotRoamTopHalfIds.entrySet().removeAll(cannotRoamTileIds.entrySet());
        // Because keys equal values, entry equality means the same id, so an id listed both as
        // fully blocked and as half blocked stays only in the fully blocked set.
        cannotRoamBottomHalfIds.entrySet().removeAll(cannotRoamTileIds.entrySet());
        cannotRoamLeftHalfIds.entrySet().removeAll(cannotRoamTileIds.entrySet());
        cannotRoamRightHalfIds.entrySet().removeAll(cannotRoamTileIds.entrySet());

        // Only the exact string "true" enables constrained scrolling; any other value, such as
        // "TRUE" or "yes", disables it.
        if (props.getProperty("hasConstrainedScrolling", "true").equals("true"))
            constrainedScrolling = true;
        else
            constrainedScrolling = false;

        loadMapAreas(props);
    }

    /**
     * Matching is exact and case-sensitive, so "Indoors" or " cave" with a leading space matches
     * nothing.
     */
    public final int schemeFromName(String scheme) {
        if (scheme.equals("outdoors") || scheme.equals("outside"))
            return SCHEME_OUTDOORS;
        else if (scheme.equals("indoors"))
            return SCHEME_INDOORS;
        else if (scheme.equals("darkdungeon"))
            return SCHEME_DARKDUNGEON;
        else if (scheme.equals("underground"))
            return SCHEME_UNDERGROUND;
        else if (scheme.equals("cave"))
            return SCHEME_CAVE;
        else if (scheme.equals("indoorsnow"))
            return SCHEME_INDOOR_SNOW;
        else if (scheme.equals("lava"))
            return SCHEME_LAVA;
        else if (scheme.equals("snow1"))
            return SCHEME_SNOW1;
        else if (scheme.equals("inn"))
            return SCHEME_INN;
        else if (scheme.equals("battleground"))
            return SCHEME_BATTLEGROUND;
        else if (scheme.equals("arutollentrance"))
            return SCHEME_ARUTOLL_ENTRANCE;
        else
            System.out.println("Could not find match for scheme: " + scheme);

        // An unknown name only prints a message and falls back to 0, which is SCHEME_OUTDOORS.
        return 0;
    }


    public final Polygon findMapArea(int x, int y) {
        Polygon area = null;
        // Starting at MAX_VALUE lets the first containing polygon win. The strict comparison below
        // keeps the earlier polygon when two areas have equal getArea values.
        int lowestSize = Integer.MAX_VALUE;

        for (Polygon p : mapAreas) {

            if (p.contains(x, y)) {

                // Make sure its smaller than the last one
                if (p.getArea() < lowestSize) {
                    area = p;
                    lowestSize = p.getArea();
                }
            }
        }

        return area;
    }

    public Polygon[] getMapAreas() {
        return mapAreas;
    }

    public void loadMapAreas(Properties props) {
        Vector areas = new Vector();
        int id = 0;
        // Keys are read as mapArea0, mapArea1 and so on; loading stops at the first missing index,
        // so a gap hides all later areas.
        while (props.getProperty("mapArea" + id) != null) {
            String area = props.getProperty("mapArea" + id);

            // The format is shape#name#description. For example, "0,0:10,0:10,10#Town#inn" gives
            // the shape "0,0:10,0:10,10", the name "Town" and the description "inn". The name
            // takes everything between the first and last '#'.
            String shape = area.substring(0, area.indexOf("#"));
            String name = area.substring(area.indexOf("#") + 1, area.lastIndexOf("#"));
            String description = area.substring(area.lastIndexOf("#") + 1);

            Vector points = new Vector();
            StringTokenizer toks = new StringTokenizer(shape, ":", false);
            while (toks.hasMoreTokens()) {
                String p = toks.nextToken();
                // Each point token is "x,y", split at its first comma.
                int x = Integer.parseInt(p.substring(0, p.indexOf(",")));
                int y = Integer.parseInt(p.substring(p.indexOf(",") + 1));
                points.add(new Point(x, y));
            }

            int mx[] = new int[points.size()];
            int my[] = new int[points.size()];
            int i = 0;
            for (Point p : (Vector<Point>) points) {
                mx[i] = p.x;
                my[i++] = p.y;
            }

            areas.add(new Polygon(mx, my, name, description));
            id++;
        }

        // Areas keep their index order, which decides ties in findMapArea.
        mapAreas = (Polygon[]) areas.toArray(new Polygon[0]);
    }

    /**
     * Duplicate ids collapse into one entry; for example, "3,7,3" stores 3 and 7.
     */
    public void parseTileIds(HashMap map, String line) {
        StringTokenizer stok = new StringTokenizer(line, ",", false);
        while (stok.hasMoreTokens()) {
            Integer tid = Integer.parseInt(stok.nextToken());
            map.put(tid, tid);
        }
    }

    /**
     * Leaving all areas restores the scheme read from the properties. The renderer look is reset only when
     * the area object changes, while discovery is updated on every call.
     */
    public final void updateArea(int x, int y) {
        // Check if we're in an area.
        Polygon area = findMapArea(x, y);
        // Discovery is updated on both branches, before any atmosphere reset.
        if (area == null) {
            // We're not in an area -- use default schema
            scheme = currentScheme;
            name = "";

            WinterSun.getInstance().updateAreaDiscovery();
            if (currentMapArea != null)
                WinterSun.getInstance().getMapView().renderer.resetAtmosphere();
            currentMapArea = null;
        } else {
            // we are in an area - apply it's scheme
            scheme = schemeFromName(area.getDescription());
            name = area.getName();

            WinterSun.getInstance().updateAreaDiscovery();

            // Moving within the same polygon object skips the reset, so the atmosphere is reset
            // only on entering a different area or leaving all areas.
            if (currentMapArea != area)
                WinterSun.getInstance().getMapView().renderer.resetAtmosphere();
            currentMapArea = area;
        }
    }


}
