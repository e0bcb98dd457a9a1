package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileCache;
import org.soltetec.wintersunrpg.views.GameView;

import effects.Decal;

/** What the renderer computes (tint, weather, particles, decals, shake) and which tracks SoundManager is asked to play. */
public class RenderTest extends ClientHarness {

    private static Object get(Class<?> c, Object of, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The tint the last frame cleared the light map to (hundredths). */
    private float[] lastClearColour() {
        synchronized (glCalls) {
            for (int i = glCalls.size() - 1; i >= 0; i--) {
                String c = glCalls.get(i);
                if (c.startsWith("glClearColor[")) {
                    String[] v = c.substring(13, c.length() - 1).split(", ");
                    return new float[] {Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3])};
                }
            }
        }
        throw new AssertionError("no glClearColor");
    }

    private List<Object> particles() {
        List<Object> live = new ArrayList<>();
        for (Object p : (Object[]) get(org.soltetec.wintersunrpg.views.gl.GameRenderer.class, GameView.getGameView().renderer, "particles")) {
            if (p != null) {
                live.add(p);
            }
        }
        return live;
    }

    @Test
    public void dayNightWeatherParticlesDecalsShake() {
        enterGame("Rena", "Renata", "Knight");
        GameView v = GameView.getGameView();
        // weather: the stand-in snows on snow1 (98 → 2): snowflakes fall
        framesUntil("snowflakes", () -> GameWorld.snowflakes[0].alpha > 0);
        // day/night (each forced time makes the next frame run the check; each check fades the tint one hundredth):
        // a snow night fades toward (20,20,37,0), so the light map's alpha stops at 0 ...
        for (int i = 0; i < 15; i++) {
            v.setForcedTime(200);
            drawFrame();
        }
        float[] night = lastClearColour();
        assertEquals(0, night[3], 0);
        assertTrue(java.util.Arrays.toString(night), night[0] > 0);
        // ... the day toward (100,100,100,100)
        for (int i = 0; i < 15; i++) {
            v.setForcedTime(3000);
            drawFrame();
        }
        assertTrue(lastClearColour()[3] > 0.1f);
        // ambient particles: the Ferryman (a Teleport NPC) gives off fading sparks every 80 ticks
        waitUntil("the teleporter's particles", () -> particles().stream().anyMatch(p -> p.getClass().getSimpleName().equals("FadeParticle")));
        // a decal of type 22 (explosion): shake, one explosion and ten debris particles
        int count = particles().size();
        double cameraX = v.cameraX;
        org.soltetec.wintersunrpg.characters.Player me = GameWorld.getInstance().getLocalPlayer();
        v.renderer.triggerEffect(new Decal((float) me.posX + 2, (float) me.posY, 0, 1000, false, false, "", Decal.STRATEGY_EXPLOSION, "", false));
        assertTrue(particles().size() >= count + 11);
        waitUntil("the shake", () -> v.cameraX != cameraX);
    }

    // A decal whose second target is not on the map stops no other decal: a follower added before it still
    // follows the player
    @Test
    public void decalWithAbsentSecondTarget() {
        enterGame("Dex", "Dexter", "Knight");
        standAt(8.5, 8.5);
        org.soltetec.wintersunrpg.characters.Player me = GameWorld.getInstance().getLocalPlayer();
        Decal follower = new Decal(2, 2, 5, Long.MAX_VALUE, false, false, String.valueOf(me.getId()), Decal.STRATEGY_FOLLOWER, "", false);
        GameWorld.addDecal(follower);
        GameWorld.addDecal(new Decal(12, 12, 5, Long.MAX_VALUE, false, false, "", Decal.STRATEGY_RED_TRAIL, "424242", false));
        waitUntil("the follower at the player", () -> follower.x == 9 && follower.y == 9);
    }

    // Rule: a tile is cached for its group, not for its number alone
    @Test
    public void tilesCachedByGroup() {
        launch();
        waitUntil("the tiles group's tile", () -> TileCache.getTile("tiles", 10, 0, 0, false) != null);
        TileBitmap tile = TileCache.getTile("tiles", 10, 0, 0, false);
        waitUntil("the snow1 group's tile", () -> TileCache.getTile("snow1", 10, 0, 0, false) != null);
        assertNotSame(tile, TileCache.getTile("snow1", 10, 0, 0, false));
    }

    // Rule: the weather kind picks the effect and its sound (1 and 4 rain, 2 snow, 3 leaves)
    @Test
    public void weatherKinds() {
        enterGame("Wes", "Wesley", "Knight");
        GameView v = GameView.getGameView();
        v.setWeather(1);
        framesUntil("rain", () -> GameWorld.sparkles[0].alpha > 0);
        assertEquals("rain.mp3", track("environmentTrackName"));
        v.setWeather(3);
        framesUntil("leaves", () -> GameWorld.leaves[0].alpha > 0);
        assertNull(track("environmentTrackName"));
        v.setWeather(4);
        assertEquals("rain.mp3", track("environmentTrackName"));
    }

    @Test
    public void musicAndAmbienceByScheme() {
        enterGame("Mel", "Melody", "Knight");
        GameView v = GameView.getGameView();
        // snow1 (scheme snow1): howling wind, no music
        v.setForcedTime(3000);
        drawFrame();
        assertEquals("howlingWind1.mp3", track("ambientTrackName"));
        assertNull(track("musicTrackName"));
        // the inn (scheme inn): bustle and the pub's music
        standAt(20.5, 9.5);
        walk(android.view.KeyEvent.KEYCODE_W, 400);
        waitUntil("the inn", () -> "inn1".equals(v.mapName));
        framesUntil("the map change to end", () -> !game.isPaused());
        v.setForcedTime(3000);
        drawFrame();
        assertEquals("bustle.mp3", track("ambientTrackName"));
        assertEquals("pub.mp3", track("musicTrackName"));
    }

    private void framesUntil(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, () -> {
            drawFrame();
            return condition.getAsBoolean();
        });
    }

    /** The track SoundManager was last asked to play of a kind (its field). */
    private static String track(String field) {
        return (String) get(SoundManager.class, null, field);
    }

    private void walk(int code, long ms) {
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        idle(ms);
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        idle(300);
    }
}
