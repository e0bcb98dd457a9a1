package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.soltetec.wintersunrpg.gui.equip.EquipSlot;
import org.soltetec.wintersunrpg.utils.MenuEntry;
import org.soltetec.wintersunrpg.views.GameView;

/** The applied casts window. */
public class AppliedCastsTest extends ClientHarness {

    @Test
    public void appliedCastsWindow() {
        enterGame("Dora", "Dorian", "Knight");
        server.giveItem("Dorian", "chest.txt", 1);
        waitUntil("the chest in the inventory", () -> game.getConnection().getItem("chest.txt") != null);

        // Worn through the Equipment window: the chest from the strip onto the chest slot, OK on the binding.
        button("menuButton").performClick();
        idle(200);
        ListView menu = views(ListView.class).get(0);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuEntry) menu.getItemAtPosition(i)).getLabel().equals("Equipment")) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        waitFor("Player Stats:");
        for (EquipSlot e : views(EquipSlot.class)) {
            if (e.getItem() != null && e.getItem().getDisplayName().equals("Leather Chest")) {
                e.performClick();
            }
        }
        for (EquipSlot e : views(EquipSlot.class)) {
            if (e.getSlot() == EquipSlot.SLOT_CHEST) {
                e.performClick();
            }
        }
        click("OK");
        waitUntil("the chest worn", () -> "chest.txt".equals(server.getHero("Dorian").equipment.get(5)));
        // A moment later the window is closed and the cast is still on me.
        idle(2500);
        click("x");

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
