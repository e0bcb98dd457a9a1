/*
 * Builds a tabbed chat view and routes game text into it. The view has four stacked scroll panes
 * (clan, global, local, battle), of which switchTab shows one, plus an input field with command
 * completion and a player list whose width can be dragged. Text comes from EventBus subscribers
 * and from local command handling, and all of it goes through appendChat. appendChat posts to
 * uiHandler, builds a styled line (optional timestamp, bold coloured name, filtered body) and
 * appends it to the pane picked by the tab argument, trimming old text and scrolling down.
 * currentTab is the shared state: switchTab sets it, and both input routing and the TAB_CURRENT
 * marker read it. The constructor must run loadResources before buildLayout.
 */
package org.soltetec.wintersunrpg.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.schedule.TimeWindow;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.eventbus.CharacterUpdateEvent;
import org.soltetec.wintersunrpg.eventbus.KeyValueEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerChatEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerDeathEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerJoinEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerLeaveEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerMoveEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerQuitEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerSpawnEvent;
import org.soltetec.wintersunrpg.eventbus.SignalEvent;
import org.soltetec.wintersunrpg.eventbus.TextEvent;
import org.soltetec.wintersunrpg.eventbus.TimedTextEvent;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.PlayerListAdapter;
import org.soltetec.wintersunrpg.utils.SwearFilter;

public class ChatPanel {

    /**
     * Set by every constructor, so getInstance returns the most recently built panel, or null
     * before any panel exists.
     */
    private static ChatPanel INSTANCE;
    private Context context;
    private Handler uiHandler;
    private SpannableStringBuilder buffer;
    private TextView battleText;
    /**
     * Display scale factor read in loadResources and multiplied into every dp size in buildLayout;
     * it stays 1 until then.
     */
    public float density = 1f;
    /**
     * Loaded from assets in loadResources; these are static, so each new panel replaces the
     * typefaces for all users of the class.
     */
    public static Typeface fontTradeWinds;
    public static Typeface fontGeo;
    private TextView globalText;
    private TextView localText;
    private TextView clanText;
    private MultiAutoCompleteTextView inputField;
    private ScrollView globalScroll;
    private ScrollView localScroll;
    private ScrollView battleScroll;
    private ScrollView clanScroll;
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private boolean afk = false;
    private boolean flag = false;
    /**
     * Empty until buildLayout calls switchTab(TAB_GLOBAL). After that it holds the last value
     * given to switchTab, even one matching no pane.
     */
    private String currentTab = "";
    /**
     * Uses the default locale. It is only formatted inside runnables posted to uiHandler, so every
     * use happens on the handler's thread.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private PlayerListAdapter playerAdapter;
    private ListView playerList;
    private TextView playerCountLabel;
    private View clanIcon;
    private LinearLayout chatContainer;

    /**
     * Registers this object on the default EventBus (through loadResources) and builds the whole
     * view tree, so it must be called on a thread with a Looper.
     */
    public ChatPanel(Context context) {
        this.context = context;
        INSTANCE = this;
        // new Handler() binds to the Looper of the constructing thread. Every appendChat line and
        // most subscriber updates are posted here, which lets them touch views safely from
        // whatever thread raised them.
        uiHandler = new Handler();
        // Must come before buildLayout, because buildLayout converts sizes with density and a
        // density of 1 would leave every dp value unscaled.
        loadResources();
        buildLayout(context);
    }


    /**
     * Keeps each pane bounded. Once a pane holds more than 4000 characters, its first 500 are
     * dropped; for example, 4010 characters become the 3510 characters starting at offset 500. It
     * runs once per append, so a pane can shrink by at most 500 characters per message.
     */
    private final void trimBuffer(TextView buffer) {
        if (buffer.length() > 4000) {
            // The cut is at a fixed character offset, so the first line that is kept may begin
            // mid-line.
            buffer.setText((CharSequence) buffer.getText().subSequence(500, buffer.getText().length()));
        }
    }


    public final static ChatPanel getInstance() {
        return INSTANCE;
    }

    /**
     * True once the root returned by getPanelView has been added to some parent view.
     */
    public boolean isAttached() {
        return chatContainer.getParent() != null;
    }


    /**
     * Opens the URL in whatever activity handles ACTION_VIEW, started from the panel's context.
     */
    public void openUrl(String url) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);

    }


    /**
     * Tab identifiers are compared with equals only. TAB_CURRENT is not a pane; appendChat
     * resolves it to currentTab at the moment the line is appended.
     */
    public static final String TAB_GLOBAL = "@%^-_ tabGlobal";
    public static final String TAB_LOCAL = "@%^-_ tabLocal";
    public static final String TAB_BATTLE = "@%^-_ tabBattle";
    public static final String TAB_CURRENT = "@%^-_ tabCurrent";
    public static final String TAB_CLAN = "@%^-_ tabClan";

    /**
     * Printed line by line by /help in yellow. The " " and "" entries act as spacer lines between
     * sections.
     */
    public static final String[] HELP_TEXT = new String[]{
            "", "General Commands:",
            "/help - This help text",
            "/die - kill your player so he respawns - useful if stuck!",
            "/who - lists the closest 20 players",
            "/quit - quit the game immediately",
            "/idle - toggle idle(away from keyboard) - prevents PvP", " ",
            "Friends:",
            "Friending each other will let you see each other on the game map, and you will get notifications when they appear online or logout",
            "/addfriend [username] - Adds a friend to your friends list",
            "/rmfriend [username] - Removes a friend from your friends list",
            "/friends - List all your friends",
            "/ignore [username] - Ignore a users chat",
            "/unignore [username] - Unignore a users chat",
            "/ignores - List all your current ignores",
            "If you are both friends with each other then you can see the other players position on the minimap", " ",
            "Clans:",
            "/createclan [name] - Creates a clan ",
            "/joinclan - Joins the clan you are invited to",
            "/leaveclan - Leaves the clan you were part of",
            "/inviteclan [name] - Invites a player to a clan you are in",
            "/listclan - lists the members of your clan",
            "** Note - you need 1000 gold to create a clan", " ",
            "Team:", "Being in a team lets you gain XP from NPC kills that many players have helped to kill",
            "/inviteteam [name] - Invite a player to join your team",
            "/jointeam - joins the team you were invited to",
            "/leaveteam - leaves the team you were in",
            "/disbandteam - disband the team (everyone leaves)",
            "** Note - you need to be close to the other persons level to join a team", " ",
            " PvP:",
            " You can flag for Player vs Player play - not all players want to do PvP and this provides an easy way to see who is ok with it",
            "/pvpon - Turns the PvP flag on (you see PvP in your name)",
            "/pvpoff - Turns off the PvP flag", " ",
            "User Ratings:",
            "/ratenice [name] - Rates a user nice/helpful",
            "/ratebad [name] - Rates a user rude/nasty", " ",
            "Messaging:", "/msg [name] [message] - Send a private message to a player", " ",
            "Misc commands:",
            "/forum - opens the forums in a web browser",
            "/sethome - sets your hearthstone location",
            "/leave - leave an instance",
            "/email - shows your account email address", " ",
            "Ratings are the moderation in WinterSun - if a user is rude or is unpleasant then you can rate them bad.  If they are helpful / nice and contribute to the game atmosphere then rate them nice!",
            "Only players on the same faction as you can be rated", " ",
            "Please don't spam chat and refrain from being abusive to other players through the chat system (people will likely just /ignore you if you are abusive and /ratebad you)", " ",
            "See http://game-site.example/ for more information",
            ""
    };


    /**
     * Receives trimmed input of more than one character that starts with "/" or ".". Single-word
     * commands (help, -, quit, die, who/players) are matched on the whole line after the prefix.
     * Everything else is matched on the first token, so for example "/help me" is not help and
     * falls through to the server.
     */
    public void handleCommand(final String commandLine) {

        // Splits on spaces. params[0] still carries the prefix character, and any arguments keep
        // their case.
        String[] params = tokenize(commandLine.trim());
        // The whole rest of the line is lowercased. For example, "/Who" gives "who", while "/msg
        // Bob Hi" gives "msg bob hi".
        String command = commandLine.substring(1).toLowerCase(Locale.ENGLISH).trim();
        // Strips the prefix from the first token and lowercases it. For example, "/CreateClan Foo"
        // gives params ["createclan", "Foo"].
        params[0] = params[0].substring(1).toLowerCase(Locale.ENGLISH).trim();
        final ServerConnection conn = WinterSun.getInstance().getConnection();
        // Captured so that replies which arrive later through callbacks still print to the tab
        // that was active when the command was typed, even if the user has switched since.
        final String tab = currentTab;
        if ("help".equals(command)) {
            appendMessage(null, null, "Available commands", tab, 0xffffff00, true);
            for (String s : HELP_TEXT) {
                appendMessage(null, null, s, tab, 0xffffff00, false);
            }

            return;
        } else if ("-".equals(command)) {
            appendMessage(null, null, "------------------", tab, 0xff00ff00, false);
            return;
        } else if ("quit".equals(command)) {
            // Terminates the process at once; nothing is sent on the connection before it.
            System.exit(0);
            return;
        } else if ("die".equals(command)) {
            // A health above 1.0 counts as alive. At 1.0 or below, the "already dead" message is
            // printed instead of sending anything.
            if (conn.getPlayer().getHealth() > 1.0) {
                conn.sendDie();
                return;
            }
            appendMessage(null, null, "You're already dead!", tab, 0xffffff00, true);
            return;
        } else if ("who".equals(command) || "players".equals(command)) {
            // The connection is given a callback that prints the nearby list. Because
            // appendMessage posts to uiHandler, the callback may run on any thread, and its catch
            // keeps a listing failure from escaping into the caller.
            conn.requestWho(new Runnable() {
                @Override
                public void run() {
                    try {
                        showNearbyPlayers(tab);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            });
            return;
        } else if ("createclan".equals(params[0])) {
            // Exactly two tokens means a single-word name. For example, "/createclan Foo Bar"
            // yields 3 tokens and gets the spaces error, while "/createclan" alone yields 1 token
            // and gets "Missing clan name".
            if (params.length == 2) {
                conn.createClan(params[1]);
                return;
            }
            if (params.length > 2) {
                appendMessage(null, null, "Spaces in the clan name are not permitted", tab, 0xffff0000, false);
                return;
            }
            appendMessage(null, null, "Missing clan name", tab, 0xffff0000, false);
            return;
        } else if ("joinclan".equals(params[0])) {
            conn.joinClan();
            return;
        } else if ("leaveclan".equals(params[0])) {
            conn.leaveClan();
            return;
        } else if ("inviteclan".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name to invite", tab, 0xffff0000, false);
                return;
            } else {
                conn.inviteToClan(params[1]);
                return;
            }
        } else if ("listclan".equals(params[0])) {
            conn.listClan();
            return;


        } else if ("ignore".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name to ignore", tab, 0xffff0000, false);
                return;
            } else {
                conn.ignorePlayer(params[1]);
                return;
            }

        } else if ("ignores".equals(params[0])) {
            conn.requestIgnoreList();
            return;


        } else if ("unignore".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name to un-ignore", tab, 0xffff0000, false);
                return;
            } else {
                conn.unignorePlayer(params[1]);
                return;
            }

        } else if ("msg".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name to message", tab, 0xffff0000, false);
                return;
            } else {
                // The echo is taken from the lowercased command with its "msg " removed, so "/msg
                // Bob Hi" shows "-> bob hi". It goes to TAB_CURRENT, which is resolved when the
                // line is appended.
                appendMessage(null, null, "-> " + command.trim().substring(4), "@%^-_ tabCurrent", 0xffffffff, false);
                // The whole token array, including params[0] == "msg", is passed on to the
                // connection.
                conn.sendMessage(params);
                return;

            }

        } else if ("ratenice".equals(params[0])) {

            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name", tab, 0xffff0000, false);
                return;
            } else {
                conn.rateHelpful(params[1]);
                return;
            }


        } else if ("ratebad".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name", tab, 0xffff0000, false);
                return;
            } else {
                conn.rateBad(params[1]);
                return;
            }


        } else if ("addfriend".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name", tab, 0xffff0000, false);
                return;
            } else {
                String name = params[1];
                conn.addFriend(name);
                // The confirmation is printed right after sending, without waiting for any reply.
                appendMessage(null, null, "Friend " + name + " added", tab, 0xff00ff00, false);
                return;

            }

        } else if ("rmfriend".equals(params[0])) {
            if (params.length == 1) {
                appendMessage(null, null, "You need to specify the player name", tab, 0xffff0000, false);
                return;
            } else {
                String name = params[1];
                conn.removeFriend(name);
                appendMessage(null, null, "Friend " + name + " removed", tab, 0xff00ff00, false);
                return;
            }

        } else if ("friends".equals(params[0])) {
            conn.requestFriendList(new Runnable() {
                @Override
                public void run() {

                    try {
                        showFriends(tab);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            });
            return;
        } else if ("forum".equals(params[0]) || "forums".equals(params[0])) {
            // This branch has no return, but it is the last statement reached, so the method
            // simply ends.
            openUrl("http://game-forum.example/forums");

        } else if ("afk".equals(params[0]) || "idle".equals(params[0])) {
            // Toggles based on the player's own away field, not on this panel's afk flag.
            conn.setAfk(!conn.getPlayer().away);
            return;
        } else if ("pvpon".equals(params[0])) {
            conn.setPvp(true);
            return;
        } else if ("pvpoff".equals(params[0])) {
            conn.setPvp(false);
            return;

        } else if ("inviteteam".equals(params[0])) {
            if (params.length > 1) {
                conn.inviteToTeam(params[1]);
                return;
            } else {
                appendMessage(null, null, "You need to specify a player name", tab, 0xffff0000, false);
                return;
            }


        } else if ("leaveteam".equals(params[0])) {
            conn.leaveTeam(WinterSun.activeOwnerId);
            return;
        } else if ("jointeam".equals(params[0])) {
            // The value sent when joining is stored in activeOwnerId, which is what leaveteam and
            // disbandteam later send.
            conn.joinTeam(WinterSun.startTime);
            WinterSun.activeOwnerId = WinterSun.startTime;
            return;
        } else if ("declineteam".equals(params[0])) {
            conn.declineTeam(WinterSun.startTime);
            return;
        } else if ("disbandteam".equals(params[0])) {
            conn.disbandTeam(WinterSun.activeOwnerId);
            return;
        } else {
            // Any unrecognised command goes to the server as tokens. For example, "/sethome" is
            // sent as ["sethome"].
            conn.sendStringArray(params);
        }
    }


    /**
     * Undoes the registration made in loadResources; after this, no subscriber method here
     * receives events.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
    }


    /**
     * The scroll is queued twice: first on uiHandler (ScrollRefresher), then on the scroll view
     * (ScrollStep), which also rebuilds the input completions.
     */
    public void scrollToBottom(ScrollView g, TextView b) {
        uiHandler.post(new ScrollRefresher(this, g, b));
    }


    /**
     * Shows the matching pane and hides the other three, then scrolls it down. An unknown value
     * changes no visibility, but it is still stored in currentTab and so affects where input and
     * TAB_CURRENT lines go.
     */
    public void switchTab(String to) {
        if (to.equals(TAB_GLOBAL)) {
            globalScroll.setVisibility(View.VISIBLE);
            localScroll.setVisibility(View.GONE);
            battleScroll.setVisibility(View.GONE);
            clanScroll.setVisibility(View.GONE);
            scrollToBottom(globalScroll, globalText);
        } else if (to.equals(TAB_LOCAL)) {
            localScroll.setVisibility(View.VISIBLE);
            globalScroll.setVisibility(View.GONE);
            battleScroll.setVisibility(View.GONE);
            clanScroll.setVisibility(View.GONE);
            scrollToBottom(localScroll, localText);

        } else if (to.equals(TAB_BATTLE)) {
            battleScroll.setVisibility(View.VISIBLE);
            globalScroll.setVisibility(View.GONE);
            localScroll.setVisibility(View.GONE);
            clanScroll.setVisibility(View.GONE);
            scrollToBottom(battleScroll, battleText);
        } else if (to.equals(TAB_CLAN)) {
            battleScroll.setVisibility(View.GONE);
            globalScroll.setVisibility(View.GONE);
            localScroll.setVisibility(View.GONE);
            clanScroll.setVisibility(View.VISIBLE);
            scrollToBottom(clanScroll, clanText);
        }
        currentTab = to;
    }


    public void setAfk(boolean afk) {
        this.afk = afk;
    }

    /**
     * Prints the friend entries from the connection. Each entry is shown in cyan if isLocked is
     * true; otherwise it is shown grey with "(Offline)". The position is shown only when isActive
     * is true.
     */
    public void showFriends(String tab) {
        TimeWindow[] players = WinterSun.getInstance().getConnection().getEntries();
        if (players != null && players.length > 0) {
            appendMessage(null, null, "List of your friends (you will be notified when they join or leave the game)", tab, 0xffffff00, false);
            appendMessage(null, null, "", tab, 0, false);
            appendMessage(null, null, "Player, Map, Location ", tab, 0xffffff00, true);
            for (TimeWindow c : players) {
                String pos = " - unknown location";
                if (c.isActive()) {
                    // Label followed by getWeight and getHeight formatted with the default-locale
                    // numberFormat. For example, 1234.5 and 88 become "1,234.5,88" in an English
                    // locale.
                    pos = c.getLabel() + " " + numberFormat.format(c.getWeight()) + "," + numberFormat.format(c.getHeight());
                }
                if (c.isLocked()) {
                    appendMessage(null, null, c.getTitle() + "  " + pos, tab, 0xff00ffff, false);
                } else {
                    appendMessage(null, null, c.getTitle() + " " + pos + " (Offline)", tab, 0xff888888, false);
                }
            }
            appendMessage(null, null, "", tab, 0, false);
            appendMessage(null, null, "End of list", tab, 0xffffff00, false);
        } else {
            appendMessage(null, null, "You have not added any friends - use /addfriend [username] to add friends", tab, 0xffffff00, false);
        }
    }

    /**
     * Prints every player the connection returns, one line each with name, level and faction,
     * between a header and an "End of list" line.
     */
    public void showNearbyPlayers(String tab) {
        appendMessage(null, null, "List of top 20 nearest players", tab, 0xffffff00, false);
        appendMessage(null, null, "", tab, 0, false);
        appendMessage(null, null, "Player, Level, Faction ", tab, 0xffffff00, true);

        for (Player character : WinterSun.getInstance().getConnection().getPlayers()) {
            appendMessage(null, null, character.getName() + " " + character.getLevel() + " " + character.faction, tab, 0xff00ffff, false);

        }
        appendMessage(null, null, "", tab, 0, false);
        appendMessage(null, null, "End of list", tab, 0xffffff00, false);

    }

    /**
     * A new adapter is built from the connection's command names on each call. ScrollStep calls
     * this after every scroll-to-bottom.
     */
    public void refreshCompletions() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, WinterSun.getInstance().getConnection().getCommandNames());
        inputField.setAdapter(adapter);
    }

    /**
     * Reads the "chatFontSize" preference, defaulting to 13, and applies it to the input field and
     * all four panes; setTextSize with a float is in scaled pixels.
     */
    public void applyChatFontSize() {
        int fontSize = WinterSun.getInstance().getIntPref("chatFontSize", 13);
        inputField.setTextSize(fontSize);
        globalText.setTextSize(fontSize);
        clanText.setTextSize(fontSize);
        localText.setTextSize(fontSize);
        battleText.setTextSize(fontSize);

    }


    /**
     * Passes the event's fields straight to appendChat's parameters in order: name, id, colour
     * code, text, tab, colour value and underline flag.
     */
    @Subscribe
    public final void addToChat(CharacterUpdateEvent e) {
        appendChat(e.getName(), e.getDuration(), e.getTitle(), e.getDescription(), e.getType(), e.getLevel(), e.isActive());
    }


    @Subscribe
    public void addToMessageChat(TimedTextEvent e) {
        // Incoming private messages get a "->" prefix on the sender's name, are drawn in magenta
        // and go to whichever tab is current.
        appendMessage("->" + e.getNickname(), e.getSenderId(), e.getMessage(), "@%^-_ tabCurrent", 0xffff00ff, false);


    }

    /**
     * Unlike the other player-list subscribers, this one calls the adapter directly on whatever
     * thread delivers the event, without posting to uiHandler.
     */
    @Subscribe
    public void clearWho(SignalEvent e) {
        playerAdapter.clearAll();
    }

    /**
     * Updates the player's status in the list on the UI thread, then refreshes the count label
     * from the adapter.
     */
    @Subscribe
    public void discordStatus(KeyValueEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.updateStatus(e);
                playerCountLabel.setText("Players (" + playerAdapter.getCount() + ")");

            }
        });
    }


    /**
     * Shortcut for lines without a colour code (c is null). With a null name the line takes
     * appendChat's server-message branch.
     */
    public final void appendMessage(String name, Long playerId, String description, String tab, int color, boolean active) {
        appendChat(name, playerId, null, description, tab, color, active);
    }

    @Subscribe
    public void playerAFKUpdate(PlayerJoinEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.redrawRecent();
            }
        });
    }

    @Subscribe
    public void playerClanUpdate(PlayerLeaveEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.redrawRecent();
            }
        });

    }

    @Subscribe
    public void playerJoined(PlayerDeathEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.addPlayer(e.getPlayer());
                playerCountLabel.setText("Players (" + playerAdapter.getCount() + ")");

            }
        });


    }

    @Subscribe
    public void playerLagUpdate(PlayerSpawnEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.redrawRecent();
            }
        });
    }

    @Subscribe
    public void playerPvPUpdate(PlayerMoveEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.redrawRecent();
            }
        });

    }

    @Subscribe
    public void playerQuit(PlayerChatEvent e) {
        DebugLog.logInfo("Player quit:" + e.getPlayer().getName());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.removePlayer(e.getPlayer());
                playerCountLabel.setText("Players (" + playerAdapter.getCount() + ")");

            }
        });

    }

    @Subscribe
    public void playerRpUpdate(PlayerQuitEvent e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerAdapter.redrawRecent();
            }
        });

    }


    /**
     * Formats one chat line and appends it on the UI thread. c is a colour code, or the literal
     * "discord" to select name-based colouring. type is an ARGB colour used for server lines,
     * where 0 means the default green. active underlines server text. There are three branches: a
     * named line with an ordinary colour code, a named line with "discord", and a server line with
     * a null name.
     */
    public final void appendChat(final String name, final Long playerId, final String c, final String description, final String tab, final int type, final boolean active) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ServerConnection conn = WinterSun.getInstance().getConnection();
                try {


                    // The timestamp preference is read for every message, so toggling it takes
                    // effect on the next line.
                    boolean showtime = WinterSun.getInstance().getBoolPref("timestamp", false);
                    String timestamp = "";
                    if (showtime) {
                        timestamp = "[" + timeFormat.format(new Date()) + "] ";
                    }
                    SpannableStringBuilder b = new SpannableStringBuilder();
                    b.append(timestamp);
                    // r is "name:" when a name is given. The empty-name filler lines from
                    // buildLayout get an empty r, and so no name span.
                    String r = (name != null && name.length() > 0) ? name + ":" : "";
                    if (name != null && !"discord".equals(c)) {
                        // Lines from the local player's own name are shown unfiltered. Every other
                        // line has its body and name passed through SwearFilter.
                        if (conn != null && conn.getPlayer() != null && name.equals(conn.getPlayer().getName())) {
                            b.append(r).append(" ").append(description).append("\n");

                        } else {
                            String j = SwearFilter.filterProfanity(description, true);
                            // A body that the filter reduces to nothing is not appended at all.
                            if (j.length() > 0) {

                                b.append(SwearFilter.filterProfanity(r, false) + " " + j + "\n");
                            }
                        }
                        int tc;
                        // Without a player id the name span uses colour value 0. With an id, the
                        // character is looked up and coloured either by getPlayerColor or by
                        // parsing c.
                        if (playerId != null) {
                            Actor character = conn.findCharacter(playerId);
                            // NPCs and players out of view have no Player colour: colour by name.
                            if (c == null && !(character instanceof Player && character.hasNameColor())) {
                                tc = AppUtils.getPlayerColor(character instanceof Player ? (Player) character : null, name);
                            } else {
                                tc = AppUtils.colorFromHex(c, name);
                            }
                        } else {
                            tc = 0;
                        }

                        if (r.length() > 0) {
                            try {
                                // The spans cover exactly "name:" after the timestamp. For
                                // example, with "[14:05] " (8 characters) and "Bob:" (4
                                // characters), the span is [8,12).
                                b.setSpan(new StyleSpan(Typeface.BOLD), timestamp.length(), r.length() + timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                b.setSpan(new ForegroundColorSpan(tc), timestamp.length(), r.length() + timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Throwable th) {
                                DebugLog.logInfo("Error in text name:'" + r + "' for text:" + description);
                                th.printStackTrace();
                            }
                        }
                        if (tab.equals(TAB_CURRENT)) {
                            String shownTab = currentTab;
                        }
                    } else if (name != null && ("discord".equals(c))) {
                        if (showtime) {
                            timestamp = "[" + timeFormat.format(new Date()) + "] ";
                        }
                        // Here the colour comes from the name string itself rather than from a
                        // character lookup, and r is always name plus ":".
                        int tc = AppUtils.colorFromString(name);
                        r = name + ":";
                        if (conn != null && conn.getPlayer() != null && name.equals(conn.getPlayer().getName())) {
                            b.append(r + " " + description + "\n");

                        } else {
                            String j = SwearFilter.filterProfanity(description, true);
                            if (j.length() > 0) {

                                b.append(SwearFilter.filterProfanity(r, false) + " " + j + "\n");
                            }
                        }

                        if (r.length() > 0) {
                            b.setSpan(new StyleSpan(Typeface.BOLD), timestamp.length(), r.length() + timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            b.setSpan(new ForegroundColorSpan(tc), timestamp.length(), r.length() + timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } else {
                        // Server
                        String msg = SwearFilter.filterProfanity(description, true);
                        // Server text is filtered too. If nothing is left, no line is added.
                        if (msg.length() > 0) {
                            // The " * " prefix is 3 characters long, which is why the underline
                            // below starts at the timestamp length plus 3.
                            msg = " * " + msg;
                            // If the raw description is empty, the prefix is dropped as well, so
                            // only a newline is appended.
                            if (description.length() == 0) {

                                msg = "";
                            }

                            b.append(msg + "\n");
                            ForegroundColorSpan color = new ForegroundColorSpan(0xff44ff44);
                            // type 0 keeps the default green 0xff44ff44. Any other value is used
                            // directly as the ARGB colour, for example 0xffffff00 for yellow.
                            if (type != 0) {
                                color = new ForegroundColorSpan(type);
                            }
                            b.setSpan(color, timestamp.length(), msg.length() + timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (active) {
                                b.setSpan(new UnderlineSpan(null), (timestamp.length() + 3), msg.length() + timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            // Turns web URLs in the line into link spans. These are tappable
                            // because the panes use LinkMovementMethod.
                            Linkify.addLinks(b, Linkify.WEB_URLS);
                        }
                    }
                    // TAB_CURRENT is resolved here, on the UI thread when the runnable runs, not
                    // when appendChat was called.
                    String dtab = tab;
                    if (dtab.equals(TAB_CURRENT)) {
                        dtab = currentTab;
                    }


                    final ScrollView g;
                    final TextView t;
                    if (dtab.equals(TAB_GLOBAL)) {
                        g = globalScroll;
                        t = globalText;
                        globalText.append(b);
                        trimBuffer(globalText);

                    } else if (dtab.equals(TAB_LOCAL)) {
                        g = localScroll;
                        t = localText;
                        localText.append(b);
                        trimBuffer(localText);


                    } else if (dtab.equals(TAB_BATTLE)) {
                        g = battleScroll;
                        t = battleText;
                        battleText.append(b);
                        trimBuffer(battleText);
                    } else if (dtab.equals(TAB_CLAN)) {
                        g = clanScroll;
                        t = clanText;
                        clanText.append(b);
                        trimBuffer(clanText);
                    } else {
                        // Any tab value that matches no pane has its text appended to the clan
                        // pane.
                        g = getScrollForTab(dtab);
                        t = getTextForTab(dtab);
                        clanText.append(b);
                        trimBuffer(clanText);
                    }
                    // Queued on the scroll view so that it runs after this runnable returns, and
                    // then scrolls to the text view's bottom edge.
                    g.post(new Runnable() {
                        @Override
                        public void run() {
                            g.smoothScrollTo(0, t.getBottom());
                        }
                    });
                } catch (Throwable th) {
                    th.printStackTrace();
                    DebugLog.logInfo("for chat:" + name + "  " + description);
                }
            }
        });
    }

    /**
     * Builds the tree: chatContainer holds a horizontal row made of the player column, three touch
     * dividers, and the chat column. The chat column holds the tab bar, the four panes and the
     * input field. It relies on density having been set first, and it ends by seeding every pane
     * with text.
     */
    public void buildLayout(final Context ctx) {
        DragLinearLayout dragLinearLayout1 = new DragLinearLayout(context);
        dragLinearLayout1.setOrientation(LinearLayout.VERTICAL);


        DragLinearLayout tab = new DragLinearLayout(context);
        tab.setOrientation(LinearLayout.HORIZONTAL);
        dragLinearLayout1.addView(tab);

        // The clan button is kept in clanIcon so that updateChatWithClan can show or hide it.
        tab.addView(clanIcon = createTabButton(R.drawable.clanchat, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(TAB_CLAN);
            }
        }));
        tab.addView(createTabButton(R.drawable.globalchat, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(TAB_GLOBAL);
            }
        }));
        tab.addView(createTabButton(R.drawable.localchat, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(TAB_LOCAL);
            }
        }));
        tab.addView(createTabButton(R.drawable.battlechat, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(TAB_BATTLE);

            }
        }));

        buffer = new SpannableStringBuilder();
        int fontSize = WinterSun.getInstance().getIntPref("chatFontSize", 13);


        globalText = new TextView(context);
        globalText.setLinksClickable(true);
        globalText.setMovementMethod(LinkMovementMethod.getInstance());
        // A semi-transparent dark background (alpha 150 of 255) behind the pane text.
        globalText.setBackgroundColor(Color.argb(150, 50, 50, 50));
        globalText.setTextColor(Color.argb(255, 200, 200, 200));
        globalText.setTextSize(fontSize);


        localText = new TextView(context);
        localText.setLinksClickable(true);
        localText.setMovementMethod(LinkMovementMethod.getInstance());
        localText.setBackgroundColor(Color.argb(150, 50, 50, 50));
        localText.setTextColor(Color.argb(200, 255, 255, 255));
        localText.setTextSize(fontSize);

        battleText = new TextView(context);
        battleText.setLinksClickable(true);
        battleText.setMovementMethod(LinkMovementMethod.getInstance());
        battleText.setBackgroundColor(Color.argb(150, 50, 50, 50));
        battleText.setTextColor(Color.argb(255, 200, 200, 200));
        battleText.setTextSize(fontSize);

        clanText = new TextView(context);
        clanText.setLinksClickable(true);
        clanText.setMovementMethod(LinkMovementMethod.getInstance());
        clanText.setBackgroundColor(Color.argb(150, 50, 50, 50));
        clanText.setTextColor(Color.argb(255, 200, 200, 200));
        clanText.setTextSize(fontSize);


        // One shared params object with weight 1, so the visible pane fills the height left above
        // the input field.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;

        // AUTO COMPLETE
        inputField = new MultiAutoCompleteTextView(context);
        inputField.setSingleLine();
        inputField.setTokenizer(new WinterSun.SpaceTokenizer());
        inputField.setBackgroundColor(Color.argb(129, 255, 255, 255));
        // Caps typed input at 140 characters.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setTextSize(fontSize);
        inputField.setPadding((int) (4f * density), (int) (4f * density), (int) (4f * density), (int) (4f * density));
        // Runs on the editor action. Trimmed text that starts with "/" or "." and is longer than
        // one character goes to handleCommand. Text starting with ".." and a lone "/" or "." are
        // treated as chat. For example, "/who" is a command, while "..." and "." are sent as chat.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {

                    String text = textView.getText().toString().trim();
                    if (text.length() > 0) {
                        ServerConnection conn = WinterSun.getInstance().getConnection();

                        if ((text.startsWith("/") || text.startsWith(".")) && !text.startsWith("..") && text.length() > 1) {
                            handleCommand(text);
                        } else {
                            // Chat is sent over the channel that matches currentTab. Text typed
                            // while the battle tab is active is only cleared.
                            if (TAB_GLOBAL.equals(currentTab)) {
                                conn.sendGlobalChat(text);
                            } else if (TAB_LOCAL.equals(currentTab)) {
                                conn.sendLocalChat(text);
                            } else if (TAB_CLAN.equals(currentTab)) {
                                conn.sendClanText(text);
                            } else if (TAB_BATTLE.equals(currentTab)) {
                            }
                        }
                    }
                    // The field is cleared in every case, including blank input and commands.
                    textView.setText("");
                } catch (Throwable th) {
                    DebugLog.logError(th);
                }
                // Returning true marks the editor action as handled.
                return true;
            }
        });


        globalText.setLayoutParams(lp);
        globalScroll = new ScrollView(context);
        globalScroll.setLayoutParams(lp);
        globalScroll.addView(globalText);
        globalScroll.setFillViewport(true);
        localText.setLayoutParams(lp);
        localScroll = new ScrollView(context);
        localScroll.setLayoutParams(lp);
        localScroll.addView(localText);
        localScroll.setFillViewport(true);

        battleText.setLayoutParams(lp);
        battleScroll = new ScrollView(context);
        battleScroll.setLayoutParams(lp);
        battleScroll.addView(battleText);
        battleScroll.setFillViewport(true);

        clanText.setLayoutParams(lp);
        clanScroll = new ScrollView(context);
        clanScroll.setLayoutParams(lp);
        clanScroll.addView(clanText);
        clanScroll.setFillViewport(true);
        chatContainer = new LinearLayout(context);
        // All four panes are added, but switchTab keeps only one of them visible at a time.
        dragLinearLayout1.addView(clanScroll);
        dragLinearLayout1.addView(globalScroll);
        dragLinearLayout1.addView(localScroll);
        dragLinearLayout1.addView(battleScroll);
        dragLinearLayout1.addView(inputField);

        playerAdapter = new PlayerListAdapter(context);

        playerList = new ListView(context);
        playerList.setDivider(null);
        playerList.setDividerHeight(0);
        playerList.setAdapter(playerAdapter);
        // The player list starts 110 dp wide, at full height.
        playerList.setLayoutParams(new LinearLayout.LayoutParams((int) (110f * density), LinearLayout.LayoutParams.MATCH_PARENT));
        // Shared by the three dividers. The touch X, which is relative to the divider, is added to
        // the list's current width, and the result is applied only if it lies strictly between 50
        // and 400 dp. For example, at density 2 a width of 220 px plus x = 30 gives 250 px, which
        // is within (100, 800) and is applied.
        View.OnTouchListener l = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int dx = (int) motionEvent.getX();
                int nsize = dx + playerList.getLayoutParams().width;
                if (nsize > (50f * density) && nsize < (400f * density)) {
                    playerList.getLayoutParams().width = nsize;
                    playerList.requestLayout();
                    return true;

                }
                return false;
            }
        };
        LinearLayout mapDivider;
        mapDivider = new LinearLayout(context);
        // The visible divider is 1 dp wide. The transparent 7 dp strips on either side carry the
        // same listener, giving 15 dp of touch area.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams((int) (1f * density), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mapDivider.setLayoutParams(params);
        mapDivider.setBackgroundColor(Color.argb(200, 160, 150, 150));
        mapDivider.setOnTouchListener(l);

        LinearLayout edgeDivider = new LinearLayout(context);
        params = new LinearLayout.LayoutParams((int) (7f * density), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        edgeDivider.setLayoutParams(params);
        edgeDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));
        edgeDivider.setOnTouchListener(l);
        LinearLayout buttonDivider = new LinearLayout(context);
        params = new LinearLayout.LayoutParams((int) (7f * density), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        buttonDivider.setLayoutParams(params);
        buttonDivider.setBackgroundColor(Color.argb(0, 0, 0, 0));
        buttonDivider.setOnTouchListener(l);

        playerCountLabel = new TextView(context);
        playerCountLabel.setTextColor(0xffffffff);
        playerCountLabel.setText("Players");

        LinearLayout playerActionContainer = new LinearLayout(context);
        playerActionContainer.setOrientation(LinearLayout.VERTICAL);
        playerActionContainer.addView(playerCountLabel);
        playerActionContainer.addView(playerList);


        LinearLayout mr = new LinearLayout(context);
        mr.setOrientation(LinearLayout.HORIZONTAL);
        mr.addView(playerActionContainer);
        mr.addView(buttonDivider);
        mr.addView(mapDivider);
        mr.addView(edgeDivider);
        mr.addView(dragLinearLayout1);
        chatContainer.addView(mr);
        chatContainer.setPadding((int) (1f * density), (int) (1f * density), (int) (1f * density), 0);
        applyChatFontSize();
        // Sets currentTab to global before any input can arrive and before the welcome text is
        // posted.
        switchTab(TAB_GLOBAL);
        // Each pane gets 60 filler lines first, so the welcome text that follows sits below them.
        // Because their name is "" rather than null, they take appendChat's named-line branch.
        for (int i = 0; i < 60; i++) {
            appendMessage("", null, " ", TAB_GLOBAL, 0, false);
            appendMessage("", null, " ", TAB_LOCAL, 0, false);
            appendMessage("", null, " ", TAB_BATTLE, 0, false);
            appendMessage("", null, " ", TAB_CLAN, 0, false);
        }

        // active is true, so this title line is underlined.
        appendMessage(null, null, "Global chat", TAB_GLOBAL, 0, true);
        appendMessage(null, null, "", TAB_GLOBAL, 0, false);
        appendMessage(null, null, "Welcome to WinterSun!", TAB_GLOBAL, 0, false);
        appendMessage(null, null, " ", TAB_GLOBAL, 0, false);
        appendMessage(null, null, "You can rate other players if they are helpful or rude - see the /ratenice, /ratebad and /ignore commands", TAB_GLOBAL, 0, false);
        appendMessage(null, null," ",TAB_GLOBAL,0,false);
        appendMessage(null,null,"Please don't spam chat and refrain from being abusive to other players through the chat system (people will likely just /ignore you if you are abusive and /rate you bad)",TAB_GLOBAL,0,false);
        appendMessage(null,null," ",TAB_GLOBAL,0,false);
        appendMessage(null,null,"Your server admin/gm is: 'gmaster' (there are no other admins)",TAB_GLOBAL,0,false);
        appendMessage(null,null," ",TAB_GLOBAL,0,false);
        appendMessage(null,null,"Type .help for a list of commands, or simply start talking!",TAB_GLOBAL,0,false);




        appendMessage(null, null, "Local chat", TAB_LOCAL, 0, true);
        appendMessage(null, null, "Anything nearby will appear in this window!", TAB_LOCAL, 0, false);
        appendMessage(null, null, "", TAB_LOCAL, 0, false);

        appendMessage(null, null, "Battle events", TAB_BATTLE, 0, true);
        appendMessage(null, null, "Any battles you participate in will appear here!", TAB_BATTLE, 0, false);
        appendMessage(null, null, "", TAB_BATTLE, 0, false);

        appendMessage(null, null, "Clan chat", TAB_CLAN, 0, true);

        scrollToBottom(globalScroll, globalText);
    }

    /**
     * Makes a tab button from an icon (32 dp square) and a text view. Both get the same click
     * listener, so tapping either one switches the tab.
     */
    public View createTabButton(int id, String s, View.OnClickListener onClickListener) {
        DragLinearLayout resourceView = new DragLinearLayout(context);
        resourceView.setOrientation(LinearLayout.HORIZONTAL);
        resourceView.setGravity(Gravity.CENTER_VERTICAL);
        resourceView.setBackgroundColor(Color.argb(180, 50, 50, 50));
        TextView b = new TextView(context);
        b.setLinksClickable(true);
        b.setMovementMethod(LinkMovementMethod.getInstance());
        b.setTextColor(Color.LTGRAY);
        b.setText(s);
        b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(0, 0, (int) (10 * density), 0);


        ImageView iconView = new ImageView(context);
        iconView.setImageResource(id);
        iconView.setLayoutParams(new ViewGroup.LayoutParams((int) (32 * density), (int) (32 * density)));
        iconView.setOnClickListener(onClickListener);
        b.setOnClickListener(onClickListener);
        resourceView.addView(iconView);
        resourceView.addView(b);
        return resourceView;
    }


    /**
     * Splits on single spaces without returning empty tokens. For example, "/msg  Bob hi" gives
     * ["/msg", "Bob", "hi"], and a blank string gives an empty array.
     */
    public String[] tokenize(String text) {
        StringTokenizer stringTokenizer = new StringTokenizer(text, " ", false);

        String a[] = new String[stringTokenizer.countTokens()];
        int r = 0;
        while (stringTokenizer.hasMoreElements()) {
            a[r++] = stringTokenizer.nextToken();
        }
        return a;

    }


    @Subscribe
    public void updateChatWithClan(TextEvent event) {
        final String clan = event.getText();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (clan != null) {
                    clanIcon.setVisibility(View.VISIBLE);
                    appendMessage(null, null, "You are part of the " + clan + " clan", TAB_CLAN, 0xff00ff00, false);
                } else {
                    clanIcon.setVisibility(View.GONE);
                    switchTab(TAB_GLOBAL);
                }
            }
        });
    }

    public TextView getTextForTab(String dtab) {
        return null;
    }

    public ScrollView getScrollForTab(String dtab) {
        return null;
    }

    /**
     * The root view to attach to a layout; isAttached checks whether it has a parent.
     */
    public View getPanelView() {
        return chatContainer;
    }

    /**
     * Reads density, loads both typefaces from assets and registers on the EventBus. Subscriber
     * methods can receive events from this point on.
     */
    public void loadResources() {
        density = context.getResources().getDisplayMetrics().density;
        fontTradeWinds = Typeface.createFromAsset(context.getAssets(), "fonts/tradewindsregular.ttf");
        fontGeo = Typeface.createFromAsset(context.getAssets(), "fonts/georegular.ttf");
        EventBus.getDefault().register(this);
    }

    /**
     * Re-queues scroll-to-bottom for the global, battle and clan panes.
     */
    public void refreshScrolls() {

        scrollToBottom(globalScroll, globalText);
        scrollToBottom(battleScroll, battleText);
        scrollToBottom(clanScroll, clanText);
    }
}
