package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.views.gl.GLSprite;

/** Animated tiles after a scroll, leaving an instance, name labels by rivalry, sound effects, using a switch. */
public class WorldMoreTest extends ClientHarness {

    /** The resource drawn at map cell x, y of a layer, -1 when none (after the layers' redraw). */
    private static int cell(int layer, int x, int y) {
        for (GLSprite s : GameView.getGameView().layers[layer].sprites) {
            if (s.tileX == x && s.tileY == y) {
                return s.resourceId;
            }
        }
        return -1;
    }

    // The minimap puts other characters at their own x and y (the Oracle at 9,15: 9.375 px a tile from the map's origin)
    @Test
    public void minimapCharactersInPlace() {
        enterGame("Mapp", "Mapper", "Knight");
        standAt(8.5, 8.5);
        WorldTest.RecordingCanvas hud = new WorldTest.RecordingCanvas();
        views(WinterSun.GameOverlayView.class).get(0).draw(hud);
        assertTrue(hud.calls.toString(), hud.calls.contains("icon 16 at 433,489"));
    }

    // The pond's water (3..6 x 20..23) goes on moving after the view scrolls: each of its cells shows a new frame
    @Test
    public void animatedTilesAfterScroll() {
        enterGame("Wade", "Wade", "Knight");
        standAt(5.5, 19.5);
        int first = cell(0, 4, 21);
        waitUntil("the water moving", () -> cell(0, 4, 21) != first);
        standAt(8.5, 19.5);
        GameView v = GameView.getGameView();
        waitUntil("the camera at rest", () -> Math.abs(v.cameraX - (8.5 - v.screenWidth / 2.0 - 0.5)) < 0.01);
        int[] before = new int[16];
        boolean[] moved = new boolean[16];
        for (int i = 0; i < 16; i++) {
            before[i] = cell(0, 3 + i % 4, 20 + i / 4);
        }
        waitUntil("every water cell on a new frame", () -> {
            boolean all = true;
            for (int i = 0; i < 16; i++) {
                moved[i] |= cell(0, 3 + i % 4, 20 + i / 4) != before[i];
                all &= moved[i];
            }
            return all;
        });
    }

    // Using a switch (snow1's gate lever at 4,10: on, it shows the lever tile 40 and a gate wall 30 at 5,10)
    @Test
    public void usingASwitch() {
        enterGame("Lev", "Levin", "Knight");
        standAt(2.5, 12.5);
        waitUntil("the lever known", () -> GameWorld.getInstance().findChunk(4, 10) != null);
        assertTrue(cell(3, 5, 10) != 30);
        tapWorld(4.5, 10.5);
        waitUntil("the gate shut", () -> cell(3, 5, 10) == 30 && cell(3, 4, 10) == 40);
        // the lever's lower cell works it too: open again
        tapWorld(4.5, 11.5);
        waitUntil("the gate open", () -> cell(3, 5, 10) != 30);
        // too far away: the client asks nothing
        standAt(9.5, 12.5);
        tapWorld(4.5, 10.5);
        idle(300);
        assertEquals("Too far away from switch!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!GameWorld.getInstance().findChunk(4, 10).enabled);
    }

    /** Holds a key (DPAD/WASD) down for ms, then lets it go. */
    private void walk(int code, long ms) {
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        idle(ms);
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        idle(300);
    }

    /** The sound ids SoundManager has played on its SoundPool so far (Robolectric's record of play calls). */
    @SuppressWarnings("unchecked")
    private static java.util.Set<Integer> played() {
        try {
            java.lang.reflect.Field pool = SoundManager.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            Object shadow = org.robolectric.shadow.api.Shadow.extract(pool.get(SoundManager.getInstance()));
            java.lang.reflect.Field list = shadow.getClass().getDeclaredField("playedSounds");
            list.setAccessible(true);
            java.util.Set<Integer> ids = new java.util.TreeSet<>();
            for (org.robolectric.shadows.ShadowSoundPool.Playback p : new java.util.ArrayList<>(
                    (java.util.List<org.robolectric.shadows.ShadowSoundPool.Playback>) list.get(shadow))) {
                ids.add(p.soundId);
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric's SoundPool loads every file as id 0 (SoundManager's "not loaded yet"); a device gives each its own id. */
    private static void loaded(int[] group, int first) {
        for (int i = 0; i < group.length; i++) {
            group[i] = first + i;
        }
    }

    // Sound effects: footsteps by the ground under the player, blows given and taken
    @Test
    public void soundEffects() {
        enterGame("Sonja", "Sonja", "Knight");
        loaded(SoundManager.stoneIds, 11);
        loaded(SoundManager.grassIds, 21);
        loaded(SoundManager.swordHitIds, 31);
        loaded(SoundManager.hitIds, 41);
        loaded(SoundManager.gruntIds, 51);
        // the stone path (row 8, tile 113): stone steps, no grass
        standAt(4.5, 8.5);
        walk(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 800);
        assertTrue(played().toString(), played().contains(11) && !played().contains(21) && !played().contains(22));
        // the snow beside it: grass steps
        standAt(4.5, 10.5);
        walk(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 800);
        assertTrue(played().toString(), played().contains(21));
        // a fight: my blows ring as sword hits, the boar's on me as a hit and a grunt
        org.soltetec.wintersunrpg.characters.NPC boar = java.util.Arrays.stream(GameWorld.getNpcs())
                .filter(n -> n.getName().equals("Wild Boar")).findFirst().get();
        tapWorld(boar.getX(), boar.getY());
        ((android.view.View) field(game, "itemPanelB")).performClick();
        waitUntil("the boar slain", () -> boar.getHealth() == 0);
        idle(300);
        java.util.Set<Integer> ids = played();
        assertTrue(ids.toString(), ids.stream().anyMatch(i -> i >= 31 && i <= 33) && ids.stream().anyMatch(i -> i == 41 || i == 42)
                && ids.stream().anyMatch(i -> i >= 51 && i <= 55));
    }

    /** The colour of a player's name label (the floating text of kind 2 the renderer draws over them), 0 when none. */
    private static int labelColour(String name) {
        for (Player p : GameWorld.getPlayers()) {
            if (p.getName().equals(name) && p.getBubbles() != null) {
                for (org.soltetec.wintersunrpg.utils.Entity e : p.getBubbles()) {
                    if (e.getState() == 2) {
                        return e.getColor();
                    }
                }
            }
        }
        return 0;
    }

    // Name labels coloured by rivalry: a Druid is a rival of a Knight (Protectorate), another Knight is not
    @Test
    public void nameLabelsByRivalry() throws Exception {
        enterGame("Rhea", "Rhea", "Knight");
        server.addAccount("Dru", "secret1", "dru@example.org");
        server.addHero("Dru", "Druida", "DruidHunter");
        Bot rival = new Bot(server, "Dru", "Druida");
        Bot friend = new Bot(server, "Kit", "Kitty");
        waitUntil("both labelled with their factions", () -> labelColour("Druida") == android.graphics.Color.rgb(255, 128, 128)
                && java.util.Arrays.stream(GameWorld.getPlayers()).anyMatch(p -> p.getName().equals("Kitty") && p.getFaction().equals("Protectorate")));
        assertEquals(android.graphics.Color.rgb(128, 255, 128), labelColour("Kitty"));
        rival.quit();
        friend.quit();
    }

    // Leaving an instance with the instance button (an instance of the inn: the server sends its properties,
    // then the tiles the client asks for)
    @Test
    public void leavingAnInstance() {
        enterGame("Ina", "Inara", "Knight");
        standAt(8.5, 8.5);
        android.view.View button = (android.view.View) field(game, "leaveInstanceButton");
        assertEquals(android.view.View.GONE, button.getVisibility());
        String instance = server.enterInstance("Inara", "inn1");
        waitUntil("the instance", () -> instance.equals(GameView.getGameView().mapName) && instance.equals(me().getMapName()));
        waitUntil("the change to end", () -> {
            drawFrame();
            return !game.isPaused();
        });
        // the inn's walls, from the server
        waitUntil("the instance's tiles", () -> cell(3, 0, 5) == 30);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        waitFor("Leaving area");
        waitUntil("back in the village", () -> {
            drawFrame();
            return "snow1".equals(GameView.getGameView().mapName) && !game.isPaused() && find("Leaving area", false) == null;
        });
        assertEquals(android.view.View.GONE, button.getVisibility());
        assertEquals("snow1", server.getHero("Inara").map);
        assertEquals(8, (int) me().posX);
        assertEquals(8, (int) me().posY);
    }
}
