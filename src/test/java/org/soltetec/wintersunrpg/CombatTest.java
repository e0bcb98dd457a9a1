package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.views.GameView;

/** J23–J24: targeting, actions, fighting an NPC, death and revival, applied casts. */
public class CombatTest extends ClientHarness {

    @Test
    public void probe() {
        enterGame("Cara", "Carina", "Knight");
        idle(1500);
        GameView v = GameView.getGameView();
        System.out.println("PROBE view " + v.getWidth() + "x" + v.getHeight() + " origin " + GameView.renderOriginX + "," + GameView.renderOriginY + " off " + GameView.offsetX + " tile " + GameView.tileSize);
        for (NPC n : GameWorld.getNpcs()) {
            System.out.println("PROBE npc " + n.getName() + " " + n.getX() + "," + n.getY() + " hp " + n.getHealth());
        }
        System.out.println("PROBE me " + GameWorld.getInstance().getLocalPlayer().getX() + "," + GameWorld.getInstance().getLocalPlayer().getY());
        System.out.println("PROBE screen " + screen());
    }
}
