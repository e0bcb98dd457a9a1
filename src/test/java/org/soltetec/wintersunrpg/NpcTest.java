/*
 * Drives the client through NPC encounters against the test server: each test puts a new hero
 * beside a named NPC, then taps, presses buttons and picks list rows the way a player would. Each
 * test checks both the screen text and the hero's record on the server. standBy has to run first
 * in every test, because it enters the game and waits until the player and the camera have
 * settled. pick finds list rows by their shown text. questDots reaches the minimap through
 * reflection and counts how often it draws one bitmap onto a recording canvas.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.views.GameView;

/** Talking to NPCs, quests, the oracle, the teleport NPC. */
public class NpcTest extends ClientHarness {

    /** Enters the game on snow1 and stands beside the NPC with that name. */
    private NPC standBy(String user, String hero, String npcName) {
        enterGame(user, hero, "Knight");
        NPC n = npc(npcName);
        // The hero is placed one tile west of the NPC, on the same row, so the NPC is right beside
        // it.
        server.moveHero(hero, n.getX() - 1, n.getY());
        // The condition holds when the player's X is within 0.1 of n.getX() - 1; for example, an
        // NPC at 12 needs the player at about 11.
        waitUntil("the player beside " + npcName, () -> Math.abs(GameWorld.getInstance().getLocalPlayer().getX() - n.getX() + 1) < 0.1);
        GameView v = GameView.getGameView();
        // The view counts as still when two readings of the screen origin in world coordinates,
        // taken 150 ms apart, are equal, so later taps are not made while the view still pans.
        waitUntil("the camera still", () -> {
            double x = v.screenToWorldX(0), y = v.screenToWorldY(0);
            idle(150);
            return x == v.screenToWorldX(0) && y == v.screenToWorldY(0);
        });
        return n;
    }

    /** Taps the row of a shown list that carries this text. */
    private void pick(String text) {
        // Waiting for the text first lets the list show its rows before the visible children are
        // searched.
        waitFor(text);
        for (ListView list : views(ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The search looks for the text between brackets, as texts renders each piece, so
                // a longer text that merely includes this one does not match.
                if (StartClient.texts(list.getChildAt(i)).contains("[" + text + "]")) {
                    // Only visible rows exist as children, so the adapter position is the first
                    // visible position plus the child index; child 2 with item 5 at the top is
                    // item 7. The first matching row wins.
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                    idle(200);
                    return;
                }
            }
        }
        // No shown list had the row; the message carries the whole screen text.
        throw new AssertionError("no row " + text + " in " + screen());
    }

    /** Talks to the NPC (its dialogue and, for a quest giver, its quests arrive) and closes the dialogue. */
    private void talkTo(NPC n) throws Exception {
        tapOn(n);
        button("talkButton").performClick();
        // The dialogue has arrived once the NPC object holds one; the extra 300 ms lets what comes
        // with it be handled before the dialog is cancelled.
        waitUntil("the dialogue", () -> n.getDialogue() != null);
        idle(300);
        topDialog().cancel();
        tapOn(n);
    }

    /** How often the map window's minimap draws the quest dot of a quest at the player's level (tile 5663). */
    private int questDots() throws Exception {
        // The minimap is the activity's private hud field, and the dot is its healthMidTile
        // bitmap; the draws are compared by identity, so only that exact bitmap is counted.
        java.lang.reflect.Field hud = WinterSun.class.getDeclaredField("hud");
        hud.setAccessible(true);
        Object miniMap = hud.get(game);
        java.lang.reflect.Field tile = miniMap.getClass().getDeclaredField("healthMidTile");
        tile.setAccessible(true);
        Bitmap dot = ((org.soltetec.wintersunrpg.tile.TileBitmap) tile.get(miniMap)).bitmap;
        int[] hits = {0};
        // Only this drawBitmap overload is overridden, and it only counts, so nothing is painted
        // and draws through other overloads are not counted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
                if (b == dot) {
                    hits[0]++;
                }
            }
        };
        ((org.soltetec.wintersunrpg.gui.MiniMap) miniMap).draw(canvas);
        // The count sits in a one-element array because the anonymous canvas can only capture
        // effectively final locals.
        return hits[0];
    }

    @Test
    public void talkToNpc() throws Exception {
        NPC mira = standBy("Tom", "Tommy", "Trader Mira");
        tapOn(mira);
        View talk = button("talkButton");
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.performClick();
        String said = "Welcome, Tommy! I have potions, swords and armour. You have 100 gold.";
        // The first bracketed word shows up before the full sentence does.
        waitUntil("the dialogue being typed", () -> screen().contains("[Welcome"));
        // The whole sentence is still missing while its start is shown, so the dialogue is typed
        // out over time; waitFor then waits for it to finish.
        assertTrue(screen(), !screen().contains(said));
        waitFor(said);
    }

    @Test
    public void questListWindowJournalAndMarkers() throws Exception {
        NPC rowan = standBy("Quinn", "Quincy", "Elder Rowan");
        assertEquals(0, questDots());
        talkTo(rowan);
        // The quest list opens from the view with id attackButton, which the test waits to see
        // shown after talking to the quest giver.
        View quests = button("attackButton");
        waitUntil("the quest button", () -> quests.getVisibility() == View.VISIBLE);
        quests.performClick();
        waitFor("Available Quests");
        waitFor("Not accepted (Level 1)");
        pick("Boar Trouble");
        waitFor("Quest Info");
        click("Decline");
        // Declining leaves the hero's quest list on the server empty.
        assertTrue(server.getHero("Quincy").quests.isEmpty());
        quests.performClick();
        pick("Boar Trouble");
        click("Accept");
        // The server and the client's connection have to agree, with exactly one quest on the
        // client, before the minimap is checked for the dot.
        waitUntil("the quest accepted", () -> server.getHero("Quincy").quests.contains("boarTrouble")
                && game.getConnection().getQuests().length == 1);
        // the marker: the minimap shows the quest's place on this map, where the boars live
        assertEquals(1, questDots());

        button("menuButton").performClick();
        pick("Quest Journal");
        waitFor("Journal");
        pick("Boar Trouble");
        click("Abandon");
        waitUntil("the quest abandoned", () -> server.getHero("Quincy").quests.isEmpty());

        quests.performClick();
        pick("Boar Trouble");
        click("Accept");
        waitUntil("the quest accepted", () -> server.getHero("Quincy").quests.contains("boarTrouble"));
        // The two hides go in through the server; the idle lets the inventory change reach the
        // client before Complete quest is asked for.
        server.giveItem("Quincy", "hide.txt", 2);
        idle(500);
        quests.performClick();
        pick("Boar Trouble");
        click("Complete quest");
        waitUntil("the quest done", () -> server.getHero("Quincy").questsDone.contains("boarTrouble"));
        assertEquals(125, server.getHero("Quincy").gold);
    }

    @Test
    public void oracleTopicsThenConversation() {
        NPC oracle = standBy("Olga", "Olgana", "Oracle");
        // The Oracle opens its topic list straight from the tap, with no talk button pressed.
        tapOn(oracle);
        waitFor("Oracle");
        waitFor("The realm");
        pick("The boars");
        waitFor("Wild boars roam east of the village. Elder Rowan wants them gone.");
    }

    @Test
    public void teleportNpc() throws Exception {
        NPC ferryman = standBy("Fern", "Fernando", "Ferryman");
        tapOn(ferryman);
        // The Ferryman's options open from the view with id questButton, which is already shown
        // after the tap.
        View options = button("questButton");
        assertEquals(View.VISIBLE, options.getVisibility());
        options.performClick();
        waitFor("Ferryman");
        pick("inn1");
        // The move counts as done only once both the server's record and the client's view name
        // inn1.
        waitUntil("the player on inn1", () -> "inn1".equals(server.getHero("Fernando").map)
                && "inn1".equals(GameView.getGameView().mapName));
    }
}
