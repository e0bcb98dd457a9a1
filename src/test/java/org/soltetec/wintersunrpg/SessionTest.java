/*
 * Walks through a whole session as a player sees it. It covers the first start with its moving
 * camera, the start screen, account creation, login, guest play, character selection and creation,
 * and entering the game. It also covers losing the connection, logging out, quitting, pausing and
 * background notifications. launchAs stores the credentials and builds the activity through a kept
 * controller, so tests that go through launchAs or enter can later pause, resume or reconfigure
 * it. pick and enter then bring a hero onto the map with the story and tips closed. exitStatus
 * turns a System.exit call into a recorded status, so quitting can be tested without ending the
 * test run.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.player.PlayerView;
import org.soltetec.wintersunrpg.standin.GameServerStandIn;
import org.soltetec.wintersunrpg.views.GameView;

/** Start, start screen, account creation, login, guest, characters, entering the game, session. */
public class SessionTest extends ClientHarness {

    /** Whether any dialog shown so far (also one closed since) carried this text. */
    static boolean wasShown(String text) {
        // Each dialog's decor view is turned into its texts and searched for the given string, so
        // a dialog that showed only briefly, such as Please wait, still counts.
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> StartClient.texts(d.getWindow().getDecorView()).contains(text));
    }

    /**
     * Set only by launchAs, so pause, resume and configurationChange are available only in tests
     * that went through launchAs or enter.
     */
    ActivityController<WinterSun> controller;

    /** Starts with this account stored, and waits for the character selection. */
    void launchAs(String user) {
        // The password is always secret1, the same one enter gives the accounts it adds.
        prefs().edit().putString("username", user).putString("password", "secret1").commit();
        controller = Robolectric.buildActivity(WinterSun.class).setup();
        game = controller.get();
        waitFor("Select Character");
    }

    /** Picks this character in the shown selection and waits for it on the map. */
    void pick(String hero) {
        // Views without a player are skipped; every view whose player has this name is clicked.
        for (PlayerView v : views(PlayerView.class)) {
            if (v.getPlayer() != null && hero.equals(v.getPlayer().getName())) {
                v.performClick();
            }
        }
        // Having the name is not enough: the game view must also report ready before the hero
        // counts as on the map.
        waitUntil(hero + " on the map", () -> GameWorld.getInstance().getLocalPlayer() != null
                && hero.equals(GameWorld.getInstance().getLocalPlayer().getName()) && GameView.getGameView().isReady());
    }

    /** A new account with these characters, logged in, the first one picked, story and tips closed. */
    GameServerStandIn.Hero enter(String user, String... heroes) {
        server.addAccount(user, "secret1", user.toLowerCase() + "@example.org");
        for (String h : heroes) {
            server.addHero(user, h, "Knight");
        }
        launchAs(user);
        pick(heroes[0]);
        // A hero new to this device is shown the story first, and closeMessages closes it and any
        // tips.
        waitFor("The story so far...");
        closeMessages();
        return server.getHero(heroes[0]);
    }

    /** Runs the action with System.exit caught; returns the status it exited with (null: no exit). */
    static Integer exitStatus(Runnable action) {
        // The one-element array lets the anonymous manager record the code; if exit is tried more
        // than once, only the first code is kept.
        Integer[] status = new Integer[1];
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exits are intercepted; checkExit throws,
        // which stops System.exit from ending the JVM and unwinds through whatever called it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                if (status[0] == null) {
                    status[0] = code;
                }
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // The idle lets work posted by the action run while the manager is still installed, so
            // an exit from that work is caught too.
            action.run();
            idle(200);
        } catch (SecurityException e) {
            // the exit, thrown through the caller
        } finally {
            // Restoring the previous manager in finally keeps later code from running under the
            // catching one, even if the action fails some other way.
            System.setSecurityManager(before);
        }
        // Null means exit was never called.
        return status[0];
    }

    /** Clicks an entry of the shown main menu (a list in a dialog). */
    void clickMenu(String label) {
        // populateItems fills the list's rows before the search, and the first row containing the
        // label is clicked.
        ShadowListView list = shadowOf(views(ListView.class).get(0));
        list.populateItems();
        list.clickFirstItemContainingText(label);
        idle(200);
    }

    @Test
    public void start() {
        // No credentials are stored here, so this is the plain first start.
        game = Robolectric.buildActivity(WinterSun.class).setup().get();
        waitFor("[WinterSun Client, Build 319, Protocol 2.0.2]");
        GameView view = GameView.getGameView();
        // The camera behind the start screen first leaves X 0 and then keeps moving between two
        // readings.
        waitUntil("the camera circling", () -> view.getXPosition() != 0);
        double x = view.getXPosition(), y = view.getYPosition();
        waitUntil("the camera moving on", () -> view.getXPosition() != x || view.getYPosition() != y);
        waitFor("Play as Guest");
        // Please wait was shown at some point, even though it is gone by now.
        assertTrue(wasShown("Please wait..."));
        assertTrue(game.isMainMenu());
    }

    @Test
    public void startScreen() {
        launch();
        waitFor("Login to existing account");
        waitFor("Create Account");
        // The server stops before Login, so the attempt meets a connection failure.
        server.stop();
        click("Login to existing account");
        fill("Bob", "secret1");
        click("Login");
        waitFor("Connection issue");
        waitFor("Internet connection issues! Check your network / signal");
        waitFor("Play as Guest");
        // back on the start screen quits
        click("OK");
        // Cancelling the start screen dialog exits with status -1 and finishes the activity.
        assertEquals(Integer.valueOf(-1), exitStatus(() -> topDialog().cancel()));
        assertTrue(game.isFinishing());
    }

    @Test
    public void createAccount() {
        launch();
        click("Create Account");
        fill("ann@example.org", "Ann", "secret1", "secret1");
        click("Create");
        waitFor("Account creation");
        GameServerStandIn.Account made = server.getAccount("Ann");
        assertNotNull(made);
        assertEquals("ann@example.org", made.email);
        click("OK");
        waitFor("Please enter your login credentials");
        // After creation, the login form comes up with the new user name filled in.
        assertEquals("Ann", views(EditText.class).get(0).getText().toString());
    }

    @Test
    public void logIn() {
        server.addAccount("Cid", "secret1", "cid@example.org");
        server.addHero("Cid", "Cidro", "Hunter");
        launch();
        click("Login to existing account");
        // The email address works as the login name and leads to the account's hero.
        fill("cid@example.org", "secret1");
        click("Login");
        waitFor("Select Character");
        assertEquals("Cidro", views(PlayerView.class).get(0).getPlayer().getName());
    }

    @Test
    public void playAsGuest() {
        launch();
        click("Play as Guest");
        click("Select");
        waitUntil("the guest in the game", () -> !server.getOnlineNames().isEmpty());
        String name = server.getOnlineNames().get(0);
        // The guest account gets a name starting with Guest- and is flagged as a guest on the
        // server.
        assertTrue(name, name.startsWith("Guest-"));
        assertTrue(server.getAccount(name).guest);
        waitUntil("the guest on the map", () -> GameWorld.getInstance().getLocalPlayer() != null);
    }

    @Test
    public void characterSelection() {
        server.addAccount("Dee", "secret1", "dee@example.org");
        server.addHero("Dee", "Deedee", "Knight");
        server.addHero("Dee", "Deeper", "Healer");
        launchAs("Dee");
        // delete, confirmed
        views(PlayerView.class).get(1).performLongClick();
        idle(300);
        waitFor("Are you sure you want to delete this character?");
        click("OK");
        // The deletion is confirmed on the server before the selection is checked.
        waitUntil("the character deleted", () -> server.getHero("Deeper") == null);
        // the selection comes back without it; cancel: the selection closes and nobody enters
        waitUntil("the selection again", () -> views(PlayerView.class).size() == 2); // Deedee and the add tile
        topDialog().cancel();
        idle(500);
        // The selection is closed and nobody is online.
        assertNull(find("Select Character", false));
        assertTrue(server.getOnlineNames().isEmpty());
    }

    @Test
    public void longPressOnlyAsksToDelete() { // A finger held on a character asks to delete it and picks nobody
        server.addAccount("Lee", "secret1", "lee@example.org");
        server.addHero("Lee", "Leena", "Knight");
        server.addHero("Lee", "Leroy", "Healer");
        launchAs("Lee");
        View leroy = views(PlayerView.class).get(1);
        long t = SystemClock.uptimeMillis();
        // The finger goes down and stays there with no up event, so the delete question comes from
        // holding.
        leroy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor("Are you sure you want to delete this character?");
        // The up event keeps the same down time t, so it ends that one gesture.
        leroy.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        // The selection is still shown and nobody is online, so the release did not pick Leroy.
        assertNotNull(find("Select Character", false));
        assertTrue(server.getOnlineNames().isEmpty());
    }

    @Test
    public void characterCreation() {
        server.addAccount("Eve", "secret1", "eve@example.org");
        server.addHero("Eve", "Evening", "Knight");
        launchAs("Eve");
        views(PlayerView.class).get(1).performClick(); // the add tile
        waitFor("Create");
        waitFor("Hair");
        waitFor("Skin");
        // This finds the label that shows the class name of the character being built.
        TextView classLabel = (TextView) find(game.player.getTypeName(), false);
        String before = classLabel.getText().toString();
        // Index 1 among the image buttons steps to the next class, and the label must change.
        views(ImageButton.class).get(1).performClick(); // next class
        assertNotEquals(before, classLabel.getText().toString());
        // The class is read after the switch, and the server's hero must carry it.
        String cls = game.player.getClass().getSimpleName();
        // Integer.toString with radix 16 keeps the sign, so 0xff102030, which is negative as an
        // int, gives the expected appearance prefix -efdfd0 followed by a comma.
        game.leftPanel.onColorChanged(0xff102030);
        fill("Evelyn");
        click("Create");
        waitUntil("the new character on the map", () -> GameWorld.getInstance().getLocalPlayer() != null
                && "Evelyn".equals(GameWorld.getInstance().getLocalPlayer().getName()));
        GameServerStandIn.Hero hero = server.getHero("Evelyn");
        assertEquals(cls, hero.playerClass);
        assertTrue(hero.appearance, hero.appearance.startsWith(Integer.toString(0xff102030, 16) + ","));
    }

    @Test
    public void entersTheGame() {
        server.addAccount("Bob", "secret1", "bob@example.org");
        GameServerStandIn.Hero hero = server.addHero("Bob", "Bobby", "Knight");
        // The entry is keyed by hero id and slot 0, and its potion is expected in the first item
        // slot once the hero is in the game.
        prefs().edit().putString("button-" + hero.id + "-0", "potion.txt").commit();
        launchAs("Bob");
        pick("Bobby");
        waitFor("The story so far...");
        // The story flag for this hero is 1 once the story has been shown; 0 is the default when
        // nothing is stored.
        assertEquals("1", prefs().getString("story-" + hero.id, "0"));
        closeMessages();
        waitUntil("the HUD faded in", () -> !views(WinterSun.GameOverlayView.class).isEmpty()
                && views(WinterSun.GameOverlayView.class).get(0).getAlpha() == 1f);
        List<String> drawn = new ArrayList<>();
        // The 800 x 480 canvas collects what drawText is given instead of painting it, so the
        // HUD's texts can be checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        View hud = views(WinterSun.GameOverlayView.class).get(0);
        // The list is cleared and the HUD drawn again on every poll, because the values arrive
        // after the HUD first appears.
        waitUntil("the HUD texts", () -> {
            drawn.clear();
            hud.draw(canvas);
            return drawn.contains("100 / 100") && drawn.stream().anyMatch(t -> t.startsWith("Level:1 "));
        });
        assertTrue(drawn.toString(), drawn.contains("Health") && drawn.contains("XP"));
        TextView slot = (TextView) views(InventoryItemBox.class).get(0).getChildAt(1);
        waitUntil("the potion in the first slot", () -> slot.getText().toString().startsWith("Healing Potion"));
    }

    @Test
    public void lostConnection() {
        enter("Fay", "Fayla");
        // the connection drops: the client logs the same character in again
        try {
            // The connection's private socket is closed through reflection, which drops the link
            // from the client's side.
            java.lang.reflect.Field socket = game.getConnection().getClass().getDeclaredField("socket");
            socket.setAccessible(true);
            ((java.net.Socket) socket.get(game.getConnection())).close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The old session first disappears on the server, and the same character then comes back
        // without the selection showing.
        waitUntil("the session gone", () -> server.getOnlineNames().isEmpty());
        waitUntil("the character back", () -> server.getOnlineNames().contains("Fayla"));
        assertNull(find("Select Character", false));
        // the server is gone: five attempts, then the message on the start screen
        server.stop();
        // Once the server is gone, the message and the start screen appear instead of another
        // reconnection.
        waitFor("Internet connection issues! Check your network / signal");
        waitFor("Play as Guest");
    }

    @Test
    public void logOutAndChangeCharacter() {
        enter("Gus", "Gusto", "Gusty");
        button("menuButton").performClick();
        // Logout goes back to the selection with nobody online.
        clickMenu("Logout");
        waitFor("Select Character");
        assertTrue(server.getOnlineNames().isEmpty());
        pick("Gusty");
        waitUntil("Gusty on the server", () -> server.getOnlineNames().contains("Gusty"));
        // A kick from the server also leads back to the selection.
        server.kick("Gusty");
        waitFor("Select Character");
    }

    @Test
    public void quit() {
        enter("Hal", "Halden");
        // The back key asks for confirmation, and Cancel closes the question without exiting.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        waitFor("Are you sure you want to exit WinterSun?");
        click("Cancel");
        assertNull(find("Are you sure you want to exit WinterSun?", false));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        // OK exits with -1, finishes the activity and ends the session on the server.
        assertEquals(Integer.valueOf(-1), exitStatus(() -> click("OK")));
        assertTrue(game.isFinishing());
        waitUntil("the session ended", () -> server.getOnlineNames().isEmpty());
        // the options menu's Quit
        RoboMenu menu = new RoboMenu(game);
        // The options menu is built into a RoboMenu and its Quit item is selected directly.
        game.onCreateOptionsMenu(menu);
        assertEquals(Integer.valueOf(-1), exitStatus(() -> game.onMenuItemSelected(0, menu.findMenuItem("Quit"))));
    }

    @Test
    public void pauseResumeAndRotate() {
        GameServerStandIn.Hero hero = enter("Ida", "Idaho");
        // Pausing marks the hero as away on the server and releases the wake lock; resuming
        // reverses both.
        controller.pause();
        waitUntil("away on the server", () -> hero.afk);
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        waitUntil("back on the server", () -> !hero.afk);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The +land qualifier turns the device to landscape before the configuration change is
        // delivered.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        GameView view = GameView.getGameView();
        // The server must receive the new size in blocks, written as width,height.
        waitUntil("the screen size sent", () -> (view.getScreenWidthBlocks() + "," + view.getScreenHeightBlocks())
                .equals(server.getScreen("Idaho")));
    }

    @Test
    public void notificationsInTheBackground() {
        enter("Jo", "Jolene");
        NPC boar = null;
        // The loop keeps the last NPC named Wild Boar, or null if there is none.
        for (NPC n : GameWorld.getNpcs()) {
            boar = n.getName().equals("Wild Boar") ? n : boar;
        }
        // The boar is selected before pausing, and the attack is then pressed while the activity
        // is in the background.
        tapOn(boar);
        controller.pause();
        button("itemPanelB").performClick();
        // The attack shows up as a notification whose text extra reads You are being attacked.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        waitUntil("the attack notified", () -> notifications.getAllNotifications().stream()
                .anyMatch(n -> "You are being attacked".equals(String.valueOf(n.extras.getCharSequence("android.text")))));
        controller.resume();
        idle(300);
        // Resuming clears every notification.
        assertEquals(0, notifications.size());
    }
}
