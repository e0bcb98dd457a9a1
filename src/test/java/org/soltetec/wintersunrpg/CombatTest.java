package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.standin.GameServerStandIn.Hero;

/** Targeting, actions, fighting an NPC, death and revival. */
public class CombatTest extends ClientHarness {

    /** A living NPC of this name (a slain one stays on the map for a while). */
    private NPC liveNpc(String name) {
        NPC[] found = new NPC[1];
        waitUntil(name + " on the map", () -> {
            for (NPC n : GameWorld.getNpcs()) {
                if (n.getName().equals(name) && n.getHealth() > 0) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(Actor a, String text) {
        for (Entity e : a.getBubbles() == null ? new Entity[0] : a.getBubbles()) {
            if (text.equals(e.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void targetActAttackDieAndRevive() {
        enterGame("Cara", "Carina", "Knight");
        Hero hero = server.getHero("Carina");
        GameWorld world = GameWorld.getInstance();
        NPC boar = liveNpc("Wild Boar");
        tapOn(boar);
        button("itemPanelA").performClick();
        waitUntil("the boar targeted on the server", () -> hero.targetId == boar.getId());
        assertEquals(boar, world.getSelectedTarget());
        button("itemPanelA").performClick();
        waitUntil("the target dropped", () -> world.getSelectedTarget() == null);
        assertEquals(-1, hero.targetId);

        // B starts the fight: the cooldown ring, damage numbers over the boar, battle-log lines, the boar dies.
        button("itemPanelB").performClick();
        waitUntil("the cooldown ring on A", () -> !((View) field("itemPanelA")).isEnabled());
        waitUntil("the boar slain", () -> boar.getHealth() == 0);
        assertTrue(shows(boar, "-5"));
        assertTrue(shows(world.getLocalPlayer(), "-3"));
        button("chatButton").performClick();
        idle(300);
        ChatPanel.getInstance().switchTab(ChatPanel.TAB_BATTLE);
        idle(300);
        assertTrue(screen(), screen().contains("You hit Wild Boar for 5 damage"));
        button("chatButton").performClick();

        // C rests: the ring on B, health comes back.
        double before = hero.health;
        button("itemPanelC").performClick();
        waitUntil("the rest ring on B", () -> !((View) field("itemPanelB")).isEnabled());
        waitUntil("health regained", () -> world.getLocalPlayer().getHealth() > before);

        // Fighting the other boar with 2 health left: death, the Revive dialog, revival.
        hero.health = 2;
        NPC other = liveNpc("Wild Boar");
        tapOn(other);
        button("itemPanelB").performClick();
        waitFor("Revive?");
        assertTrue(world.getLocalPlayer().isDead());
        click("Click to Resurrect");
        waitUntil("revived", () -> !hero.isDead() && world.getLocalPlayer().getHealth() > 0);
        assertNull(find("Revive?", false));
    }

    /** Dies by the /die chat command, then presses a move key. */
    private void dieAndTryToMove() {
        button("chatButton").performClick();
        idle(300);
        say("/die");
        waitFor("Revive?");
        button("chatButton").performClick();
        idle(300);
        ShadowToast.reset();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
        waitForToast("You cannot move when you are dead, you will be resurrected in a few minutes");
    }

    // Each death tells a player who tries to walk why he cannot, not only the first
    @Test
    public void deadMoveToldAfterEachDeath() throws Exception {
        enterGame("Dora", "Dorian", "Knight");
        Hero hero = server.getHero("Dorian");
        dieAndTryToMove();
        // a second death notice while the Revive window is open (its close and show wait for the main
        // thread): one window, which reviving closes
        game.getConnection().sendDie();
        Thread.sleep(1000);
        idle(500);
        click("Click to Resurrect");
        waitUntil("revived", () -> !hero.isDead() && me().getHealth() > 0);
        idle(500);
        assertNull(find("Revive?", false));
        double x = me().posX;
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        idle(400);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
        waitUntil("walked east", () -> me().posX > x);
        dieAndTryToMove();
    }
}
