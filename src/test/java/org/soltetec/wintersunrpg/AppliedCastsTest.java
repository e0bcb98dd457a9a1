package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.views.GameView;

/** J24: the applied casts window. */
public class AppliedCastsTest extends ClientHarness {

    // J24
    @Test
    public void appliedCastsWindow() {
        enterGame("Dora", "Dorian", "Knight");
        server.giveItem("Dorian", "chest.txt", 1);
        waitUntil("the chest in the inventory", () -> game.getConnection().getItem("chest.txt") != null);
        game.getConnection().removeItem(game.getConnection().getItem("chest.txt"), 5);
        waitUntil("the armour cast on me", () -> GameWorld.getInstance().getLocalPlayer().getEffects().size() == 1);

        // A finger tap on the strip above the bottom-right corner of the map.
        View map = GameView.getGameView();
        float x = map.getWidth() - 40 * WinterSun.scale, y = map.getHeight() - 60 * WinterSun.scale;
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("Applied Casts");
        ListView list = views(ListView.class).get(0);
        idle(200);
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.mfirstLine);
        assertEquals("casts", row.getText().toString());
        assertEquals(1, list.getCount());
    }
}
