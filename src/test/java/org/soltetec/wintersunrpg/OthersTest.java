package org.soltetec.wintersunrpg;

import org.junit.Test;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;

/** Other players and NPCs appear, move, wander and leave. */
public class OthersTest extends ClientHarness {

    @Test
    public void othersAppearMoveAndLeave() throws Exception {
        enterGame("Otto", "Ottoman", "Knight");
        // the map's NPCs appear; the pig wanders about its home
        NPC pig = npc("Pig");
        double px = pig.getX(), py = pig.getY();
        waitUntil("the pig to wander", () -> pig.getX() != px || pig.getY() != py);
        // another player comes (a second connection to the stand-in), walks east, and leaves
        Bot bot = new Bot(server, "Vera", "Veronica");
        waitUntil("Veronica on the map", () -> player("Veronica") != null);
        Player vera = player("Veronica");
        double x = vera.posX;
        bot.send(15, 1000, true);
        waitUntil("Veronica walking east", () -> vera.posX > x + 1);
        bot.quit();
        waitUntil("Veronica gone", () -> player("Veronica") == null);
    }
}
