/*
 * Runs the client end to end against a local game server to check the social features. Each test
 * logs scripted second players in with bot, enters the game as Tommy, then acts through chat
 * input, synthesized taps and menu picks. It waits until both the screen and the server's hero
 * records show the outcome. Helpers find views by a fixed path through the chat panel, by scanning
 * every ListView, or by reading private fields through reflection. Each test that uses a bot logs
 * the first one in before enterGame, so that player and their earlier lines are already there when
 * the client enters.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.utils.SwearFilter;
import org.soltetec.wintersunrpg.views.GameView;

/** Chat, slash commands, the player list, the player menu, friends, teams, clans. */
public class SocialTest extends ClientHarness {

    /**
     * Every bot made by bot() is kept here so quitBots can disconnect each one. JUnit builds a new
     * instance for each test method, so the list never carries bots over from one test to the
     * next.
     */
    private final List<Bot> bots = new ArrayList<>();

    /** Logs a second player in (account and character made on the stand-in). */
    protected Bot bot(String user, String hero) throws IOException {
        // The method returns only after the server lists the hero as online, so a test can message
        // or target the bot at once.
        Bot b = new Bot(server, user, hero);
        bots.add(b);
        waitUntil(hero + " in the game", () -> server.getOnlineNames().contains(hero));
        return b;
    }

    /** The second players leave with the test. */
    @After
    public void quitBots() {
        // Runs after every test, failed ones included, so no bot connection outlives its test.
        for (Bot b : bots) {
            b.quit();
        }
    }

    /** The unread counter of the chat button (global lines that came while the chat window was closed). */
    private int chatIndex() {
        try {
            // The counter is a private field of WinterSun, read by reflection from the activity
            // under test. A missing or renamed field fails the test as an AssertionError.
            java.lang.reflect.Field f = WinterSun.class.getDeclaredField("chatIndex");
            f.setAccessible(true);
            return f.getInt(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The chat window's tab buttons: clan, global, local, battle. */
    private void tab(int index) {
        // Fixed path through the chat panel's view tree: the root's first child, that child's
        // fifth child, then its first child, which holds one group per tab. Each group's first
        // child takes the click, so any change to the panel layout breaks this path.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) org.soltetec.wintersunrpg.gui.ChatPanel.getInstance()
                .getPanelView()).getChildAt(0)).getChildAt(4)).getChildAt(0);
        ((ViewGroup) tabs.getChildAt(index)).getChildAt(0).performClick();
        // Gives the client 200 ms to switch tabs and redraw before the caller reads the screen.
        idle(200);
    }

    @Test
    public void chatWindow() throws Exception {
        Bot ann = bot("Ann", "Annie");
        // The line is sent before Tommy logs in, so it can only reach him through the history
        // shown when the chat window opens.
        ann.send(26, "hello from before");
        enterGame("Tom", "Tommy", "Knight");
        // The line arrived while the window was closed, so the unread counter rises. Opening the
        // window must reset it to 0, which is checked once the history has shown.
        waitUntil("unread global lines", () -> chatIndex() > 0);
        button("chatButton").performClick();
        waitForText("Annie: hello from before");
        waitForText("End of chat history");
        assertEquals(0, chatIndex());

        say("hi all");
        waitForText("Tommy: hi all");
        waitUntil("Ann hearing it", () -> ann.heard(93, "hi all"));
        // Waiting only on the prefix "Annie: a " lets the check pass whatever the word is replaced
        // by. The screen itself is the failure message.
        ann.send(26, "a shit day");
        waitForText("Annie: a ");
        assertFalse(screen(), screen().contains("shit"));

        // Tab 2 is local chat: the global line must no longer show, and Ann hears the local line
        // under a different code than the global one.
        tab(2);
        say("near you");
        waitForText("Tommy: near you");
        assertFalse(screen().contains("hi all"));
        waitUntil("Ann hearing it", () -> ann.heard(54, "near you"));
    }

    // A word the filter replaces keeps the space before the next word
    @Test
    public void filteredWordKeepsItsSpace() throws Exception {
        Bot ann = withAnnie();
        ann.send(26, "f uck off");
        // The pattern accepts any replacement word from SwearFilter.treatNames, so the test holds
        // whichever one the filter picks. The (?s) flag lets .* span the screen's line breaks.
        waitUntil("the filtered line", () -> screen().matches("(?s).*Annie: (" + String.join("|", SwearFilter.treatNames) + ") off.*"));
    }

    /** Enters the game beside a second player and opens the chat window. */
    private Bot withAnnie() throws Exception {
        // Ann logs in first, so once Tommy opens the chat the player list counts exactly one other
        // player.
        Bot ann = bot("Ann", "Annie");
        enterGame("Tom", "Tommy", "Knight");
        button("chatButton").performClick();
        waitForText("Players (1)");
        return ann;
    }

    @Test
    public void slashCommands() throws Exception {
        Bot ann = withAnnie();
        say("/who");
        waitForText("List of top 20 nearest players");
        waitForText(" * Annie ");
        say("/msg Annie psst");
        waitUntil("Ann getting the message", () -> ann.heard(107, "psst"));
        waitForText("To Annie: psst");
        // Ann's private reply shows with an arrow before the sender, unlike Tommy's own "To
        // Annie:" line.
        ann.send(305, "Tommy", "hush");
        waitForText("->Annie: hush");
        say("/pvpon");
        waitForText("PvP is now on");
        // The server's hero record, not only the client's notice, must show PvP on.
        assertTrue(server.getHero("Tommy").pvp);
        say("/afk");
        waitUntil("Tommy away", () -> server.getHero("Tommy").afk);
        say("/where");
        waitForText("You are on snow1 at ");
        say("/friends");
        waitForText("You have not added any friends - use /addfriend [username] to add friends");
    }

    // /idle toggles, as its help line says: typed again, it ends the away state
    @Test
    public void idleToggles() throws Exception {
        withAnnie();
        say("/idle");
        // Both sides must agree: the server's afk flag and the local player's away flag.
        waitUntil("Tommy away", () -> server.getHero("Tommy").afk && me().away);
        say("/idle");
        waitUntil("Tommy back", () -> !server.getHero("Tommy").afk && !me().away);
    }

    /** The chat player list's row of that player. */
    private View playerRow(String name) {
        // Only rows that exist as ListView children are searched, so a row not laid out yet gives
        // null, which callers poll for. A row matches when its name text starts with the given
        // name.
        for (ListView list : views(ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView n = list.getChildAt(i).findViewById(R.id.playername);
                if (n != null && n.getText().toString().startsWith(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    @Test
    public void playerListWithStatusIcons() throws Exception {
        Bot ann = withAnnie();
        waitUntil("Annie's row", () -> playerRow("Annie") != null);
        ann.send(47, "true");
        // The away state shows as grey name text. The rate icon is checked hidden first, so the
        // next step proves it becomes visible only after Ann's second message.
        waitUntil("Annie shown away", () -> ((TextView) playerRow("Annie").findViewById(R.id.playername)).getCurrentTextColor() == Color.rgb(100, 100, 100));
        assertEquals(View.GONE, playerRow("Annie").findViewById(R.id.playerrate).getVisibility());
        ann.send(334, "true");
        waitUntil("Annie's PvP flag", () -> playerRow("Annie").findViewById(R.id.playerrate).getVisibility() == View.VISIBLE);
        // After Ann leaves, the count drops to 0 and her row is gone.
        ann.quit();
        waitForText("Players (0)");
        assertEquals(null, playerRow("Annie"));
    }

    // An empty clan field is no clan: a clanless player is no clan-mate, and no clan is announced
    @Test
    public void noClanIsNoClan() throws Exception {
        withAnnie();
        waitUntil("Annie's row", () -> playerRow("Annie") != null);
        // A colour of 0 is fully transparent, so there is no clan-mate highlight behind the name.
        // The cast needs the name's background to be a ColorDrawable.
        assertEquals(0, ((ColorDrawable) playerRow("Annie").findViewById(R.id.playername).getBackground()).getColor());
        tab(0);
        assertFalse(screen(), screen().contains("You are part of the"));
    }

    // Each row of the player list shows its name, with the row's icon beside it
    @Test
    public void playerListShowsNames() throws Exception {
        withAnnie();
        waitUntil("Annie's row", () -> playerRow("Annie") != null);
        View row = playerRow("Annie");
        View name = row.findViewById(R.id.playername);
        View icon = row.findViewById(R.id.playericon);
        // The name must have a width and end inside the list, and the icon must end at or before
        // the name begins. On failure the message gives the name's left and right edges.
        assertTrue(name.getLeft() + "-" + name.getRight(), name.getWidth() > 0 && name.getRight() <= ((View) row.getParent()).getWidth());
        assertTrue(icon.getWidth() > 0 && icon.getRight() <= name.getLeft());
    }

    // A name in the chat is drawn in an opaque colour
    @Test
    public void chatNamesOpaque() throws Exception {
        Bot beady = bot("Bea", "Beady");
        enterGame("Tom", "Tommy", "Knight");
        button("chatButton").performClick();
        beady.send(26, "hello");
        waitForText("Beady: hello");
        for (TextView t : views(TextView.class)) {
            int at = t.getText().toString().indexOf("Beady: hello");
            if (at >= 0) {
                // Reads the span on the line's first character, which is the start of the name,
                // and requires full alpha 255. Every TextView holding the line is checked.
                ForegroundColorSpan[] spans = ((Spanned) t.getText()).getSpans(at, at + 1, ForegroundColorSpan.class);
                assertEquals(255, Color.alpha(spans[0].getForegroundColor()));
            }
        }
    }

    /** A finger's tap on the map view at screen x, y. */
    private void tap(float x, float y) {
        // Down and up share one position with a 50 ms gap. onSingleTapUp is also called directly,
        // so the map's tap handling runs even if the raw events alone would not reach it.
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        game.onSingleTapUp(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** Taps the row of a shown list that carries this text. */
    private void pick(String text) {
        // Rows are matched on the bracketed form that texts() gives each TextView, so one view's
        // whole text must equal the entry. Waiting first makes sure the list is drawn. The click
        // position adds getFirstVisiblePosition, because child i is only the i-th visible row.
        waitForText("[" + text + "]");
        for (ListView list : views(ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (StartClient.texts(list.getChildAt(i)).contains("[" + text + "]")) {
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                    idle(300);
                    return;
                }
            }
        }
        // The text was on screen but not in any list row; the message includes the whole screen.
        throw new AssertionError("no row " + text + " in " + screen());
    }

    /** Stands Annie four tiles east (a jump the client snaps to), so a tap finds her and not me. */
    private Player annieApart() {
        // The server moves Annie to Tommy's x + 4 at the same y. The wait accepts her local copy
        // once its x is within 0.1 of that target: Tommy at x 8 gives 12, so 11.95 passes and 11.8
        // does not.
        Player me = GameWorld.getInstance().getLocalPlayer();
        server.moveHero("Annie", me.getX() + 4, me.getY());
        waitUntil("Annie apart", () -> {
            for (Player p : GameWorld.getPlayers()) {
                if (p.getName().equals("Annie") && Math.abs(p.getX() - me.getX() - 4) < 0.1) {
                    return true;
                }
            }
            return false;
        });
        for (Player p : GameWorld.getPlayers()) {
            if (p.getName().equals("Annie")) {
                return p;
            }
        }
        return null;
    }

    /** Selects the player and picks an entry of the player menu (a tap at the top right of the map). */
    private void playerMenu(Player p, String entry) {
        // Each call selects the player again and reopens the menu with a tap 20 px in from the
        // game view's top right corner, so callers can chain entries one after another.
        tapOn(p);
        tap(GameView.getGameView().getWidth() - 20, 20);
        pick(entry);
    }

    @Test
    public void playerMenu() throws Exception {
        Bot ann = bot("Ann", "Annie");
        enterGame("Tom", "Tommy", "Knight");
        Player annie = annieApart();
        playerMenu(annie, "Add as friend");
        // The server stores friend and ignore names in lower case, so "Annie" is held as "annie".
        waitUntil("Annie a friend", () -> server.getHero("Tommy").friends.contains("annie"));
        playerMenu(annie, "Remove as friend");
        waitUntil("Annie no friend", () -> server.getHero("Tommy").friends.isEmpty());
        playerMenu(annie, "Ignore");
        waitUntil("Annie ignored", () -> server.getHero("Tommy").ignored.contains("annie"));
        playerMenu(annie, "Remove ignore");
        waitUntil("Annie not ignored", () -> server.getHero("Tommy").ignored.isEmpty());
        playerMenu(annie, "Rate helpful");
        // Rating helpful moves Annie's rating from 0 to 1, and Ann gets the notice; rating bad
        // brings it back to 0.
        waitUntil("Annie rated", () -> server.getHero("Annie").rating == 1 && ann.heard(99, "Tommy rated you nice"));
        playerMenu(annie, "Rate bad");
        waitUntil("Annie rated", () -> server.getHero("Annie").rating == 0);
        playerMenu(annie, "Add to team");
        waitUntil("Annie invited", () -> ann.heard(111, "Tommy"));
        playerMenu(annie, "Disband team");
        // A team value of -1 is what these checks treat as no team.
        waitUntil("the team gone", () -> server.getHero("Tommy").team == -1);
    }

    @Test
    public void friendsListNoticesAndInvite() throws Exception {
        Bot ann = withAnnie();
        ann.send(38, "Tommy");
        // The dialog text must match exactly, including the line break.
        waitForText("Annie wants to become friends\n(Friends can see each others location on the map, and get login/logout notifications)");
        click("Accept");
        waitUntil("Annie Tommy's friend", () -> server.getHero("Tommy").friends.contains("annie"));
        say("/friends");
        waitForText("List of your friends (you will be notified when they join or leave the game)");
        // An online friend is listed with map and position. After she quits, the same command
        // lists her as offline with no location.
        waitForText(" * Annie snow1 8,8");
        ann.quit();
        waitForToast("Your friend 'Annie' has quit");
        say("/friends");
        waitForText(" * Annie - unknown location (Offline)");
        // Logging the same account in again triggers the connect notice. The new bot is added to
        // bots, so quitBots disconnects it too.
        bot("Ann", "Annie");
        waitForToast("Your friend 'Annie' has connected");
    }

    @Test
    public void teamInviteMembersLeaveDisband() throws Exception {
        Bot ann = withAnnie();
        // Team ids are hero ids: accepting Annie's invite sets Tommy's team to her id.
        long annie = server.getHero("Annie").id;
        Player annieOnMap = annieApart();
        ann.send(308, "Tommy");
        waitForText("Annie wants you to join a team");
        // Declining must tell Ann. The second invite is then accepted.
        click("Cancel");
        waitUntil("Ann told", () -> ann.heard(86, "Tommy declined your team invitation"));
        ann.send(308, "Tommy");
        click("Accept");
        waitUntil("Tommy in Annie's team", () -> server.getHero("Tommy").team == annie);
        // Waits until the client has loaded Annie as a character before opening the menu on her.
        waitUntil("the team's members", () -> game.isCharacterLoaded(annieOnMap));
        playerMenu(annieOnMap, "Leave the team");
        waitUntil("Tommy out of the team", () -> server.getHero("Tommy").team == -1 && server.getHero("Annie").team == -1);

        say("/inviteteam Annie");
        waitUntil("Ann invited", () -> ann.heard(111, "Tommy"));
        // Ann answers the invite with Tommy's hero id, which then becomes her team value.
        ann.send(309, server.getHero("Tommy").id);
        waitUntil("Annie in Tommy's team", () -> server.getHero("Annie").team == server.getHero("Tommy").id);
        say("/disbandteam");
        waitUntil("the team disbanded", () -> server.getHero("Annie").team == -1 && ann.heard(112, ""));
        playerMenu(annieOnMap, "Add to team");
    }

    @Test
    public void clansCreateInviteJoinListLeave() throws Exception {
        Bot ann = withAnnie();
        say("/createclan Wolves");
        // Clan membership is the clan name in the server's hero record; after /leaveclan it is
        // empty.
        waitUntil("the clan made", () -> "Wolves".equals(server.getHero("Tommy").clan));
        tab(0);
        waitForText("You are part of the Wolves clan");
        say("/inviteclan Annie");
        waitUntil("Ann invited", () -> ann.heard(86, "Tommy invites you to the clan Wolves"));
        // Ann's reply carries no argument; her player row's clan column must then read Wolves.
        ann.send(50);
        waitUntil("Annie's clan shown", () -> ((TextView) playerRow("Annie").findViewById(R.id.playerclan)).getText().toString().equals("Wolves"));
        // With the clan tab open, a line without a slash goes to the clan, and Ann hears it under
        // the clan code.
        say("clan hi");
        waitForText("Tommy: clan hi");
        waitUntil("Ann hearing it", () -> ann.heard(72, "clan hi"));
        say("/listclan");
        waitForText("Clan Wolves: Tommy, Annie");
        say("/leaveclan");
        waitUntil("Tommy out of the clan", () -> server.getHero("Tommy").clan.isEmpty());
        // After leaving, the clan tab shows the welcome text instead of the clan line.
        waitForText("Welcome to WinterSun!");
        assertFalse(screen().contains("You are part of the Wolves clan"));
    }

    // rules of the chat text: every repeat of a word is starred, the filter setting, dropped spam; NPC text placeholders
    @Test
    public void swearFilterAndPlaceholders() throws Exception {
        enterGame("Tom", "Tommy", "Knight");
        // Each occurrence is starred whatever its case, with one star per letter; punctuation and
        // spacing stay. For example, "SHIT!" becomes "****!".
        assertEquals("**** and more ****, ****!", SwearFilter.filterProfanity("shit and more shit, SHIT!", false));
        // A line the filter counts as spam comes back as an empty string.
        assertEquals("", SwearFilter.filterProfanity("join my mmorpg project", true));
        // commit writes synchronously, so the next call already sees the filter setting turned off
        // and returns the text unchanged.
        prefs().edit().putBoolean("swear filter", false).commit();
        assertEquals("shit happens", SwearFilter.filterProfanity("shit happens", true));

        // timeOfDay is a static field of GameRenderer, so setLong takes null as its target.
        java.lang.reflect.Field time = Class.forName("org.soltetec.wintersunrpg.views.gl.GameRenderer").getDeclaredField("timeOfDay");
        time.setAccessible(true);
        String[] expected = {"morning", "afternoon", "evening"};
        // In this test the values 100, 2000 and 5000 must give morning, afternoon and evening.
        // Every [NAME] is replaced by the local player's name.
        long[] times = {100, 2000, 5000};
        for (int i = 0; i < 3; i++) {
            time.setLong(null, times[i]);
            assertEquals("Good " + expected[i] + ", Tommy. Tommy!", SwearFilter.replacePlaceholders("Good [TIMEOFDAY], [NAME]. [NAME]!"));
        }
    }

    // rule: an ignored player's private messages don't reach the player; unignoring lets them through
    @Test
    public void ignoreBlocksMessages() throws Exception {
        Bot ann = withAnnie();
        say("/ignore");
        // Without a name the command only prints its usage line.
        waitForText("You need to specify the player name to ignore");
        say("/ignore Annie");
        waitUntil("Annie ignored", () -> server.getHero("Tommy").ignored.contains("annie"));
        ann.send(305, "Tommy", "psst");
        // To the sender, a player who ignores them looks offline. The extra 300 ms gives a stray
        // line time to appear before the check that none did.
        waitUntil("Ann told", () -> ann.heard(86, "Tommy is not online"));
        idle(300);
        assertFalse(screen().contains("psst"));
        say("/unignore Annie");
        waitUntil("Annie not ignored", () -> server.getHero("Tommy").ignored.isEmpty());
        ann.send(305, "Tommy", "hello again");
        waitForText("->Annie: hello again");
    }
}
