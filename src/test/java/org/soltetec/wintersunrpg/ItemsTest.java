/*
 * Runs the game client end to end under Robolectric against the test server, covering the
 * inventory, the hot bar, using and equipping items, loot, the shop, trading and crafting. Each
 * test logs a hero in, changes that hero's server record (items, gold, health, bindings) and then
 * taps, clicks and drags the shown views. It then waits until both the screen and the server
 * record show the expected result. The private helpers find menu rows, list rows and equipment
 * slots by their shown labels. They also read hot-bar contents through reflection and build drag
 * events by hand, so the tests depend on visible text and a few internal fields.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.item.Item;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.SubscriberMethod;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.equip.EquipSlot;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import org.soltetec.wintersunrpg.gui.player.PlayerView;
import org.soltetec.wintersunrpg.standin.GameServerStandIn.Hero;
import org.soltetec.wintersunrpg.utils.MenuEntry;
import org.soltetec.wintersunrpg.views.GameView;

/** Inventory, hot-bar, using and equipping items, loot, shop, trade, crafting. */
public class ItemsTest extends ClientHarness {

    /** Picks an entry of the main menu (the menu button, then the row with this label). */
    private void menu(String label) {
        // The menu button opens a list dialog, and after the pause the first shown ListView is
        // taken to be that menu.
        button("menuButton").performClick();
        idle(200);
        ListView list = views(ListView.class).get(0);
        // The label must match exactly. The child index i is the row view at adapter position i
        // only while the list shows from its first row.
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuEntry) list.getItemAtPosition(i)).getLabel().equals(label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle(300);
                return;
            }
        }
        // This is reached only when no row carries the label, so a renamed entry fails here
        // instead of silently clicking nothing.
        throw new AssertionError("no menu entry " + label);
    }

    /**
     * Android's runtime lets EventBus call a public subscriber method of an anonymous class (it checks the member's
     * modifiers only); the JVM also wants the class public. Grants what the device grants to the subscribers now registered.
     */
    @SuppressWarnings("unchecked")
    private static void subscribersCallableAsOnDevice() throws Exception {
        // Walks every subscription the default bus holds, reached through its private
        // subscriptionsByEventType map, and makes each subscriber's Method accessible so invoking
        // it works on the JVM.
        java.lang.reflect.Field byType = EventBus.class.getDeclaredField("subscriptionsByEventType");
        byType.setAccessible(true);
        // This covers only the subscribers that are registered at the moment of the call, which is
        // why the tests call it after opening the inventory and not once at the start.
        for (List<?> subscriptions : ((Map<?, List<?>>) byType.get(EventBus.getDefault())).values()) {
            for (Object subscription : subscriptions) {
                java.lang.reflect.Field sm = subscription.getClass().getDeclaredField("subscriberMethod");
                sm.setAccessible(true);
                java.lang.reflect.Field method = SubscriberMethod.class.getDeclaredField("method");
                method.setAccessible(true);
                ((Method) method.get(sm.get(subscription))).setAccessible(true);
            }
        }
    }

    /** True when a shown text holds this (HTML spaces read as spaces). */
    private boolean shows(String text) {
        // No-break spaces (U+00A0) become plain spaces, so the expected strings can be written
        // with ordinary spaces.
        return screen().replace('\u00a0', ' ').contains(text);
    }

    /** The item a hot-bar slot holds. */
    private static Item slotItem(InventoryItemBox box) {
        // The field is declared on ItemBox, so f.get(box) only works because the box is an
        // ItemBox. An empty slot yields null, and any reflection failure becomes an AssertionError
        // so callers need no throws clause.
        try {
            java.lang.reflect.Field f = org.soltetec.wintersunrpg.gui.items.ItemBox.class.getDeclaredField("item");
            f.setAccessible(true);
            return (Item) f.get(box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects views depth-first in child order. A view that matches is added without searching
     * inside it.
     */
    private static <T extends View> List<T> descendants(View v, Class<T> kind) {
        List<T> all = new ArrayList<>();
        if (kind.isInstance(v)) {
            all.add(kind.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all.addAll(descendants(((ViewGroup) v).getChildAt(i), kind));
            }
        }
        return all;
    }

    /** The row of a shown list whose item has this display name. */
    private int row(ListView list, String name) {
        // Matches on the item's display name, which carries no count: "Healing Potion" finds the
        // row shown as "Healing Potion (x2)".
        for (int i = 0; i < list.getCount(); i++) {
            if (((Item) list.getItemAtPosition(i)).getDisplayName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name + " in " + screen());
    }

    /** Ends a drag that carries this local state over a view, as the window system does: drag started, then drop. */
    private static void drop(View target, Object carried) throws Exception {
        // DragEvent cannot be built with a public constructor, so the obtain overload with the
        // most parameters is picked and its arguments are filled by parameter type.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) {
                obtain = m;
            }
        }
        obtain.setAccessible(true);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            Class<?>[] types = obtain.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // The first parameter, if it is an int, gets the action and every other int gets
                // 0. Floats get 0, booleans false, each Object parameter gets the carried local
                // state and other reference types null.
                args[i] = types[i] == int.class ? (Object) (i == 0 ? action : 0) : types[i] == float.class ? (Object) 0f
                        : types[i] == boolean.class ? (Object) false : types[i] == Object.class ? carried : null;
            }
            // obtain is static, so invoke takes null as its receiver.
            target.dispatchDragEvent((DragEvent) obtain.invoke(null, args));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inventoryDetailsAndHotBar() throws Exception {
        // A new hero starts with two healing potions, as the "(x2)" wait shows. The wait on
        // getItem makes sure the client knows the chest before the inventory opens.
        enterGame("Ed", "Edwin", "Knight");
        // The hero id is part of the hot-bar preference key checked below, so hot-bar choices are
        // kept per hero.
        long id = server.getHero("Edwin").id;
        server.giveItem("Edwin", "chest.txt", 1);
        waitUntil("the chest in the inventory", () -> game.getConnection().getItem("chest.txt") != null);
        button("inventoryButton").performClick();
        waitFor("Inventory");
        waitFor("Healing Potion (x2)");
        ListView list = views(ListView.class).get(0);
        int chest = row(list, "Leather Chest");
        list.performItemClick(list.getChildAt(chest), chest, chest);
        // Both the equip-effects text and the binding note must show, because this chest binds
        // when it is worn (see useAndEquipItems).
        waitUntil("the chest's details", () -> shows("[Leather Chest][Light chest armour][When equipped:") && shows(" Soulbound on equip/use"));
        topDialog().dismiss();
        int potion = row(list, "Healing Potion");
        list.performItemClick(list.getChildAt(potion), potion, potion);
        idle(300);
        assertTrue(screen().startsWith("[Healing Potion][Restores 30 health]"));
        topDialog().dismiss();

        // A long press picks the potion up; dropped on the third hot-bar slot it stays there, for this user.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(potion), potion, potion);
        idle(200);
        // The long press closes the inventory, so the hot bar underneath can take the drop.
        assertNull(find("Inventory", false));
        List<InventoryItemBox> slots = (List<InventoryItemBox>) field("itemList");
        // Index 2 is the third hot-bar box. The carried state is the client's Item for potion.txt.
        drop(slots.get(2), game.getConnection().getItem("potion.txt"));
        idle(300);
        // The key has the form "button-<heroId>-<slot>" and the value is the item key, so here
        // button-<id>-2 holds potion.txt.
        assertEquals("potion.txt", prefs().getString("button-" + id + "-2", ""));
        assertEquals("Healing Potion", slotItem(slots.get(2)).getDisplayName());

        // Logging out and picking the same character again must restore the potion into slot 2
        // itself, not into the first free slot; slot 1 staying empty proves this.
        menu("Logout");
        waitFor("Select Character");
        views(PlayerView.class).get(0).performClick();
        waitUntil("the slot filled again", () -> {
            // itemList is read afresh on every check instead of reusing the earlier list.
            List<InventoryItemBox> again = (List<InventoryItemBox>) field("itemList");
            return slotItem(again.get(2)) != null && slotItem(again.get(2)).getKey().equals("potion.txt") && slotItem(again.get(1)) == null;
        });
    }

    /** The shown equipment slot for a slot number, or the strip entry (SLOT_NONE) holding the named item. */
    private EquipSlot slot(int number, String name) {
        // Several strip boxes share SLOT_NONE, so the name picks one of them. With a null name the
        // first box of that number is returned.
        for (EquipSlot e : views(EquipSlot.class)) {
            if (e.getSlot() == number && (name == null || (e.getItem() != null && e.getItem().getDisplayName().equals(name)))) {
                return e;
            }
        }
        throw new AssertionError("no slot " + number + " " + name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void useAndEquipItems() throws Exception {
        // Health is set to 40 so that each potion's 30 points can be seen: 40 → 70 after the first
        // potion and 70 → 100 after the second.
        enterGame("Gus", "Gustav", "Knight");
        Hero hero = server.getHero("Gustav");
        hero.health = 40;
        server.giveItem("Gustav", "chest.txt", 1);
        server.giveItem("Gustav", "mail.txt", 1);

        // Used from the inventory: one potion fewer, health up.
        button("inventoryButton").performClick();
        waitFor("Healing Potion (x2)");
        // This runs after the inventory is open, so the subscribers behind its Use buttons are
        // covered.
        subscribersCallableAsOnDevice();
        click("Use");
        waitFor("Healing Potion ");
        // The local player in GameWorld must show the server's new health of 70.
        waitUntil("healed", () -> GameWorld.getInstance().getLocalPlayer().getHealth() == 70);
        // A second press on the inventory button closes the dialog and uncovers the hot bar.
        button("inventoryButton").performClick();

        // Used from a hot-bar slot.
        InventoryItemBox box = ((List<InventoryItemBox>) field("itemList")).get(0);
        // The potion is dropped on box 0 and then clicked. That uses the second and last potion,
        // so the server record loses potion.txt and health reaches 100.
        drop(box, game.getConnection().getItem("potion.txt"));
        idle(200);
        assertTrue(box.isShown());
        box.performClick();
        waitUntil("the last potion used", () -> !hero.inventory.containsKey("potion.txt") && hero.health == 100);

        // Used on a map position: Place picks the campfire up, a finger on the map puts it down two tiles above itself.
        server.giveItem("Gustav", "campfire.txt", 1);
        waitUntil("the campfire in the inventory", () -> game.getConnection().getItem("campfire.txt") != null);
        button("inventoryButton").performClick();
        subscribersCallableAsOnDevice();
        waitFor("Campfire ");
        ListView list = views(ListView.class).get(0);
        View row = list.getChildAt(row(list, "Campfire"));
        for (TextView t : descendants(row, TextView.class)) {
            if (t.getText().toString().equals("Place")) {
                t.performClick();
            }
        }
        idle(200);
        assertNull(find("Inventory", false));
        // x aims at the centre of tile column 12 using GameView's render origin, tile size and
        // offset. In y the two 10.5 terms cancel, leaving -renderOriginY*tileSize - offsetY. The
        // campfire is expected on tile (12, 8).
        float x = (float) ((12.5 - GameView.renderOriginX) * GameView.tileSize + GameView.offsetX);
        float y = (float) ((10.5 - GameView.renderOriginY - 10.5) * GameView.tileSize - GameView.offsetY);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 80 ms apart, make a single tap on the game view.
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        // The campfire must leave the inventory and become the only effect, with its first layer-1
        // tile at (12, 8).
        waitUntil("the campfire on the ground", () -> !hero.inventory.containsKey("campfire.txt") && GameWorld.getEffects().length == 1
                && GameWorld.getEffects()[0].getLayer1Tiles()[0].x == 12 && GameWorld.getEffects()[0].getLayer1Tiles()[0].y == 8);

        // Equipment: pick the chest from the strip, put it on the chest slot; the stats show its armour.
        menu("Equipment");
        waitFor("Player Stats:");
        // Equipping takes two taps: the strip item selects it and the target slot receives it. An
        // item that binds when worn asks for confirmation first.
        slot(EquipSlot.SLOT_NONE, "Leather Chest").performClick();
        slot(EquipSlot.SLOT_CHEST, null).performClick();
        waitFor("Bind equipment?");
        click("OK");
        // The server must record chest.txt at equipment index 5 and bind it to this hero's id.
        waitUntil("the chest worn, bound to me", () -> "chest.txt".equals(hero.equipment.get(5)) && hero.boundTo.get("chest.txt") == hero.id);
        // The shown armour goes from +2 to +5 while the chest is worn, and back to +2 once it is
        // taken off.
        waitUntil("armour in the stats", () -> shows("Armour: +5"));
        // another chest whose binding is refused: the worn one stays on
        slot(EquipSlot.SLOT_NONE, "Chain Mail Chest").performClick();
        slot(EquipSlot.SLOT_CHEST, null).performClick();
        waitFor("Bind equipment?");
        // Cancelling the bind prompt must leave the chest already worn in place, both in the slot
        // view and on the server.
        click("Cancel");
        idle(300);
        assertEquals("Leather Chest", slot(EquipSlot.SLOT_CHEST, null).getItem().getDisplayName());
        assertEquals("chest.txt", hero.equipment.get(5));
        // A long press on a worn slot takes its item off, which empties the server's equipment
        // map.
        slot(EquipSlot.SLOT_CHEST, null).performLongClick();
        waitUntil("the chest taken off", () -> hero.equipment.isEmpty());
        waitUntil("armour back in the stats", () -> shows("Armour: +2"));
    }

    @Test
    public void lootACorpse() {
        // Tapping the boar and then itemPanelB must bring its health to 0. The alert button then
        // shows and opens the loot window.
        enterGameAt("Hal", "Halvar", "Knight", 21, 21);
        Hero hero = server.getHero("Halvar");
        NPC boar = npc("Wild Boar");
        tapOn(boar);
        button("itemPanelB").performClick();
        waitUntil("the loot button on the slain boar", () -> boar.getHealth() == 0 && ((View) field("alertButton")).isShown());
        button("alertButton").performClick();
        waitFor("Wild Boar - Loot");
        waitFor("Gold Piece (x3)");
        // Only the hide is taken: gold must stay at 100 even though the loot lists three gold
        // pieces.
        click("Take");
        waitUntil("the hide taken", () -> hero.inventory.containsKey("hide.txt") && game.getConnection().getItem("hide.txt") != null);
        waitUntil("the hide gone from the loot list", () -> find("Boar Hide ", false) == null);
        assertEquals(100, hero.gold);
    }

    @Test
    public void buyAndSellAtTheShop() {
        enterGameAt("Ida", "Idonea", "Knight", 15, 16);
        Hero hero = server.getHero("Idonea");
        tapOn(npc("Trader Mira"));
        button("questButton").performClick();
        click("Buy some items");
        waitFor("Buy from shop");
        waitFor("Level:1 Costs: 5 g");
        click("Buy");
        // Buying costs 5 of the starting 100 gold (100 → 95) and adds one potion (2 → 3). Selling
        // one then gives 3 gold (95 → 98), and the inventory shows the 98 as a Gold Piece stack.
        waitUntil("the potion bought", () -> hero.gold == 95 && hero.inventory.get("potion.txt") == 3);
        topDialog().dismiss();
        click("Sell some items");
        waitFor("Healing Potion (x3)");
        click("Sell");
        waitUntil("a potion sold", () -> hero.gold == 98 && hero.inventory.get("potion.txt") == 2);
        // Closes the two remaining dialogs before the inventory is opened.
        topDialog().dismiss();
        topDialog().dismiss();
        button("inventoryButton").performClick();
        waitFor("Gold Piece (x98)");
    }

    @Test
    public void tradeWithAnotherPlayer() throws Exception {
        // Bot is a second client logged in as Liana. The finally block quits it whether or not the
        // test passes.
        enterGameAt("Kai", "Kaito", "Knight", 10, 8);
        Bot bot = new Bot(server, "Lia", "Liana");
        waitUntil("Liana in the game", () -> server.getOnlineNames().contains("Liana"));
        try {
            Hero me = server.getHero("Kaito"), her = server.getHero("Liana");
            waitUntil("Liana on the map", () -> player("Liana") != null);

            // My request, declined.
            tapOn(player("Liana"));
            button("questButton").performClick();
            idle(300);
            // heard checks that the bot received a message of this code carrying this payload,
            // here the hero's id as text.
            waitUntil("the request at Liana", () -> bot.heard(323, String.valueOf(me.id)));
            bot.send(324, me.id, false);
            waitUntil("the refusal", () -> "Other player cancelled trade".equals(ShadowToast.getTextOfLatestToast()));

            // Her request, cancelled on the panel; asked again, accepted: the trade window; two potions for ten gold.
            bot.send(323, me.id);
            waitFor("Liana wants to trade");
            click("Cancel");
            // The reply's payload is the hero id and 0, separated by a tab.
            waitUntil("the no at Liana", () -> bot.heard(324, me.id + "\t0"));
            assertNull(find("Liana wants to trade", false));
            bot.send(323, me.id);
            waitFor("Liana wants to trade");
            click("Accept");
            waitFor("Trade(Liana)");
            slot(EquipSlot.SLOT_NONE, "Healing Potion").performClick();
            // "+" adds the selected potion stack to the offer, so the bot must hear potion.txt
            // with a count of 2.
            click("+");
            waitUntil("my offer at Liana", () -> bot.heard(325, "potion.txt\t2"));
            bot.send(325, me.id, "gold.txt", 10);
            waitUntil("her offer shown", () -> shows("Gold Piece"));
            bot.send(326, me.id, true);
            waitFor("Trader accepts");
            click("Accept trade");
            // Two potions move one way (me 2 → 0, her 2 → 4) and 10 gold the other way (me 100 →
            // 110, her 100 → 90).
            waitUntil("the trade done", () -> me.inventory.get("potion.txt") == null && her.inventory.get("potion.txt") == 4
                    && me.gold == 110 && her.gold == 90);
            waitUntil("the trade window closed", () -> find("Trade(Liana)", false) == null);
        } finally {
            // Quitting the bot here keeps its connection from outliving the test even when an
            // assertion fails.
            bot.quit();
        }
    }

    // Her offer of an item whose definition I have not got yet shows once the definition has come.
    @Test
    public void tradeOfferOfAnUnseenItem() throws Exception {
        // Only Veara gets hide.txt, so this client has no definition of it when her offer arrives.
        // The hide's name must still show once the definition has come.
        enterGameAt("Uma", "Umara", "Knight", 10, 8);
        Bot bot = new Bot(server, "Vea", "Veara");
        waitUntil("Veara in the game", () -> server.getOnlineNames().contains("Veara"));
        try {
            long me = server.getHero("Umara").id;
            server.giveItem("Veara", "hide.txt", 2);
            bot.send(323, me);
            waitFor("Veara wants to trade");
            click("Accept");
            waitFor("Trade(Veara)");
            bot.send(325, me, "hide.txt", 2);
            waitUntil("her offer shown", () -> shows("Boar Hide"));
        } finally {
            bot.quit();
        }
    }

    /**
     * Works like descendants but only for ItemView, adding into a list the caller supplies.
     */
    private static void collectItemViews(View v, List<ItemView> into) {
        if (v instanceof ItemView) {
            into.add((ItemView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectItemViews(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    @Test
    public void craftingGridAndRecipes() {
        enterGame("Mo", "Morwen", "Knight");
        Hero hero = server.getHero("Morwen");
        server.giveItem("Morwen", "hide.txt", 2);
        waitUntil("the hides in the inventory", () -> game.getConnection().getItem("hide.txt") != null);
        menu("Crafting");
        // The grid is reached from the Make! button: up two parents, then the first child twice.
        // This path follows the crafting window's layout.
        ViewGroup grid = (ViewGroup) ((ViewGroup) ((ViewGroup) waitFor("Make!").getParent().getParent()).getChildAt(0)).getChildAt(0);

        // One hide makes nothing; two show Hide Boots as the result; Make! makes them.
        slot(EquipSlot.SLOT_NONE, "Boar Hide").performClick();
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        idle(300);
        // One hide in cell (0, 0) gives no result preview. The second hide, placed in cell (0, 1),
        // makes Hide Boots appear.
        assertTrue(!shows("Hide Boots"));
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        waitUntil("the preview", () -> shows("Hide Boots\nWarm boots sewn from boar hide"));
        click("Make!");
        // Making the boots uses both hides: one pair of boots is made and no hide is left.
        waitUntil("the boots made", () -> hero.inventory.get("boots.txt") == 1 && !hero.inventory.containsKey("hide.txt"));

        // The recipe list, and the recipe's grid.
        click("Recipies");
        waitFor("Hide Boots (Crafting)");
        ListView recipes = views(ListView.class).get(0);
        recipes.performItemClick(recipes.getChildAt(0), 0, 0);
        View window = waitFor("Recipie");
        idle(300);
        List<ItemView> cells = new ArrayList<>();
        // Climbs from the "Recipie" title until the subtree holds at least nine ItemViews. The
        // cells come in layout order, so cells 0 and 1 hold hides and cell 2 is empty.
        while (cells.size() < 9) {
            window = (View) window.getParent();
            cells.clear();
            collectItemViews(window, cells);
        }
        assertEquals("Boar Hide", cells.get(0).getItem().getDisplayName());
        assertEquals("Boar Hide", cells.get(1).getItem().getDisplayName());
        assertNull(cells.get(2).getItem());
    }

    // Rules: a too-high level, the wrong slot, an item soulbound to another player.
    @Test
    public void equipRefusedByLevelSlotAndBinding() {
        // A second account's hero provides the id the sword is bound to before Oliver receives it.
        server.addAccount("Nia", "secret1", "nia@example.org");
        long other = server.addHero("Nia", "Niamh", "Knight").id;
        enterGame("Oli", "Oliver", "Knight");
        Hero hero = server.getHero("Oliver");
        hero.boundTo.put("sword.txt", other);
        server.giveItem("Oliver", "sword.txt", 1);
        server.giveItem("Oliver", "helmet.txt", 1);
        server.giveItem("Oliver", "chest.txt", 1);
        waitUntil("the items in the inventory", () -> game.getConnection().getItem("chest.txt") != null);
        menu("Equipment");
        waitFor("Player Stats:");

        slot(EquipSlot.SLOT_NONE, "Iron Helmet").performClick();
        slot(EquipSlot.SLOT_HEAD, null).performClick();
        // The level refusal shows only as a toast, which is read right after the tap.
        assertEquals("Not the required level to use this item", toast());

        slot(EquipSlot.SLOT_NONE, "Leather Chest").performClick();
        slot(EquipSlot.SLOT_HEAD, null).performClick();
        // The chest does not fit the head slot: it is refused with no item placed and no bind
        // prompt.
        assertNull(slot(EquipSlot.SLOT_HEAD, null).getItem());
        assertNull(find("Bind equipment?", false));

        slot(EquipSlot.SLOT_NONE, "Wooden Sword").performClick();
        // Selecting the sword first shows its binding in the item stats.
        waitUntil("the binding in the item stats", () -> shows("Soulbound to another player - cannot be used"));
        slot(EquipSlot.SLOT_HAND_LEFT, null).performClick();
        assertEquals("Cannot equip! - item is soulbound to another player.", toast());
        idle(300);
        // After all three refusals the server still has nothing equipped.
        assertTrue(hero.equipment.isEmpty());
    }

    /**
     * The short pause lets the toast post. The result is null when no toast has shown.
     */
    private static String toast() {
        idle(100);
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    // Rule: buying needs the price in gold.
    @Test
    public void buyingWithoutEnoughGold() {
        enterGameAt("Pia", "Pianna", "Knight", 15, 16);
        Hero hero = server.getHero("Pianna");
        // Giving -97 gold takes the starting 100 down to 3. The client's gold stack reports that
        // count through getTier().
        server.giveItem("Pianna", "gold.txt", -97);
        waitUntil("3 gold", () -> game.getConnection().getItem("gold.txt").getTier() == 3);
        tapOn(npc("Trader Mira"));
        button("questButton").performClick();
        click("Buy some items");
        waitFor("Level:1 Costs: 5 g");
        click("Buy");
        // A 5-gold potion is refused with only 3 gold, and both gold (3) and potions (2) must stay
        // as they were.
        assertEquals("Not enough funds to buy this item!", toast());
        idle(300);
        assertEquals(3, hero.gold);
        assertEquals(2, (int) hero.inventory.get("potion.txt"));
    }
}
