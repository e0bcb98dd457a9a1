/*
 * Draws a circular minimap centred on the connected player, over a per-map background bitmap
 * scaled to 300*density pixels square. draw first refreshes that bitmap through updateMapBitmap.
 * It then paints three passes on the canvas, each between its own save/restore. The first pass is
 * clipped to a circle and holds the background and the world markers. The second pass is unclipped
 * and draws edge pointers outside the circle. The third pass holds a throttled server refresh.
 * Every world position goes through the same factor, 300*density/mx pixels per unit, before the
 * canvas is scaled by scaleFinal. All icons are placed through computeViewBounds, which reuses the
 * shared viewRect/viewBounds fields, so draw calls must not run concurrently.
 */
package org.soltetec.wintersunrpg.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import app.group.ItemGroup;
import app.schedule.TimeWindow;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.layers.BlockedTile;
import org.soltetec.wintersunrpg.layers.MapLink;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.BitmapCache;
import org.soltetec.wintersunrpg.utils.BitmapUtils;
import org.soltetec.wintersunrpg.views.GameView;

public class MiniMap {

    /**
     * Circle the map layer is clipped to; it is built once in the constructor from mapSize, radius
     * and density.
     */
    private Path clipPath = new Path();
    /**
     * Both values are in density-independent units and are multiplied by density wherever they
     * become pixels; with density 2 the circle has centre (160,160) and radius 120.
     */
    private float mapSize = 160f;
    private float radius = 60f;

    private String mapName;
    private Bitmap mapBitmap;
    private Paint paint;
    /**
     * Earliest wall-clock time, in ms, at which draw may run its next server refresh; 0 lets the
     * first draw refresh at once.
     */
    private long lastRefresh = 0;
    /**
     * Scratch rectangle filled by getTextBounds, kept as a field so that draw does not allocate.
     */
    private Rect textBounds = new Rect();

    /**
     * These paints are static, so every MiniMap shares them, and each constructor call replaces
     * the previous instances.
     */
    private static Paint selfPaint;
    private static Paint yellowPaint;
    private static Paint cyanPaint;
    private static Paint grayPaint;
    private static Paint redPaint;
    private static Paint outlinePaint;
    private float density;

    /**
     * Icon tiles are loaded once in the constructor at 16*density pixels square; draw dereferences
     * them without null checks, so a failed load surfaces as an exception caught by draw's outer
     * handler.
     */
    private TileBitmap teleportTile = null;
    private TileBitmap hostileTile = null;
    private TileBitmap guardTile = null;
    private TileBitmap npcTile = null;
    private TileBitmap shopTile = null;
    private TileBitmap innTile = null;
    private TileBitmap markerTile = null;
    private TileBitmap arrowTile = null;
    private TileBitmap undergroundTile = null;
    private TileBitmap healthLowTile = null;
    private TileBitmap healthMidTile = null;
    private TileBitmap healthHighTile = null;
    private TileBitmap healthFullTile = null;
    private TileBitmap deadTile = null;

    /**
     * viewRect holds the on-screen icon size in pixels and viewBounds is rewritten on every
     * computeViewBounds call. Each result must be drawn before the next call.
     */
    private Rect viewRect = new Rect();
    private RectF viewBounds = new RectF();

    // Centres a tile-sized rectangle on (x, y), compensating for the canvas scale
    private void computeViewBounds(float x, float y, float scale) {

        // Dividing by the canvas scale keeps the icon the same size on screen after canvas.scale.
        // For example, with density 2 and scale 2, the 32-pixel icon spans 16 canvas units and
        // left = x - 8.
        float visibleWidth = viewRect.width() / scale;
        float visibleHeight = viewRect.height() / scale;
        float left = x - (viewRect.width() / scale) / 2f;
        float top = y - (viewRect.height() / scale) / 2f;
        float right = x + visibleWidth / 2f;
        float bottom = y + visibleHeight / 2f;
        viewBounds.set(left, top, right, bottom);
    }

    public MiniMap(Context context) {
        // Density converts every dp-style constant below into pixels, including the clip circle,
        // the icon size and the text sizes.
        density = context.getResources().getDisplayMetrics().density;
        clipPath.reset();
        // The circle is centred in the mapSize square, which leaves a 20dp band around it where
        // draw's unclipped pass places edge pointers.
        clipPath.addCircle((mapSize * density) / 2, (mapSize * density) / 2, radius * density, Path.Direction.CCW);

        // Alpha value applied to alphaPaint.
        int ta = 190;


        alphaPaint = new Paint();
        alphaPaint.setAlpha(ta);

        // Every icon uses the same "tiles" set and the same 16*density size as viewRect, so
        // computeViewBounds can size any of them.
        teleportTile = TileLoader.loadTileScaled("tiles", 567, false, (int) (16 * density), (int) (16 * density));
        hostileTile = TileLoader.loadTileScaled("tiles", 706, false, (int) (16 * density), (int) (16 * density));
        npcTile = TileLoader.loadTileScaled("tiles", 8882, false, (int) (16 * density), (int) (16 * density));
        shopTile = TileLoader.loadTileScaled("tiles", 5400, false, (int) (16 * density), (int) (16 * density));
        innTile = TileLoader.loadTileScaled("tiles", 5436, false, (int) (16 * density), (int) (16 * density));
        markerTile = TileLoader.loadTileScaled("tiles", 192, false, (int) (16 * density), (int) (16 * density));
        arrowTile = TileLoader.loadTileScaled("tiles", 227, false, (int) (16 * density), (int) (16 * density));
        deadTile = TileLoader.loadTileScaled("tiles", 5882, false, (int) (16 * density), (int) (16 * density));
        undergroundTile = TileLoader.loadTileScaled("tiles", 5135, false, (int) (16 * density), (int) (16 * density));
        guardTile = TileLoader.loadTileScaled("tiles", 705, false, (int) (16 * density), (int) (16 * density));

        healthLowTile = TileLoader.loadTileScaled("tiles", 4886, false, (int) (16 * density), (int) (16 * density));
        healthMidTile = TileLoader.loadTileScaled("tiles", 5663, false, (int) (16 * density), (int) (16 * density));
        healthHighTile = TileLoader.loadTileScaled("tiles", 6135, false, (int) (16 * density), (int) (16 * density));
        healthFullTile = TileLoader.loadTileScaled("tiles", 4885, false, (int) (16 * density), (int) (16 * density));

        // Sets the icon footprint used by computeViewBounds; it must match the tile load size
        // above for the icons to draw unscaled.
        viewRect.set(0, 0, (int) (16 * density), (int) (16 * density));


        paint = new Paint();

        // Text sizes set here are overwritten on every draw call with a value divided by
        // scaleFinal.
        selfPaint = new Paint();
        selfPaint.setStyle(Paint.Style.FILL);
        selfPaint.setColor(Color.GREEN);
        selfPaint.setAlpha(210);
        selfPaint.setTypeface(WinterSun.gameTypeface);
        selfPaint.setTextSize(13f * density);


        yellowPaint = new Paint();
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setAlpha(200);
        yellowPaint.setTypeface(WinterSun.gameTypeface);
        yellowPaint.setTextSize(13f * density);

        grayPaint = new Paint();
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setColor(Color.GRAY);
        grayPaint.setAlpha(200);
        grayPaint.setTypeface(WinterSun.gameTypeface);
        grayPaint.setTextSize(13f * density);


        // The stroke paint is drawn over the filled dot circles to give them a black rim.
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(0.7f * density);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTypeface(WinterSun.gameTypeface);

        cyanPaint = new Paint();
        cyanPaint.setStyle(Paint.Style.FILL);
        cyanPaint.setColor(Color.CYAN);
        cyanPaint.setAlpha(200);
        cyanPaint.setTypeface(WinterSun.gameTypeface);
        cyanPaint.setTextSize(13f * density);


        redPaint = new Paint();
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(Color.RED);
        redPaint.setAlpha(210);
        redPaint.setTypeface(WinterSun.gameTypeface);
        redPaint.setTextSize(13f * density);


        // Filtering smooths the icon bitmaps, which are stretched into float bounds under canvas
        // scaling.
        paint.setTextSize(13f * density);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);


    }



    /**
     * Returns the player's tinted icon, going to the cache first by icon key. On a miss it loads
     * the first tile id, tints it, stores the result and returns it. If the tile cannot be loaded
     * it returns null and caches nothing, so the next call tries again.
     */
    private Bitmap getPlayerBitmap(Player p) {
        Bitmap bitmap = BitmapCache.getBitmap(p.getIconKey());
        if (bitmap == null) {
            TileBitmap up = TileLoader.loadTileScaled("tiles",
                    p.getTileIds()[0], false, (int) (16 * density), (int) (16 * density));
            if (up != null) {
                bitmap = AppUtils.applyColorTint(up.bitmap, p.getColorTint(), p);
                BitmapCache.putBitmap(p.getIconKey(), bitmap);
            } else {
                return null;
            }
        }
        return bitmap;
    }

    // Derives a colour from the name's hash, clamping its brightness and shifting some hues
    private int getNameColor(String name) {
        // The hash gives each name a stable colour. The HSV adjustments below then force the value
        // component into the range 100..219.
        int color = name.hashCode() % 16777215;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float value = hsv[2];
        if (value < 100f) {
            hsv[2] = 100f;
            color = Color.HSVToColor(hsv);
        } else if (value > 219f) {
            hsv[2] = 219f;
            color = Color.HSVToColor(hsv);
        }
        float hue = hsv[0];
        // Hues strictly between 180 and 270 that pass the saturation and value checks are rotated
        // down by 100; for example, hue 200 becomes 100.
        if (hue > 180f && hue < 270f && hsv[1] > 0.5 && hsv[2] > 0.5) {
            hsv[0] = hue - 100f;
            color = Color.HSVToColor(hsv);
        }
        return color;
    }

    /**
     * Created in the constructor with alpha 190.
     */
    Paint alphaPaint;

    public void draw(Canvas canvas) {
        try {

            // Runs first so that a map change is picked up before the background is drawn.
            updateMapBitmap();
            GameView gameView = WinterSun.getInstance().getMapView();

            ServerConnection connection = WinterSun.getInstance().getConnection();
            // mx, the divisor in every world-to-pixel conversion, comes from baseId of layer index
            // 2. A value of 0 makes those conversions infinite or NaN.
            int mx = gameView.getLayers()[2].baseId;
            MapLink[] links = GameView.getGameView().mapChanges;
            BlockedTile[] tiles = connection.getVisibleLayers();
            Player selfPlayer = connection.getPlayer();
            // Without a local player there is nothing to centre on, so nothing is drawn and the
            // refresh step is also skipped.
            if (selfPlayer == null) {
                return;
            }

            // Converts world units to bitmap pixels. For example, with density 2 and mx 100 the
            // factor is 6, so posX 10 gives xPos 60.
            float xPos = (float) ((300 * density / mx) * selfPlayer.posX);
            float yPos = (float) ((300 * density / mx) * selfPlayer.posY);

            // scale is mx/300; the extra 1.75 magnifies further. With mx 100, scaleFinal is about
            // 0.583.
            float scale = ((float) (mx) / 300);

            float scaleFinal = scale * 1.75f;

            // Text and stroke sizes are divided by scaleFinal so that they keep a constant 10dp
            // and 1dp on screen after canvas.scale.
            cyanPaint.setTextSize(10f * density / scaleFinal);
            grayPaint.setTextSize(10f * density / scaleFinal);
            yellowPaint.setTextSize(10f * density / scaleFinal);
            selfPaint.setTextSize(10f * density / scaleFinal);
            redPaint.setTextSize(10f * density / scaleFinal);
            outlinePaint.setStrokeWidth(1f * density / scaleFinal);

            paint.setTextSize(10f * density / scaleFinal);

            canvas.save();
            // The clip is applied before scaling, so the circle stays in unscaled pixels while
            // everything drawn after it uses scaled coordinates.
            canvas.clipPath(clipPath);
            canvas.scale(scaleFinal, scaleFinal);
            if (mapBitmap != null) {
                // The top-left pixel, made fully opaque, fills the clipped circle so that areas
                // beyond the bitmap's edge match its border colour.
                int backGroundColor = mapBitmap.getPixel(0, 0);
                canvas.drawColor(Color.argb(255, Color.red(backGroundColor), Color.green(backGroundColor), Color.blue(backGroundColor)));
                // Shifting by -xPos plus half the map size (in scaled units) puts the player's
                // position at the circle's centre.
                canvas.drawBitmap(mapBitmap, (-xPos) + ((mapSize / 2) * density) / scaleFinal, (-yPos) + ((mapSize / 2) * density) / scaleFinal, null);
            }

            // From here on, xPos/yPos are the canvas origin offset, and each marker's position is
            // that offset plus its own world-to-pixel value.
            xPos = (-xPos) + ((mapSize / 2) * density) / scaleFinal;
            yPos = (-yPos) + ((mapSize / 2) * density) / scaleFinal;

            TimeWindow[] entries = connection.getEntries();

            // Only entries whose label equals the local player's map name and that are active get
            // a dot; locked ones are cyan, the rest gray, and all get an outline. Failures are
            // logged per entry so that one bad entry does not stop the others.
            if (entries != null) {
                for (TimeWindow timeWindow : entries) {
                    try {
                        float x = xPos + (float) ((300 * density / mx) * (timeWindow.getWeight()));
                        float y = yPos + (float) ((300 * density / mx) * (timeWindow.getHeight()));
                        if (GameWorld.getInstance().getLocalPlayer().getMapName().equals(timeWindow.getLabel())) {
                            // Only show active ones
                            if (timeWindow.isActive()) {
                                Paint p = cyanPaint;
                                p.getTextBounds(timeWindow.getTitle(), 0, timeWindow.getTitle().length(), textBounds);
                                if (timeWindow.isLocked()) {
                                    canvas.drawCircle(x, y, 2 * density / scaleFinal, cyanPaint);
                                } else {
                                    canvas.drawCircle(x, y, 2 * density / scaleFinal, grayPaint);
                                }
                                canvas.drawCircle(x, y, 2 * density / scaleFinal, outlinePaint);
                            }

                        }
                    } catch (Throwable ex) {
                        DebugLog.logError(ex);
                    }
                }
            }

            // Links are classed by name; the checks run in order, so a name matching both the inn
            // and shop patterns gets the inn icon. Names matching none are not drawn.
            for (MapLink mapLink : links) {
                float x;
                float y;

                if (mapLink.name.contains("instance-inn") || mapLink.name.startsWith("inn")) {
                    float tileX = mapLink.sourceX;
                    float tileY = mapLink.sourceY;
                    x = xPos + (float) ((300 * density / mx) * tileX);
                    y = yPos + (float) ((300 * density / mx) * tileY);
                    paint.setAlpha(210);

                        computeViewBounds(x, y, scaleFinal);
                        canvas.drawBitmap(innTile.bitmap, null, viewBounds, paint);

                } else if (mapLink.name.contains("instance-shop-") || mapLink.name.startsWith("shop")) {
                    float tileX = mapLink.sourceX;
                    float tileY = mapLink.sourceY;
                    x = xPos + (float) ((300 * density / mx) * tileX);
                    y = yPos + (float) ((300 * density / mx) * tileY);
                    paint.setAlpha(210);

                        computeViewBounds(x, y, scaleFinal);
                        canvas.drawBitmap(shopTile.bitmap, null, viewBounds, paint);

                } else if (mapLink.name.contains("instance-underground") || mapLink.name.startsWith("underground") || mapLink.name.contains("instance-cave")) {
                    float tileX = mapLink.sourceX;
                    float tileY = mapLink.sourceY;
                    x = xPos + (float) ((300 * density / mx) * tileX);
                    y = yPos + (float) ((300 * density / mx) * tileY);
                    paint.setAlpha(210);


                        computeViewBounds(x, y, scaleFinal);
                        canvas.drawBitmap(undergroundTile.bitmap, null, viewBounds, paint);

                }
            }


            // Only entries flagged blocked get the marker icon here, although findNearestMarker
            // considers every entry.
            for (BlockedTile tile : tiles) {
                if (tile.blocked) {
                    float x;
                    float y;
                    float tileX = tile.tileX;
                    float tileY = tile.tileY;
                    x = xPos + (float) ((300 * density / mx) * tileX);
                    y = yPos + (float) ((300 * density / mx) * tileY);
                    paint.setAlpha(210);


                        computeViewBounds(x, y, scaleFinal);
                        canvas.drawBitmap(markerTile.bitmap, null, viewBounds, paint);

                }
            }


            NPC[] npcs = GameWorld.getNpcs();
            // Null slots in the NPC array are skipped.
            for (NPC npc : npcs) {
                if (npc != null) {
                    // An NPC can pass both the invulnerable and busy checks; the busy icon is then
                    // drawn second, on top.
                    if (npc.isInvulnerable()) {
                        float x;
                        float y;
                        float tileX = (float) npc.getX();
                        float tileY = (float) npc.getY();
                        x = xPos + (float) ((300 * density / mx) * tileX);
                        y = yPos + (float) ((300 * density / mx) * tileY);
                        paint.setAlpha(210);


                            computeViewBounds(x, y, scaleFinal);
                            canvas.drawBitmap(npcTile.bitmap, null, viewBounds, paint);

                    }

                    // A busy NPC gets the shop icon if it trades or shares the local player's
                    // name. Otherwise it gets the teleport icon only if its name is exactly
                    // "Teleport"; any other busy NPC draws nothing here.
                    if (npc.isBusy()) {
                        if (npc.getName().equals(selfPlayer.getName()) || npc.canTrade()) {
                            float x;
                            float y;
                            float tileX = (float) npc.getX();
                            float tileY = (float) npc.getY();
                            x = xPos + (float) ((300 * density / mx) * tileX);
                            y = yPos + (float) ((300 * density / mx) * tileY);
                            paint.setAlpha(210);

                                computeViewBounds(x, y, scaleFinal);
                                canvas.drawBitmap(shopTile.bitmap, null, viewBounds, paint);

                        } else if (npc.getName().equals("Teleport")) {
                            float x;
                            float y;
                            float tileX = (float) npc.getX();
                            float tileY = (float) npc.getY();
                            x = xPos + (float) ((300 * density / mx) * tileX);
                            y = yPos + (float) ((300 * density / mx) * tileY);
                            paint.setAlpha(210);


                                computeViewBounds(x, y, scaleFinal);
                                canvas.drawBitmap(teleportTile.bitmap, null, viewBounds, paint);

                        }
                    }

                }
            }


            // Second NPC pass: only quest-holding NPCs named like the local player are drawn, so
            // these icons land above those of the first pass.
            for (NPC npc : npcs) {
                // Render guards
                if (npc != null && npc.hasQuests()) {
                    if (npc.getName().equals(selfPlayer.getName())) {
                        boolean hasQuests = false;

                        ItemGroup[] quests = connection.getQuests();
                        // A null quest list is replaced by an empty array, which leaves hasQuests
                        // false and selects the hostile icon.
                        for (ItemGroup itemGroup : quests != null ? quests : new ItemGroup[0]) {
                            for (ItemGroup questSvr : npc.getQuests()) {
                                if (questSvr != null && itemGroup != null) {
                                    if (questSvr.getCode().equals(itemGroup.getCode())) {
                                        hasQuests = true;
                                        // The inner break only leaves the NPC's quest loop; the
                                        // check below then ends the outer loop at the first
                                        // matching code.
                                        break;
                                    }
                                }
                            }
                            if (hasQuests) {
                                break;
                            }
                        }


                        float x = xPos + (float) ((300 * density / mx) * npc.getX());
                        float y = yPos + (float) ((300 * density / mx) * npc.getY());
                        paint.setAlpha(210);

                            computeViewBounds(x, y, scaleFinal);
                            if (hasQuests) {
                                canvas.drawBitmap(guardTile.bitmap, null, viewBounds, paint);
                            } else {
                                canvas.drawBitmap(hostileTile.bitmap, null, viewBounds, paint);
                            }

                    }
                }
            }


            {


                Player[] players = GameWorld.getPlayers();
                if (players != null) {
                    // Each player is wrapped in its own try so that a failure on one player is
                    // logged without hiding the rest.
                    for (Player pl : players) {
                        try {
                            float x = xPos + (float) ((300 * density / mx) * pl.getX());
                            float y = yPos + (float) ((300 * density / mx) * pl.getY());

                            // Health below -10 shows the dead icon, and only for players on the
                            // local player's map. All other players are drawn as dots, and only
                            // when the local player has the Monster faction or holds the named
                            // item.
                            if (pl.getHealth() < -10) {
                                if (GameWorld.getInstance().getLocalPlayer().getMapName().equals(pl.getMapName())) {
                                    paint.setAlpha(210);
                                    {
                                        computeViewBounds(x, y, scaleFinal);
                                        canvas.drawBitmap(deadTile.bitmap, null, viewBounds, paint);
                                    }
                                }

                            } else {
                                if (selfPlayer.faction.equals("Monster") || selfPlayer.hasItem("Eye Of Kilroth")) {
                                    if (!pl.isHidden()) {

                                        // The local player is matched by name and drawn green;
                                        // every other visible player is drawn red.
                                        if (pl.getName().equals(selfPlayer.getName())) {
                                            canvas.drawCircle(x, y, 2 * density / scaleFinal, selfPaint);
                                        } else {
                                            canvas.drawCircle(x, y, 2 * density / scaleFinal, redPaint);
                                        }
                                        canvas.drawCircle(x, y, 2 * density / scaleFinal, outlinePaint);


                                    }
                                }
                            }


                        } catch (Throwable ex) {
                            DebugLog.logError(ex);
                        }

                    }
                }

            }

            ItemGroup[] quests = connection.getQuests();

            if (quests != null) {
                for (ItemGroup quest : quests) {
                    if (quest != null) {
                        if (quest.getTag() != null) {

                            float x = 0;
                            float y = 0;
                            // Quest markers appear only when the quest's tag equals the player's
                            // current map name.
                            if (selfPlayer.getMapName().equals(quest.getTag())) {
                                int min = quest.getMinLevel();
                                int max = quest.getMaxLevel();
                                int level = (int) (WinterSun.getInstance().getConnection().getPlayer().level);
                                int priority = quest.getRank();
                                Bitmap dot = null;
                                // The colour tier compares quest rank with player level. For
                                // example, at level 10, rank 16 or more uses the full tile, ranks
                                // 12 to 15 the high tile, rank 9 or lower the low tile, and ranks
                                // 10 and 11 the mid tile.
                                if (priority > level + 5) {
                                    dot = healthFullTile.bitmap;
                                } else if (priority > level + 1) {
                                    dot = healthHighTile.bitmap;
                                } else if (priority < level) {
                                    dot = healthLowTile.bitmap;
                                } else {
                                    dot = healthMidTile.bitmap;

                                }

                                // getPriority is the x coordinate and getWeightLimit the y; an x
                                // of 0 is treated as having no position and is skipped.
                                if (quest.getPriority() != 0) {
                                    x = xPos + (float) ((300 * density / mx) * quest.getPriority());
                                    y = yPos + (float) ((300 * density / mx) * quest.getWeightLimit());
                                    paint.setAlpha(210);

                                        computeViewBounds(x, y, scaleFinal);
                                        canvas.drawBitmap(dot, null, viewBounds, paint);

                                }


                            }


                        }
                    }
                }
            }

            // Ends the clipped pass. The pointer pass below re-scales without the clip, so icons
            // placed outside the circle stay visible.
            canvas.restore();

            canvas.save();
            canvas.scale(scaleFinal, scaleFinal);


            if (selfPlayer.isHidden()) {

                // While hidden, the player is pointed toward the nearest visible-layer entry
                // instead of toward quests.
                Point nearest = findNearestMarker(selfPlayer);
                if (nearest != null) {
                    // Angle and distance are computed in world units, with y growing downward, so
                    // atan2 gives a screen-space direction from the player.
                    double angle = Math.atan2(nearest.y - selfPlayer.posY, nearest.x - selfPlayer.posX);

                    double distance = AppUtils.distance(nearest.x, nearest.y, selfPlayer.posX, selfPlayer.posY);
                    // Targets within 33 units are assumed to be inside the circle already, so no
                    // pointer is drawn for them.
                    if (distance > 33) {


                        // The icon sits 12dp outside the circle's edge along the angle; positions
                        // are divided by scaleFinal because the canvas is scaled. For example, at
                        // angle 0 it is drawn at (80+72)*density/scaleFinal.
                        float pointerX = (float) ((this.mapSize * this.density / 2 / scaleFinal) + Math.cos(angle) * ((this.radius + 12) * this.density / scaleFinal));
                        float pointerY = (float) (((this.mapSize * this.density) / 2) / scaleFinal + Math.sin(angle) * ((this.radius + 12) * this.density / scaleFinal));


                        paint.setAlpha(255);

                            computeViewBounds(pointerX, pointerY, scaleFinal);
                            canvas.drawBitmap(markerTile.bitmap, null, viewBounds, paint);

                        // The arrow sits 4dp further out than the icon and is rotated about its
                        // own centre by the angle plus 135 degrees; the nested save/restore keeps
                        // that rotation from affecting later draws.
                        float arrowX = (float) ((this.mapSize * this.density / 2 / scaleFinal) + Math.cos(angle) * ((this.radius + 16) * this.density / scaleFinal));
                        float arrowY = (float) (((this.mapSize * this.density) / 2) / scaleFinal + Math.sin(angle) * ((this.radius + 16) * this.density / scaleFinal));
                        canvas.save();
                        canvas.rotate((float) Math.toDegrees(angle) + 135, arrowX, arrowY);

                            computeViewBounds(arrowX, arrowY, scaleFinal);
                            canvas.drawBitmap(arrowTile.bitmap, null, viewBounds, paint);

                        canvas.restore();
                    }
                }
            }

            // Quest pointers are shown only while the player is not hidden, so they never appear
            // together with the nearest-marker pointer above.
            if (quests != null) {
                if (!selfPlayer.isHidden()) {
                    for (ItemGroup quest : quests) {
                        if (quest != null) {
                            if (quest.getTag() != null) {
                                if (selfPlayer.getMapName().equals(quest.getTag())) {
                                    if (quest.getPriority() != 0) {
                                        double angle = Math.atan2(quest.getWeightLimit() - selfPlayer.posY, quest.getPriority() - selfPlayer.posX);

                                        double distance = AppUtils.distance(quest.getPriority(), quest.getWeightLimit(), selfPlayer.posX, selfPlayer.posY);
                                        // The cut-off here is 35 units against 33 for the marker
                                        // pointer, so a quest slightly beyond 33 units away gets
                                        // no pointer until it passes 35.
                                        if (distance > 35) {


                                            // Uses the same rank-to-tier rule as the in-circle
                                            // quest markers, so a pointer's icon matches the
                                            // marker it leads to.
                                            int level = (int) (WinterSun.getInstance().getConnection().getPlayer().level);
                                            int priority = quest.getRank();
                                            Bitmap dot = null;
                                            if (priority > level + 5) {
                                                dot = healthFullTile.bitmap;
                                            } else if (priority > level + 1) {
                                                dot = healthHighTile.bitmap;
                                            } else if (priority < level) {
                                                dot = healthLowTile.bitmap;
                                            } else {
                                                dot = healthMidTile.bitmap;

                                            }

                                            float pointerX = (float) ((this.mapSize * this.density / 2 / scaleFinal) + Math.cos(angle) * ((this.radius + 12) * this.density / scaleFinal));
                                            float pointerY = (float) (((this.mapSize * this.density) / 2) / scaleFinal + Math.sin(angle) * ((this.radius + 12) * this.density / scaleFinal));


                                            paint.setAlpha(210);

                                                computeViewBounds(pointerX, pointerY, scaleFinal);
                                                canvas.drawBitmap(dot, null, viewBounds, paint);

                                            float arrowX = (float) ((this.mapSize * this.density / 2 / scaleFinal) + Math.cos(angle) * ((this.radius + 16) * this.density / scaleFinal));
                                            float arrowY = (float) (((this.mapSize * this.density) / 2) / scaleFinal + Math.sin(angle) * ((this.radius + 16) * this.density / scaleFinal));
                                            canvas.save();
                                            canvas.rotate((float) Math.toDegrees(angle) + 135, arrowX, arrowY);

                                                computeViewBounds(arrowX, arrowY, scaleFinal);
                                                canvas.drawBitmap(arrowTile.bitmap, null, viewBounds, paint);

                                            canvas.restore();

                                        }


                                    }
                                }


                            }

                        }
                    }
                }

            }

            canvas.restore();

            canvas.save();
            canvas.clipPath(clipPath);
            canvas.scale(scaleFinal, scaleFinal);


            // Throttles server requests: each run pushes lastRefresh 15 000 ms into the future, so
            // a refresh happens at most once every 15 seconds, however often draw is called.
            if (System.currentTimeMillis() > lastRefresh) {
                lastRefresh = System.currentTimeMillis() + (60 * 1000) / 4;
                quests = connection.getQuests();

                if (quests != null) {

                    for (ItemGroup quest : quests) {
                        if (quest != null) {

                            // Only quests whose label is still null are requested, so quests that
                            // already have a label cause no further request traffic.
                            if (quest.getLabel() == null) {
                                connection.requestRecord(quest, null);

                            }


                        }
                    }

                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                    }
                };
                connection.requestFriendList(runnable);

            }

            // Closes the third save; the clip and scale set for it are not used by any drawing.
            canvas.restore();


        } catch (Throwable ex) {
            DebugLog.logError(ex);

        }
    }

    /**
     * Scans every visible-layer entry, whatever its blocked flag, and returns the one closest to
     * the player in world units. Because the comparison is strict, ties keep the first entry. An
     * empty array returns null, and entries that throw are logged and skipped.
     */
    public Point findNearestMarker(Player self) {
        ServerConnection connection = WinterSun.getInstance().getConnection();
        BlockedTile[] markers = connection.getVisibleLayers();
        Point nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BlockedTile marker : markers) {
            try {
                double distance = AppUtils.distance(self.posX, self.posY, marker.tileX, marker.tileY);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Point(marker.tileX, marker.tileY);
                }
            } catch (Throwable ex) {
                DebugLog.logError(ex);
            }
        }
        return nearest;
    }

    public void updateMapBitmap() {

        // Without a player or a map name, the current bitmap and mapName are left as they are.
        Player player = WinterSun.getInstance().getConnection().getPlayer();
        if (player == null) {
            return;
        }
        if (player.getMapName() != null) {
            // The bitmap is reloaded only when the map name changes, so repeated calls from draw
            // cost a string comparison.
            if (!player.getMapName().equals(mapName)) {
                mapBitmap = null;
                mapName = WinterSun.getInstance().getConnection().getPlayer().getMapName();
                // The asset file is tried first, then a file of the same name in the cache
                // directory, both scaled to 300*density square. If both fail, mapName is still
                // updated, so no reload is attempted until the player changes maps.
                mapBitmap = BitmapUtils.loadScaledAsset("maps" + File.separator + mapName + ".png", (int) (300 * density), (int) (300 * density));
                if (mapBitmap == null) {
                    Resources resources = WinterSun.getInstance().getResources();
                    mapBitmap = BitmapUtils.loadFileScaled(resources, new File(WinterSun.getInstance().getCacheDir() + File.separator + mapName + ".png"), Bitmap.Config.ARGB_4444, (int) (300 * density), (int) (300 * density));
                }
            }
        }
    }

}
