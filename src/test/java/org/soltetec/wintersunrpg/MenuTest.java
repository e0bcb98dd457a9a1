/*
 * Tests the main menu and the screens it opens, the Settings activity, music volume, game tips and
 * the draggable floating windows. It uses the same inherited helpers as the item tests. openMenu
 * reads the labels of the menu's rows, and menu clicks a row by that label's index in the same
 * open dialog. The settings tests open sub-screens by clicking PreferenceScreen rows and reaching
 * the ListView inside the dialog each one shows. Most checks compare shown text, preferences or
 * fields read by reflection after short idle pauses.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import app.tips.TipOfTheDay;
import org.soltetec.wintersunrpg.gui.Settings;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.MenuEntry;

/**
 * The main menu, high scores, story / how to play, the tutorial overlay, the settings screen, game tips,
 * floating windows.
 */
public class MenuTest extends ClientHarness {

    /** Opens the main menu with its button; the labels of its rows. */
    private List<String> openMenu() {
        // Each call opens a new menu dialog. A caller that only wants the labels must dismiss it.
        button("menuButton").performClick();
        idle(200);
        ListView list = views(ListView.class).get(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(((MenuEntry) list.getItemAtPosition(i)).getLabel());
        }
        return labels;
    }

    /** Picks an entry of the main menu. */
    private void menu(String label) {
        // The label must be present in the list; the row is clicked in the dialog openMenu left
        // open.
        int i = openMenu().indexOf(label);
        ListView list = views(ListView.class).get(0);
        list.performItemClick(list.getChildAt(i), i, i);
        idle(300);
    }

    @Test
    public void mainMenu() {
        enterGame("Mona", "Monara", "Knight");
        // Exactly these ten entries must be shown, in this order.
        assertEquals(List.of("Mini Map", "Equipment", "Quest Journal", "Crafting", "High Scores", "Change character",
                "Story/Guide", "Tutorial", "Settings", "Logout"), openMenu());
        topDialog().dismiss();
        menu("Mini Map");
        waitFor("Map");
        menu("Equipment");
        waitFor("Equipment");
        menu("Quest Journal");
        // With no quests accepted, the journal shows only a toast and no window.
        assertEquals("You have not accepted any quests yet!", ShadowToast.getTextOfLatestToast());
        menu("Crafting");
        waitFor("Make!");
        menu("Settings");
        // Settings is a separate activity; Robolectric records the intent that starts it instead
        // of running it.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        menu("Change character");
        waitFor("Select Character");
        // Changing character must also take the hero off the server's online list.
        waitUntil("the hero off the server", () -> server.getOnlineNames().isEmpty());
    }

    @Test
    public void highScores() {
        // A rival with 5000 experience at level 7 must rank above the new level-1 hero. There are
        // two rows in all, and each must show a class-tile image.
        server.addAccount("Rival", "secret1", "rival@example.org");
        server.addHero("Rival", "Veteran", "Ranger");
        server.getHero("Veteran").experience = 5000;
        server.getHero("Veteran").level = 7;
        enterGame("Hugo", "Hugon", "Knight");
        menu("High Scores");
        waitFor("High scores");
        waitFor("1: Veteran");
        waitFor("Level:7");
        waitFor("2: Hugon");
        waitFor("Level:1");
        // each row's icon: the character's class tile
        ListView rows = views(ListView.class).get(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertNotNull(((android.widget.ImageView) rows.getChildAt(i).findViewById(R.id.simageview)).getDrawable());
        }
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void storyAndHowToPlay() {
        enterGame("Sara", "Sarai", "Knight");
        menu("Story/Guide");
        waitFor("The story so far...");
        String shown = screen();
        // The shown text is passed as the failure message, so a failing check prints the whole
        // screen.
        assertTrue(shown, shown.contains("You are a Knight of Frostvale."));
        assertTrue(shown, shown.contains("Tap the map to walk."));
    }

    @Test
    public void tutorialOverlay() {
        enterGame("Tina", "Tinae", "Knight");
        menu("Tutorial");
        View title = waitFor("Movement and Map");
        // The overlay is the title's grandparent. The first tap moves to step 2, five more taps
        // (steps 2 to 6) reach "Main menu", and a final tap removes the overlay from its parent.
        View overlay = (View) title.getParent().getParent();
        overlay.performClick();
        idle(100);
        waitFor("Health and Mana bars");
        assertNull(find("Movement and Map", false));
        for (int step = 2; step < 7; step++) {
            overlay.performClick();
            idle(50);
        }
        waitFor("Main menu");
        overlay.performClick();
        idle(100);
        assertNull(find("Main menu", false));
        assertNull(overlay.getParent());
    }

    /** The row of a preference list showing the preference with this title. */
    private static int row(ListView list, String title) {
        // Titles are compared through String.valueOf, so a null title reads as "null" and never
        // matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens a sub-screen of the settings (a row of the root list); the list of the dialog it shows. */
    private ListView subScreen(Settings settings, String title) {
        ListView root = settings.getListView();
        int i = row(root, title);
        root.performItemClick(root.getChildAt(i), i, i);
        idle(100);
        // A PreferenceScreen row shows its children in a dialog of its own. The first ListView
        // found in that dialog is the sub-screen's list.
        Dialog d = ((android.preference.PreferenceScreen) root.getItemAtPosition(i)).getDialog();
        List<ListView> lists = new ArrayList<>();
        collectLists(d.getWindow().getDecorView(), lists);
        return lists.get(0);
    }

    /**
     * Collects ListViews depth-first without searching inside them.
     */
    private static void collectLists(View v, List<ListView> out) {
        if (v instanceof ListView) {
            out.add((ListView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void settingsScreen() {
        enterGame("Seth", "Sethan", "Knight");
        menu("Settings");
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The recorded intent is replayed into a real Settings activity, which setup() takes
        // through create, start and resume.
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class, intent).setup();
        Settings settings = screen.get();
        ListView root = settings.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < root.getCount(); i++) {
            titles.add(String.valueOf(((Preference) root.getItemAtPosition(i)).getTitle()));
        }
        assertEquals(List.of("Login details", "Game Options", "User Interface", "Graphics Options", "Game Behaviour",
                "Debugging"), titles);
        // the password is typed masked, and stored only under the game's key
        ListView login = subScreen(settings, "Login details");
        EditTextPreference password = (EditTextPreference) login.getItemAtPosition(row(login, "Password"));
        assertTrue(password.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        password.setText("hunter22");
        // The default shared preferences must hold no "P" key. The typed password shows up under
        // "password" after the pause, as checked below.
        assertFalse(settings.getPreferenceManager().getSharedPreferences().contains("P"));
        // untick the on-screen map, turn the music up one step on its bar
        ListView ui = subScreen(settings, "User Interface");
        int map = row(ui, "Show the onscreen map");
        // Clicking a checkbox preference row toggles its value.
        ui.performItemClick(ui.getChildAt(map), map, map);
        // the original controller: tap-based movement is for the newer one only, so its row goes grey
        Preference tapLock = (Preference) ui.getItemAtPosition(row(ui, "Tap based movement on arrows"));
        assertTrue(tapLock.isEnabled());
        int controller = row(ui, "Use the 'original' movement control");
        ui.performItemClick(ui.getChildAt(controller), controller, controller);
        assertFalse(tapLock.isEnabled());
        ListView options = subScreen(settings, "Game Options");
        int music = row(options, "Music Volume");
        // The row view is built straight from the adapter, and its second child is the seek bar.
        View musicRow = options.getAdapter().getView(music, null, options);
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) musicRow).getChildAt(1);
        // One DPAD-right press moves the bar from 16 to 21, which is stored as musicvol 21 and
        // read by the sound manager as 0.21.
        assertEquals(16, bar.getProgress());
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The preferences are checked only after the Settings activity has paused.
        screen.pause();
        assertFalse(prefs().getBoolean("onScreenMap", true));
        assertTrue(prefs().getBoolean("oldController", false));
        assertEquals(21, prefs().getInt("musicvol", 0));
        assertEquals("hunter22", prefs().getString("password", null));
        // back in the game: it reads them when it comes to the front again
        Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // Pausing and then resuming the game makes it read the preferences again. The
        // original-controller choice shows up as compactLayout set to true.
        in.callActivityOnPause(game);
        in.callActivityOnResume(game);
        idle(100);
        assertEquals(false, field(game, "onScreenMap"));
        assertEquals(true, field(game, "compactLayout"));
        assertEquals(0.21f, (float) field(SoundManager.getInstance(), "musicVolume"), 0.001f);
    }

    // The music comes in at the volume set (21: 0.21), not at the fade's next step past it (0.25)
    @Test
    public void musicAtTheSetVolume() throws Exception {
        // Robolectric's MediaPlayer plays only media it is told of; a device plays the asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // commit writes the value before launch reads it.
        prefs().edit().putInt("musicvol", 21).commit();
        launch();
        ShadowMediaPlayer music = shadowOf((MediaPlayer) field(SoundManager.getInstance(), "musicPlayer"));
        // the title screen's music
        waitUntil("the music", () -> {
            // Frames are drawn until the music's volume rises above 0.
            drawFrame();
            return music.getLeftVolume() > 0;
        });
        // After 1.5 s the fade must stop at exactly 0.21, not at the next step of 0.25.
        idle(1500);
        assertEquals(0.21f, music.getLeftVolume(), 0.001f);
    }

    /** The tip texts of the game-tip dialogs shown so far (also those closed since). */
    private static List<String> tipsShown() {
        // ShadowDialog keeps every dialog shown so far, closed ones too, so each tip is listed
        // once for each dialog that showed it.
        List<String> tips = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            String texts = StartClient.texts(d.getWindow().getDecorView());
            for (String tip : TipOfTheDay.tips) {
                if (texts.contains("Game tip!") && texts.contains(tip)) {
                    tips.add(tip);
                }
            }
        }
        return tips;
    }

    @Test
    public void gameTipOncePerTip() {
        enterGame("Tess", "Tessa", "Knight");
        // Entering the game shows exactly one tip, and its preference "tip-<hashCode>" becomes
        // "1".
        waitUntil("a game tip", () -> tipsShown().size() == 1);
        String tip = tipsShown().get(0);
        assertEquals("1", prefs().getString("tip-" + tip.hashCode(), "0"));
        // every other tip seen too: the next start's tip is one already shown, and no tip shows again
        for (String t : TipOfTheDay.tips) {
            // With every tip marked as seen, showGameTip must add no dialog with a new tip, so the
            // list still holds only the first tip.
            prefs().edit().putString("tip-" + t.hashCode(), "1").commit();
        }
        game.showGameTip();
        idle(300);
        assertEquals(List.of(tip), tipsShown());
    }

    private WinterSun.FloatingWindow chatWindow() {
        // chatButton toggles the chat window, and the first FloatingWindow among the shown views
        // is taken.
        button("chatButton").performClick();
        idle(300);
        return views(WinterSun.FloatingWindow.class).get(0);
    }

    /**
     * Down time and event time are both now, and the event is recycled after it has been
     * dispatched.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggedWindowKeepsItsPlaceWhenResized() { // Opened centred, dragged, then made 50 px narrower
        // A title drag of (+10, +30) and then a corner resize to w-50 must leave x and y where the
        // drag put them.
        enterGame("Flo", "Flora", "Knight");
        WinterSun.FloatingWindow chat = chatWindow();
        View title = find("Chat", false);
        touch(title, MotionEvent.ACTION_DOWN, 100, 100);
        touch(title, MotionEvent.ACTION_MOVE, 110, 130);
        touch(title, MotionEvent.ACTION_UP, 110, 130);
        idle(200);
        float x = chat.getX(), y = chat.getY();
        int w = chat.getLayoutParams().width, h = chat.getLayoutParams().height;
        touch(chat, MotionEvent.ACTION_DOWN, w - 5, h - 5);
        touch(chat, MotionEvent.ACTION_MOVE, w - 50, h - 20);
        touch(chat, MotionEvent.ACTION_UP, w - 50, h - 20);
        idle(200);
        // getWidth checks the laid-out width, not just the layout params.
        assertEquals(w - 50, chat.getWidth());
        assertEquals(x, chat.getX(), 0.5f);
        assertEquals(y, chat.getY(), 0.5f);
    }

    @Test
    public void floatingWindows() {
        enterGame("Flo", "Flora", "Knight");
        WinterSun.FloatingWindow chat = chatWindow();
        // drag by the title
        View title = find("Chat", false);
        float x0 = chat.getX(), y0 = chat.getY();
        touch(title, MotionEvent.ACTION_DOWN, 100, 100);
        touch(title, MotionEvent.ACTION_MOVE, 110, 130);
        touch(title, MotionEvent.ACTION_UP, 110, 130);
        // The window moves by the pointer's delta from the down point, here (+10, +30).
        assertEquals(x0 + 10, chat.getX(), 0.5f);
        assertEquals(y0 + 30, chat.getY(), 0.5f);
        // not off the left edge
        touch(title, MotionEvent.ACTION_DOWN, 100, 100);
        // The delta of -x0-20 would move the window from x0+10 to -10, left of the screen edge, so
        // the window must stay at x0+10.
        touch(title, MotionEvent.ACTION_MOVE, 100 - x0 - 20, 100);
        touch(title, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(x0 + 10, chat.getX(), 0.5f);
        // resize by the bottom-right corner
        int w = chat.getLayoutParams().width, h = chat.getLayoutParams().height;
        // The new size is the pointer's position within the window, not the corner plus the delta:
        // a down at (w-5, h-5) and a move to (w-40, h-20) give w-40 by h-20.
        touch(chat, MotionEvent.ACTION_DOWN, w - 5, h - 5);
        touch(chat, MotionEvent.ACTION_MOVE, w - 40, h - 20);
        touch(chat, MotionEvent.ACTION_UP, w - 40, h - 20);
        assertEquals(w - 40, chat.getLayoutParams().width);
        assertEquals(h - 20, chat.getLayoutParams().height);
        // closed and opened again: where it was left
        button("chatButton").performClick();
        // Closing and reopening must keep both the place and the size.
        idle(500);
        chat = chatWindow();
        assertEquals(x0 + 10, chat.getX(), 0.5f);
        assertEquals(y0 + 30, chat.getY(), 0.5f);
        assertEquals(w - 40, chat.getLayoutParams().width);
        button("chatButton").performClick();
        idle(500);
        // turned to landscape: the default place; back to portrait: the place kept for portrait
        RuntimeEnvironment.setQualifiers("+land");
        // In landscape the window opens at the default y0. Back in portrait the dragged place
        // returns, so places are kept per orientation.
        game.onConfigurationChanged(game.getResources().getConfiguration());
        idle(400);
        chat = chatWindow();
        assertEquals(y0, chat.getY(), 0.5f);
        button("chatButton").performClick();
        idle(500);
        RuntimeEnvironment.setQualifiers("+port");
        game.onConfigurationChanged(game.getResources().getConfiguration());
        idle(400);
        chat = chatWindow();
        assertEquals(x0 + 10, chat.getX(), 0.5f);
        assertEquals(y0 + 30, chat.getY(), 0.5f);
    }
}
