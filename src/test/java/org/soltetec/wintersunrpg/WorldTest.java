package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.standin.GameServerStandIn.Hero;
import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.views.gl.GLSprite;

/** The map, walking, map changes, areas, other characters, tapping the world, minimaps. */
public class WorldTest extends ClientHarness {

    private GameView view() {
        return GameView.getGameView();
    }

    /** Holds a key (DPAD/WASD) down for ms, then lets it go. */
    private void walk(int code, long ms) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(ms);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    /** The sprite that shows map cell x, y on a layer (waits for the layers' redraw). */
    private GLSprite cell(int layer, int x, int y) {
        GLSprite[] found = new GLSprite[1];
        waitUntil("cell " + x + "," + y + " on screen", () -> {
            for (GLSprite s : view().layers[layer].sprites) {
                if (s.tileX == x && s.tileY == y) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void mapDisplay() {
        enterGame("Tess", "Tessa", "Knight");
        GameView v = view();
        assertEquals("snow1", v.mapName);
        assertEquals(5, v.layers.length);
        standAt(5.5, 19.5);
        // the camera follows the player: it is centred on them
        assertEquals(5.5 - v.screenWidth / 2.0 - 0.5, v.cameraX, 0.01);
        assertEquals(19.5 - v.screenHeight / 2.0 - 0.5, v.cameraY, 0.01);
        // tile layers: the stone path of layer 2, the wall and a tree of layer 3, the canopy of layer 4
        assertEquals(32, cell(2, 10, 12).resourceId);
        assertEquals(30, cell(3, 0, 10).resourceId);
        assertEquals(35, cell(3, 12, 25).resourceId);
        assertEquals(33, cell(4, 12, 24).resourceId);
        // beside the map layer 0 shows the background tile
        assertEquals(5, cell(0, -1, 15).resourceId);
        // the pond's water animates
        GLSprite pond = cell(0, 4, 21);
        int first = pond.resourceId;
        assertTrue(first + " is water", first >= 142 && first <= 158);
        waitUntil("the next water frame", () -> pond.resourceId != first);
        // dragging the map moves the camera
        double before = v.cameraX;
        touch(MotionEvent.ACTION_DOWN, 160, 100);
        touch(MotionEvent.ACTION_MOVE, 120, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 100);
        assertTrue(before + " -> " + v.cameraX, v.cameraX > before + 1);
        touch(MotionEvent.ACTION_UP, 60, 100);
    }

    @Test
    public void walking() {
        enterGame("Walt", "Walter", "Knight");
        standAt(8.5, 8.5);
        Hero hero = server.getHero("Walter");
        // the on-screen pad: its right arrow (pad 160 dp square, 220 dp above the bottom, three rows and columns)
        int top = view().getHeight() - 220;
        touch(MotionEvent.ACTION_DOWN, 135, top + 80);
        idle(300);
        touch(MotionEvent.ACTION_UP, 135, top + 80);
        idle(300);
        assertTrue("walked east: " + me().posX, me().posX > 9);
        waitUntil("the position on the server", () -> hero.x == me().posX && hero.y == me().posY);
        // WASD / DPAD keys: W walks up (north, y falls)
        double y = me().posY;
        walk(KeyEvent.KEYCODE_W, 400);
        assertTrue("walked north: " + me().posY, me().posY < y - 0.3);
        waitUntil("the position on the server", () -> hero.y == me().posY);
        // the server corrects the position
        standAt(12.5, 9.5);
        assertEquals(12.5, hero.x, 0);
    }

    // Rule: with tap lock the player walks on after the finger lifts (the pad's centre stops him); without
    // always-run a press walks and a second press on the same arrow within 450 ms runs
    @Test
    public void padTapLockAndDoubleTapRun() {
        prefs().edit().putBoolean("tapLock", true).putBoolean("alwaysRun", false).commit();
        enterGame("Pat", "Patrick", "Knight");
        standAt(8.5, 9.5);
        int top = view().getHeight() - 220;
        touch(MotionEvent.ACTION_DOWN, 135, top + 80);
        touch(MotionEvent.ACTION_UP, 135, top + 80);
        idle(100);
        assertTrue(!me().running);
        double x = me().posX;
        idle(300);
        assertTrue("walks on: " + me().posX, me().posX > x + 0.3);
        touch(MotionEvent.ACTION_DOWN, 80, top + 80);
        touch(MotionEvent.ACTION_UP, 80, top + 80);
        idle(200);
        double stopped = me().posX;
        idle(300);
        assertEquals(stopped, me().posX, 0);
        touch(MotionEvent.ACTION_DOWN, 135, top + 80);
        touch(MotionEvent.ACTION_UP, 135, top + 80);
        touch(MotionEvent.ACTION_DOWN, 135, top + 80);
        touch(MotionEvent.ACTION_UP, 135, top + 80);
        assertTrue(me().running);
    }

    // Rule: the compact pad (setting "oldController"): 160x120 dp, up arrow in the top half, left/down/right below
    @Test
    public void compactPad() {
        prefs().edit().putBoolean("oldController", true).commit();
        enterGame("Cole", "Colette", "Knight");
        standAt(8.5, 10.5);
        int bottom = view().getHeight();
        touch(MotionEvent.ACTION_DOWN, 80, bottom - 130);
        idle(300);
        touch(MotionEvent.ACTION_UP, 80, bottom - 130);
        idle(200);
        assertTrue("walked north: " + me().posY, me().posY < 10.2);
        double x = me().posX;
        touch(MotionEvent.ACTION_DOWN, 135, bottom - 70);
        idle(300);
        touch(MotionEvent.ACTION_UP, 135, bottom - 70);
        idle(200);
        assertTrue("walked east: " + me().posX, me().posX > x + 0.3);
    }

    // Rule: walls stop the player
    @Test
    public void blockedTilesStopThePlayer() {
        enterGame("Walt", "Walter", "Knight");
        standAt(16.5, 7.5);
        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 800);
        assertTrue("stopped before the lodge wall at x 19: " + me().posX, me().posX < 19 && me().posX > 17.5);
        standAt(3.5, 10.5);
        walk(KeyEvent.KEYCODE_A, 800);
        assertTrue("stopped before the border wall: " + me().posX, me().posX >= 1);
    }

    // Rule: the camera follows the player but stays within the map (at most 5 tiles beyond the near edges)
    @Test
    public void cameraClamp() {
        enterGame("Cam", "Camilla", "Knight");
        GameView v = view();
        standAt(1.5, 1.5);
        assertEquals(-5, v.cameraX, 0);
        assertEquals(-5, v.cameraY, 0);
        standAt(30.5, 30.5);
        assertEquals(32 - v.screenWidth + 4, v.cameraX, 0);
        assertTrue("clamped below the far edge: " + v.cameraY, v.cameraY < 30.5 - v.screenHeight / 2.0 - 0.5);
    }

    @Test
    public void mapChangeThroughTheLodgeDoor() {
        enterGame("Walt", "Walter", "Knight");
        standAt(20.5, 9.5);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        waitFor("Changing area");
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
        waitUntil("the inn", () -> "inn1".equals(view().mapName) && "inn1".equals(me().getMapName()));
        // the renderer (the GL thread's part) loads the new map's textures, then the change ends
        waitUntil("the change to end", () -> {
            drawFrame();
            return find("Changing area", false) == null && !game.isPaused();
        });
        assertEquals("inn1", server.getHero("Walter").map);
        assertEquals(4, (int) me().posX);
        assertEquals(10, (int) me().posY);
        // the inn's people are there, the village's are left behind
        npc("Innkeeper Bram");
        for (NPC n : GameWorld.getNpcs()) {
            assertNotEquals("Elder Rowan", n.getName());
        }
    }

    // The key let go while the inn door takes me out; the stop names the inn, and I still land at the village door.
    @Test
    public void keyReleasedDuringAMapChange() {
        server.setStartMap("inn1");
        enterGame("Ina", "Inara", "Knight");
        standAt(4.5, 11.5);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        waitFor("Changing area");
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
        waitUntil("the change to end in the village", () -> {
            drawFrame();
            return "snow1".equals(me().getMapName()) && find("Changing area", false) == null && !game.isPaused();
        });
        idle(500);
        assertEquals(20, (int) me().posX);
        assertEquals(9, (int) me().posY);
        assertEquals(20, (int) server.getHero("Inara").x);
    }

    @Test
    public void areaDiscovery() {
        enterGame("Dora", "Dorian", "Knight");
        drawFrame();
        assertEquals("Frostvale", view().mapConfig.name);
        standAt(1.5, 15.5);
        idle(1500);
        drawFrame();
        assertEquals("", view().mapConfig.name);
        standAt(5.5, 15.5);
        idle(1500);
        drawFrame();
        waitFor("Discovered\nFrostvale");
        closeMessages();
        assertEquals(9, view().mapConfig.scheme);
        // only once per character
        standAt(1.5, 15.5);
        idle(1500);
        drawFrame();
        standAt(5.5, 15.5);
        idle(1500);
        drawFrame();
        idle(300);
        assertEquals(null, find("Discovered\nFrostvale", false));
    }

    @Test
    public void tappingTheWorld() {
        enterGame("Tap", "Tapper", "Knight");
        // a character: it is selected and its action buttons show
        standAt(9.5, 12.5);
        NPC elder = npc("Elder Rowan");
        tapWorld(elder.getX(), elder.getY());
        assertEquals(elder, game.getSelectedCharacter());
        assertEquals(View.VISIBLE, ((View) field(game, "questButton")).getVisibility());
        // a sign shows its text from the server
        standAt(9, 8.5);
        tapWorld(10.5, 6.5);
        waitFor("Frostvale. The Frozen Tankard is just east of here.");
        closeMessages();
        // an oracle opens its window with the topics from the server
        NPC oracle = npc("Oracle");
        standAt(oracle.getX() - 1.5, oracle.getY() + 2.5);
        tapWorld(oracle.getX(), oracle.getY());
        waitFor("Oracle");
        waitFor("The realm");
    }

    // A tall character (scaled above 1.1, drawn a tile taller) is picked where it is drawn, not from empty
    // ground well above it
    @Test
    public void tallCharacterPickedWhereDrawn() throws Exception {
        enterGame("Tal", "Talia", "Knight");
        standAt(5.5, 11.5);
        Bot bot = new Bot(server, "Vera", "Veronica");
        waitUntil("Veronica on the map", () -> player("Veronica") != null && player("Veronica").getFaction().equals("Protectorate"));
        Player vera = player("Veronica");
        vera.setScale(1.5);
        vera.setSpeedScale(1.5);
        tapWorld(vera.getX(), vera.getY() - 3);
        assertNull(game.getSelectedCharacter());
        tapWorld(vera.getX(), vera.getY() - 1);
        assertEquals(vera, game.getSelectedCharacter());
        bot.quit();
    }

    @Test
    public void minimapAndMapWindow() {
        enterGame("Mapp", "Mapper", "Knight");
        standAt(8.5, 8.5);
        // the HUD's round minimap: the map picture centred on the player, the lodge door (exit to the inn) marked
        List<String> hud = drawHud();
        int at = hud.indexOf("bitmap 300x300 at 348,348");
        assertTrue(hud.toString(), at >= 0);
        // 300 px over 32 tiles: the door at (20,8) is 187.5, 75 px into the picture
        assertTrue(hud.toString(), hud.contains("icon 16 at 536,423"));
        // walking east 4 tiles moves the picture 37.5 px west
        standAt(12.5, 8.5);
        hud = drawHud();
        assertTrue(hud.toString(), hud.contains("bitmap 300x300 at 311,348") && hud.contains("icon 16 at 498,423"));
        // the Map window (main menu, Mini Map): own name and dot at 280 px / 32 tiles, the position in tiles
        game.openOptionsMenu();
        idle(300);
        android.widget.ListView menu = views(android.widget.ListView.class).get(0);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((org.soltetec.wintersunrpg.utils.MenuEntry) menu.getItemAtPosition(i)).getLabel().equals("Mini Map")) {
                menu.performItemClick(null, i, i);
            }
        }
        waitFor("Map");
        RecordingCanvas window = new RecordingCanvas();
        ((View) field(game, "mapWindow")).draw(window);
        assertTrue(window.calls.toString(), window.calls.contains("text Mapper 109,63") && window.calls.contains("circle 109,74")
                && window.calls.contains("text 12,8 10,280"));
    }

    private List<String> drawHud() {
        RecordingCanvas hud = new RecordingCanvas();
        views(WinterSun.GameOverlayView.class).get(0).draw(hud);
        return hud.calls;
    }

    /** A canvas that notes what is drawn on it. */
    static final class RecordingCanvas extends android.graphics.Canvas {
        final java.util.List<String> calls = new java.util.ArrayList<>();

        RecordingCanvas() {
            super(android.graphics.Bitmap.createBitmap(400, 500, android.graphics.Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, android.graphics.Paint paint) {
            calls.add("text " + text + " " + (int) x + "," + (int) y);
        }

        @Override
        public void drawCircle(float x, float y, float r, android.graphics.Paint paint) {
            calls.add("circle " + (int) x + "," + (int) y);
        }

        @Override
        public void drawBitmap(android.graphics.Bitmap b, float x, float y, android.graphics.Paint paint) {
            calls.add("bitmap " + b.getWidth() + "x" + b.getHeight() + " at " + (int) x + "," + (int) y);
        }

        @Override
        public void drawBitmap(android.graphics.Bitmap b, android.graphics.Rect src, android.graphics.RectF dst, android.graphics.Paint paint) {
            calls.add("icon " + b.getWidth() + " at " + (int) dst.centerX() + "," + (int) dst.centerY());
        }
    }
}
