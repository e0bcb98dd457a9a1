package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.soltetec.wintersunrpg.gamestate.GameWorld;

/** J1–J8: start, start screen, account creation, login, guest, characters, entering the game. */
public class SessionTest extends ClientHarness {

    @Test
    public void entersTheGameWithAStoredCharacter() {
        enterGame("Bob", "Bobby", "Knight");
        System.out.println("SCREEN " + screen());
        assertEquals("Bobby", GameWorld.getInstance().getLocalPlayer().getName());
    }
}
