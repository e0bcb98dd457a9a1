/*
 * Checks the refusals and edge rules of logging in, account creation, character naming and
 * deletion, and re-entry, all against the test server. Most tests first seed the server with
 * accounts and heroes. They then begin a fresh activity through start, which stores the
 * credentials in the preferences so the client logs in by itself. The answers are read from
 * dialogs, toasts and the server's records. create waits for the account form, fills it and
 * submits it.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.player.PlayerView;
import org.soltetec.wintersunrpg.utils.MenuEntry;
import org.soltetec.wintersunrpg.views.GameView;

/** The rules and refusals the scenarios of SessionTest rest on: login refusals, account answers, character names, the story once, re-entry. */
public class SessionRulesTest extends ClientHarness {

    /** A new start (a new process) with these stored credentials. */
    private void start(String user, String password) {
        // endProcess runs before the preferences are written and the activity is built, so the new
        // activity reads these credentials when it starts; commit writes them synchronously.
        endProcess();
        prefs().edit().putString("username", user).putString("password", password).commit();
        game = Robolectric.buildActivity(WinterSun.class).setup().get();
    }

    private void create(String email, String name, String password, String confirm) {
        // The wait on the form's hint lets create work both when the form first opens and after an
        // error dialog hands the form back.
        waitFor("Player name (10 characters max)");
        fill(email, name, password, confirm);
        click("Create");
    }

    @Test
    public void loginRefusals() {
        server.addAccount("Kim", "secret1", "kim@example.org");
        server.addHero("Kim", "Kimmy", "Knight");
        // Each step sets one server flag, starts anew, expects its message and then clears the
        // flag, so only one cause of refusal applies at a time.
        start("Kim", "wrong1");
        waitFor("Login failed");
        waitFor("Unable to login, Please check your account details");
        server.setSuspended("Kim", true);
        start("Kim", "secret1");
        waitFor("Your account has been auto suspended by the server");
        server.setSuspended("Kim", false);
        server.setActivated("Kim", false);
        start("Kim", "secret1");
        waitFor("You have not activated this account yet - click the activation link in the email you specified when you created the account");
        server.setActivated("Kim", true);
        server.setBanned("Kim", true);
        start("Kim", "secret1");
        waitFor("The game has automatically banned your account for 10 minutes, you will be able to re-join after that time has passed");
        server.setBanned("Kim", false);
        // A protocol version that differs from the client's makes it report that it is out of
        // date; the last check shows that none of these attempts left anyone online.
        server.setProtocolVersion("2.0.1");
        start("Kim", "secret1");
        waitFor("New version / Game update");
        assertTrue(screen(), screen().contains("Game client is out of date"));
        assertTrue(server.getOnlineNames().isEmpty());
    }

    @Test
    public void refusedLoginGivesTheStartScreenBack() {
        server.addAccount("Pat", "secret1", "pat@example.org");
        launch();
        click("Login to existing account");
        fill("Pat", "wrong1");
        click("Login");
        waitFor("Unable to login, Please check your account details");
        click("OK");
        waitFor("Play as Guest");
        idle(500);
        // The 500 ms idle gives a Please wait dialog time to show up if it were going to, so the
        // null check cannot pass just by being early.
        assertNull(find("Please wait...", false));
        // the wrong details are stored: the next start gives the start screen back too
        start("Pat", "wrong1");
        waitFor("Unable to login, Please check your account details");
        click("OK");
        waitFor("Play as Guest");
    }

    @Test
    public void deleteAndCancelInTheSelection() {
        server.addAccount("Rue", "secret1", "rue@example.org");
        server.addHero("Rue", "Ruella", "Knight");
        server.addHero("Rue", "Ruedi", "Healer");
        start("Rue", "secret1");
        waitFor("Select Character");
        // Index 1 is Ruedi: the selection lists the heroes in the order they were added, with the
        // add tile after them.
        views(PlayerView.class).get(1).performLongClick();
        waitFor("Are you sure you want to delete this character?");
        click("OK");
        // the selection comes back without the deleted character
        waitUntil("the selection again", () -> views(PlayerView.class).size() == 2); // Ruella and the add tile
        assertEquals("Ruella", views(PlayerView.class).get(0).getPlayer().getName());
        assertNull(server.getHero("Ruedi"));
        // Cancelling the selection leads back to the start screen.
        topDialog().cancel();
        waitFor("Play as Guest");
    }

    @Test
    public void reEntryAfterLogoutAndChangeCharacter() {
        enterGame("Sol", "Solene", "Knight");
        server.addHero("Sol", "Solveig", "Healer");
        server.addHero("Sol", "Solvi", "Rogue");
        // Pass 1 uses Logout and pass 2 uses Change character; each pass then picks the hero at
        // index pass, which is Solveig and then Solvi.
        for (int pass = 1; pass <= 2; pass++) {
            String entry = pass == 1 ? "Logout" : "Change character";
            button("menuButton").performClick();
            idle(200);
            ListView menu = views(ListView.class).get(0);
            // The menu entries are matched by their MenuEntry label, not by screen text; every row
            // whose label matches is clicked, and its position is passed as both position and id.
            for (int i = 0; i < menu.getCount(); i++) {
                if (entry.equals(((MenuEntry) menu.getItemAtPosition(i)).getLabel())) {
                    menu.performItemClick(menu.getChildAt(i), i, i);
                }
            }
            waitFor("Select Character");
            views(PlayerView.class).get(pass).performClick(); // a character not seen on this device yet
            waitFor("The story so far...");
            closeMessages();
            // A pass ends only once the Loading character dialog is gone, so the next pass starts
            // from the map.
            waitUntil("the wait dialog closed", () -> find("Loading character", false) == null);
        }
    }

    @Test
    public void createAccountAnswers() {
        server.addAccount("Lou", "secret1", "lou@example.org");
        launch();
        click("Create Account");
        create("new@example.org", "Newbie", "secret1", "secret2");
        // The mismatch answers with a toast rather than a dialog, so there is no OK to click and
        // the form stays open for the next fill.
        waitForToast("The two passwords do not match");
        fill("lou@example.org", "Newbie", "secret1", "secret1");
        click("Create");
        waitUntil("the email taken", () -> screen().contains("That email address has already been registered to an account."));
        click("OK");
        create("new@example.org", "Lou", "secret1", "secret1");
        waitFor("That username has already been registered to an account, please choose another");
        click("OK");
        // The address has no @ sign and is refused.
        create("new.example.org", "Newbie", "secret1", "secret1");
        waitFor("You entered an invalid email address, please try again");
        click("OK");
        // A two-character name is refused as a username.
        create("new@example.org", "Nu", "secret1", "secret1");
        waitFor("You entered an invalid username, please try again");
        click("OK");
        // Account creation is made to fail on the server; afterwards the form comes back and no
        // Newbie account exists.
        server.setAccountCreationBroken(true);
        create("new@example.org", "Newbie", "secret1", "secret1");
        waitFor("A problem occoured whilst creating your account - please try again or later.");
        click("OK");
        waitFor("Player name (10 characters max)");
        assertNull(server.getAccount("Newbie"));
        // closing the form without Create goes back to the start screen
        topDialog().cancel();
        waitFor("Play as Guest");
    }

    @Test
    public void characterNameRules() {
        server.addAccount("Max", "secret1", "max@example.org");
        server.addHero("Max", "Maxim", "Knight");
        server.addHero("Max", "Maxwell", "Knight");
        start("Max", "secret1");
        waitFor("Select Character");
        // With two heroes, index 2 is the add tile.
        views(PlayerView.class).get(2).performClick(); // the add tile
        waitFor("Create");
        // Two characters are too few, and a toast says so.
        fill("Mo");
        click("Create");
        waitForToast("Username must be at least 3 characters long");
        // This name is refused with a toast as invalid or reserved.
        fill("admin7");
        click("Create");
        waitForToast("Invalid characters or reserved username");
        // Eleven characters are typed and the field keeps the first ten.
        fill("Maxim12345x");
        assertEquals("Maxim12345", views(EditText.class).get(0).getText().toString());
        fill("Maxim");
        click("Create");
        // After the refusal the form stays open and still holds the name that was entered.
        waitForToast("Name already taken or reserved - please choose another");
        waitFor("Create");
        assertEquals("Maxim", views(EditText.class).get(0).getText().toString());
        fill("Maxine");
        click("Create");
        waitUntil("Maxine on the map", () -> GameWorld.getInstance().getLocalPlayer() != null
                && "Maxine".equals(GameWorld.getInstance().getLocalPlayer().getName()));
        assertNotNull(server.getHero("Maxine"));
    }

    @Test
    public void lastCharacterAndStoryOnce() {
        server.addAccount("Ned", "secret1", "ned@example.org");
        server.addHero("Ned", "Nedda", "Healer");
        start("Ned", "secret1");
        waitFor("Select Character");
        // A long press on the only hero gives a toast instead of the delete question.
        views(PlayerView.class).get(0).performLongClick();
        waitForToast("You cannot delete your last player!");
        views(PlayerView.class).get(0).performClick();
        waitFor("The story so far...");
        closeMessages();
        start("Ned", "secret1");
        waitFor("Select Character");
        views(PlayerView.class).get(0).performClick();
        waitUntil("Nedda on the map", () -> GameWorld.getInstance().getLocalPlayer() != null
                && "Nedda".equals(GameWorld.getInstance().getLocalPlayer().getName()) && GameView.getGameView().isReady()
                && !game.isMainMenu());
        // The 1.5 s idle after the map is ready gives the story time to appear, so its absence on
        // this second entry is not checked too early.
        idle(1500);
        assertNull(find("The story so far...", false));
    }

    @Test
    public void cancelledCreationAndReturningGuest() {
        server.addAccount("Oda", "secret1", "oda@example.org");
        server.addHero("Oda", "Odalys", "Knight");
        start("Oda", "secret1");
        waitFor("Select Character");
        // With one hero, index 1 is the add tile.
        views(PlayerView.class).get(1).performClick(); // the add tile
        waitFor("Create");
        topDialog().cancel();
        // Cancelling character creation on this account ends in Login failed, and the server still
        // holds exactly one hero.
        waitFor("Login failed");
        assertEquals(1, server.getAccount("Oda").heroes.size());
        // a guest who comes back gets the start screen, then the same guest account and character
        start("", "");
        click("Play as Guest");
        click("Select");
        waitUntil("the guest in the game", () -> !server.getOnlineNames().isEmpty());
        String guest = server.getOnlineNames().get(0);
        // Stored with the password Guest, the guest account still lands on the start screen; Play
        // as Guest then opens a selection whose first character is named like the account.
        start(guest, "Guest");
        click("Play as Guest");
        waitFor("Select Character");
        assertEquals(guest, views(PlayerView.class).get(0).getPlayer().getName());
    }
}
