/*
 * Runs one client session with the game server, from connecting through the login handshake to the
 * in-game packet exchange. A thread from startLoginThread or startCreateAccountThread enters
 * run(), which calls login or createAccount on that thread. login opens a socket, wraps it in XOR
 * and compression streams and completes a newline-separated handshake. It then reads packets made
 * of a two-byte command code and tab-separated, entity-escaped text ending in a zero byte, and
 * hands each code to the game world, the UI object and the event bus. Outgoing requests go through
 * enqueue or enqueueCommand into commandQueue, and writeLoop, started once per login on a Timer
 * thread, drains that queue onto the shared stream out; many requests first park a callback in a
 * static map that the reader thread runs when the matching reply arrives.
 */
package org.soltetec.wintersunrpg.communications;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import android.graphics.Point;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.io.DataInputStream;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.io.InputStream;

import app.group.ItemGroup;
import app.item.Item;
import org.greenrobot.eventbus.EventBus;
import app.schedule.TimeWindow;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.callback.ItemDescriptionCallback;
import org.soltetec.wintersunrpg.communications.callback.ItemListCallback;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.layers.BlockedTile;
import org.soltetec.wintersunrpg.layers.LayerData;
import org.soltetec.wintersunrpg.utils.TreeNode;
import org.soltetec.wintersunrpg.utils.UiListener;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.layers.LayerType;
import org.soltetec.wintersunrpg.layers.MapLink;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.characters.NPC;
import app.group2.Group;
import app.group2.Member;
import effects.Decal;
import org.soltetec.wintersunrpg.eventbus.CharacterUpdateEvent;
import org.soltetec.wintersunrpg.eventbus.CountedLabel;
import org.soltetec.wintersunrpg.eventbus.KeyValueEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerChatEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerDeathEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerJoinEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerLeaveEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerMoveEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerQuitEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerSpawnEvent;
import org.soltetec.wintersunrpg.eventbus.TextEvent;
import org.soltetec.wintersunrpg.hiscores.ScoreEntry;
import org.soltetec.wintersunrpg.particle.ParticleBursts;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.utils.PlayerException;
import org.soltetec.wintersunrpg.utils.SuffixNumberParser;
import org.soltetec.wintersunrpg.utils.SwearFilter;
import app.sprite.TileSprite;

/**
 * Handles the connection to the server, encompassing protocol decoding and encoding and actual networking routines
 * <p>
 * login() runs a whole session on the calling thread: it connects, performs the login handshake,
 * then reads server packets in a blocking loop until an IOException ends it.
 */
public final class ServerConnection implements Runnable {

	/**
	 * Sorts inventory items by tier, highest first, then by display name in ascending String
	 * order; getSortedItems uses it through itemOrder. For example (2,"Axe"), (5,"Bow"),
	 * (5,"Arrow") sort as (5,"Arrow"), (5,"Bow"), (2,"Axe"). Tier is the field the inventory
	 * handlers use as the carried count.
	 */
	public class EntryComparator implements Comparator<Item> {

		@Override
		public int compare(Item arg0, Item arg1) {
			// Subtracting arg0 from arg1 reverses the usual order, so the larger tier comes first;
			// equal tiers fall through to the name comparison.
			int diff = arg1.getTier() - arg0.getTier();
			if (diff != 0) {
				return diff;
			}
			return arg0.getDisplayName().compareTo(arg1.getDisplayName());
		}

	}

	/**
	 * One queued outgoing command. writeLoop sends code as a two-byte short, then each element of
	 * args as text separated by tab bytes, then a zero byte. args is null for enqueueCommand,
	 * which yields just the code and the terminator.
	 */
	public class Packet {

		Object[] args;
		int code;

		public Packet(int code, Object... args) {
			this.args = args;
			this.code = code;
		}
	}

	/**
	 * Wire numbers for commands: a constant's value is the code written with writeShort or
	 * compared in the packet loop. Much of the code passes the bare number instead of a constant,
	 * as in enqueue(26, ...) or command == 68, so a search for a code has to cover both forms.
	 */
	private static final int COMMAND_0 = 0;
	private static final int ACTOR_DETAILS = 1;
	private static final int COMMAND_4 = 4;
	private static final int COMMAND_5 = 5;
	private static final int COMMAND_6 = 6;
	private static final int COMMAND_7 = 7;
	private static final int COMMAND_8 = 8;
	private static final int COMMAND_9 = 9;
	private static final int COMMAND_10 = 10;
	private static final int COMMAND_11 = 11;
	private static final int COMMAND_12 = 12;
	private static final int COMMAND_13 = 13;
	private static final int COMMAND_14 = 14;
	private static final int COMMAND_15 = 15;
	private static final int HIGH_SCORES = 16;
	private static final int COMMAND_17 = 17;
	private static final int COMMAND_18 = 18;
	private static final int COMMAND_19 = 19;
	private static final int LOGOUT = 20;
	private static final int SIGN_TEXT = 21;
	private static final int COMMAND_22 = 22;
	private static final int ITEM_DEFINITION = 23;
	private static final int COMMAND_24 = 24;
	private static final int COMMAND_25 = 25;
	private static final int COMMAND_26 = 26;
	private static final int QUEST_RECORD = 27;
	private static final int ACCEPT_QUEST = 28;
	private static final int ABANDON_QUEST = 29;
	private static final int ACTIVE_TARGET = 30;
	private static final int COMMAND_31 = 31;
	private static final int DIE = 32;
	private static final int WHO = 33;
	private static final int COMMAND_34 = 34;
	private static final int COMMAND_35 = 35;
	private static final int SHOP_LIST = 36;
	private static final int COMMAND_37 = 37;
	private static final int COMMAND_38 = 38;
	private static final int REMOVE_FRIEND = 39;
	private static final int COMMAND_40 = 40;
	private static final int IGNORE = 41;
	private static final int COMMAND_42 = 42;
	private static final int COMMAND_43 = 43;
	private static final int COMMAND_44 = 44;
	private static final int COMMAND_45 = 45;
	private static final int COMMAND_46 = 46;
	private static final int COMMAND_47 = 47;
	private static final int REQUEST_NPC_LIST = 48;
	private static final int COMMAND_49 = 49;
	private static final int COMMAND_50 = 50;
	private static final int COMMAND_51 = 51;
	private static final int COMMAND_52 = 52;
	private static final int COMMAND_53 = 53;
	private static final int COMMAND_54 = 54;
	private static final int COMMAND_55 = 55;
	private static final int COMMAND_56 = 56;
	private static final int COMMAND_57 = 57;
	private static final int COMMAND_58 = 58;
	private static final int COMMAND_59 = 59;
	private static final int COMMAND_61 = 61;
	private static final int COMMAND_62 = 62;
	private static final int COMMAND_64 = 64;
	private static final int COMMAND_65 = 65;
	private static final int COMMAND_66 = 66;
	private static final int COMMAND_67 = 67;
	private static final int COMMAND_68 = 68;
	private static final int COMMAND_69 = 69;
	private static final int COMMAND_70 = 70;
	private static final int COMMAND_71 = 71;
	private static final int COMMAND_72 = 72;
	private static final int COMMAND_73 = 73;
	private static final int COMMAND_74 = 74;
	private static final int COMMAND_75 = 75;
	private static final int COMMAND_76 = 76;
	private static final int COMMAND_77 = 77;
	private static final int COMMAND_78 = 78;
	private static final int COMMAND_79 = 79;
	private static final int COMMAND_80 = 80;
	private static final int COMMAND_81 = 81;
	private static final int COMMAND_82 = 82;
	private static final int COMMAND_83 = 83;
	private static final int COMMAND_84 = 84;
	private static final int COMMAND_85 = 85;
	private static final int COMMAND_86 = 86;
	private static final int COMMAND_87 = 87;
	private static final int COMMAND_88 = 88;
	private static final int COMMAND_89 = 89;
	private static final int COMMAND_90 = 90;
	private static final int COMMAND_91 = 91;
	private static final int COMMAND_92 = 92;
	private static final int COMMAND_93 = 93;
	private static final int COMMAND_94 = 94;
	private static final int COMMAND_95 = 95;
	private static final int COMMAND_96 = 96;
	private static final int COMMAND_97 = 97;
	private static final int COMMAND_98 = 98;
	private static final int COMMAND_99 = 99;
	private static final int COMMAND_100 = 100;
	private static final int COMMAND_101 = 101;
	private static final int COMMAND_102 = 102;
	private static final int COMMAND_103 = 103;
	private static final int COMMAND_104 = 104;
	private static final int COMMAND_105 = 105;
	private static final int COMMAND_106 = 106;
	private static final int COMMAND_107 = 107;
	private static final int COMMAND_108 = 108;
	private static final int COMMAND_109 = 109;
	private static final int COMMAND_110 = 110;
	private static final int COMMAND_111 = 111;
	private static final int COMMAND_112 = 112;
	private static final int COMMAND_113 = 113;
	private static final int COMMAND_114 = 114;
	private static final int NPC_LIST = 115;
	private static final int COMMAND_116 = 116;
	private static final int COMMAND_117 = 117;
	private static final int COMMAND_118 = 118;
	private static final int COMMAND_119 = 119;
	private static final int COMMAND_120 = 120;
	private static final int COMMAND_121 = 121;
	private static final int COMMAND_122 = 122;
	private static final int COMMAND_123 = 123;
	private static final int COMMAND_124 = 124;
	private static final int COMMAND_125 = 125;
	private static final int COMMAND_126 = 126;
	private static final int COMMAND_127 = 127;
	private static final int COMMAND_128 = 128;
	private static final int COMMAND_129 = 129;
	private static final int COMMAND_130 = 130;
	private static final int COMMAND_131 = 131;
	private static final int COMMAND_132 = 132;
	private static final int COMMAND_133 = 133;
	private static final int COMMAND_134 = 134;
	private static final int COMMAND_135 = 135;
	private static final int COMMAND_136 = 136;
	private static final int COMMAND_137 = 137;
	private static final int COMMAND_138 = 138;
	private static final int COMMAND_139 = 139;
	private static final int COMMAND_140 = 140;
	private static final int COMMAND_141 = 141;
	private static final int COMMAND_142 = 142;
	private static final int COMMAND_143 = 143;
	private static final int COMMAND_144 = 144;
	private static final int COMMAND_145 = 145;
	private static final int COMMAND_146 = 146;
	private static final int COMMAND_147 = 147;
	private static final int COMMAND_300 = 300;
	private static final int COMMAND_301 = 301;
	private static final int RATE_HELPFUL = 302;
	private static final int COMMAND_303 = 303;
	private static final int COMMAND_304 = 304;
	private static final int COMMAND_305 = 305;
	private static final int COMMAND_306 = 306;
	private static final int COMMAND_307 = 307;
	private static final int COMMAND_308 = 308;
	private static final int COMMAND_309 = 309;
	private static final int COMMAND_310 = 310;
	private static final int COMMAND_311 = 311;
	private static final int COMMAND_312 = 312;
	private static final int COMMAND_313 = 313;
	private static final int COMMAND_314 = 314;
	private static final int COMMAND_315 = 315;
	private static final int COMMAND_316 = 316;
	private static final int COMMAND_317 = 317;
	private static final int COMMAND_318 = 318;
	private static final int COMMAND_320 = 320;
	private static final int COMMAND_321 = 321;
	private static final int COMMAND_322 = 322;
	private static final int COMMAND_323 = 323;
	private static final int COMMAND_324 = 324;
	private static final int COMMAND_325 = 325;
	private static final int COMMAND_326 = 326;
	private static final int COMMAND_327 = 327;
	private static final int COMMAND_328 = 328;
	private static final int COMMAND_329 = 329;
	private static final int COMMAND_330 = 330;
	private static final int COMMAND_331 = 331;
	private static final int COMMAND_332 = 332;
	private static final int COMMAND_333 = 333;
	private static final int COMMAND_334 = 334;
	private static final int COMMAND_335 = 335;
	private static final int COMMAND_336 = 336;
	private static final int COMMAND_337 = 337;
	private static final int COMMAND_338 = 338;
	private static final int COMMAND_339 = 339;
	/**
	 * CODE_0 and CODE_1000 to CODE_4000 hold the same numbers sendMove tests for its direction
	 * argument: 0 stops, 1000 aims 100 units toward larger x, 2000 toward smaller x, 3000 toward
	 * smaller y and 4000 toward larger y.
	 */
	public static final int CODE_0 = 0;
	public static final int CODE_2 = 2;
	public static final int CODE_1000 = 1000;
	public static final int CODE_2000 = 2000;
	public static final int CODE_3000 = 3000;
	public static final int CODE_4000 = 4000;
	/**
	 * The protocol number in this label matches the "2.0.2" line that login and createAccount
	 * require as the server's first line.
	 */
	public static final String CLIENT_VERSION = "[WinterSun Client, Build 319, Protocol 2.0.2]";
	private static final String EMPTY = "";
	/**
	 * primeCompressor installs an identical literal, not this constant, as the preset dictionary
	 * of both the deflater and the inflater. A zlib stream compressed with a preset dictionary can
	 * only be inflated by a peer holding the same bytes.
	 */
	public static final String DICTIONARY = ("falsetrueindooroutdoorgold"
			+ "playerthisthosesmalllargemediumcanmovehellohiwishthe"
			+ "ywouldkilldeadcoolbutterflyPlayerWinterSunwintersunWi" + "ntersunvillagerRangerColourful Butterfly\tButterfly"
			+ ".dynamicallyGeneratedautogenerated.txtaround here as you can che"
			+ "ck out a reward up to no goodInvestigat" + "eSmall Butterfly\tButterflyLarge Butterfly\tButterfl"
			+ "yVillagerHelloHiHelpProtectorateMonsterDangerousSpiderNone Bug Bandit"
			+ "runningspeed1000,000.000200030004000000\t0\t0t\0\t1\t2\t0\t1\t2\t3\t4\t0" + "\t1\t0\t1\t0\t1\t0\t2\t0\t2\t0\t3"
			+ "\t0\t1\t0\t2\t0\t3\t\t\t\t\t0\t0\t0\t1\t0\t" + "0\t1\t0PLAYERNAMErewardHearthStone.txtTempor"
			+ "ary InvulnerabilityThere are registered users with active" + " in the last monthMonsterDecimatorDruidHunterMon"
			+ "sterGuardHunterLatest updatesDruid Experiment\tDruidExperimentSpiritMin"
			+ "eral deposit\tMineralsCan you kill some so I can make a had any in ages I can finall"
			+ "y have a rest for a bit because of your work have been causing a nuisance f"
			+ "or some time now... some peace around herefor that workForest Spider\tSpiderBug\tBugTelepor"
			+ "tPoorWaterWandOfPainShinyUltimateEliteGoldPiecegold.txtBandit\tBandit");

	/**
	 * Static monitor for pendingCommands, which both writeLoop and the reader change, and for the
	 * read loop's ping step and the 64 reply's reset of closing. Because it is static, every
	 * instance shares it.
	 */
	private static final Object STATE_LOCK = new Object();
	/**
	 * Candidate ports; randomPort picks one when the "port" setting is unset.
	 */
	public static int[] ports = new int[] {
		15135
	};
	/**
	 * A list of servers available by default that we can connect to
	 */
	public static String[] DEFAULT_SERVERS = new String[] {
		"server.example"
	};
	/**
	 * npcCallbacks: set by requestLoot and run by the 70 packet for that actor on the reader
	 * thread. This class never removes entries, so a later 70 for the same actor runs the same
	 * callback again until requestLoot replaces it.
	 */
	private static final ConcurrentHashMap<Actor, Runnable> npcCallbacks = new ConcurrentHashMap<>();
	/**
	 * characterCallbacks: set by requestNpcDialog and run by the 103 packet for that NPC. Like
	 * npcCallbacks it is keyed by the Actor object, so a lookup relies on Actor's equals and
	 * hashCode matching the instance findCharacter returns.
	 */
	private static final ConcurrentHashMap<Actor, Runnable> characterCallbacks = new ConcurrentHashMap<>();
	/**
	 * questRecordCallbacks: set by requestRecord, keyed by record code, and run each time a 74
	 * packet for that code arrives; entries stay after running.
	 */
	private static final ConcurrentHashMap<String, Runnable> questRecordCallbacks = new ConcurrentHashMap<>();
	/**
	 * entityCallbacks: set by requestShopList and requestTeleport and keyed by actor id. The 81
	 * and 115 handlers run an entry once and remove it, and notifyNpcRemoved drops it when the NPC
	 * leaves.
	 */
	private static final ConcurrentHashMap<Long, Runnable> entityCallbacks = new ConcurrentHashMap<>();
	/**
	 * pendingUseCallbacks and pendingErrorCallbacks are filled together by useItem, keyed by item
	 * key. The 87 packet posts the first to the UI thread and the 88 packet posts the second;
	 * neither handler removes its entry.
	 */
	private static final ConcurrentHashMap<String, Runnable> pendingUseCallbacks = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Runnable> pendingErrorCallbacks = new ConcurrentHashMap<>();
	/**
	 * listenersByKey: UI listeners waiting for an item definition. requestItem adds them under the
	 * map's own monitor, and the 69 handler removes the whole set for the key and calls each
	 * listener once.
	 */
	private static final ConcurrentHashMap<String, Set<UiListener>> listenersByKey = new ConcurrentHashMap<>();
	/**
	 * Matches one numeric character entity such as "&#233;"; unescape uses it to reverse escape.
	 */
	private final static Pattern ENTITY_PATTERN = Pattern.compile("(\\&\\#[\\d]+\\;)");

	/**
	 * Shared packet stream. Every writer holds its monitor for a whole packet, so bytes from
	 * writeLoop and the direct write methods never interleave. login and createAccount each
	 * replace it with a new stream.
	 */
	private DataOutputStream out;
	private Socket socket;
	boolean statusFlag;
	int statusCode;
	private Timer timer;
	private int index;
	/**
	 * Trade partner, set by the 323 and 324 packets and cleared when the partner declines; the
	 * trade send methods read its id.
	 */
	private Actor currentCharacter;
	/**
	 * Run once on a new thread when the next 119 stats packet arrives, then cleared.
	 */
	private Runnable statsCallback;
	/**
	 * Receives all stored recipes whenever a 126 packet arrives; set by requestEntries.
	 */
	private ItemListCallback commandCallback;
	/**
	 * Receives the item described by each 123 packet; set by the two-argument sendStringArray and
	 * kept until replaced.
	 */
	private ItemDescriptionCallback callback;
	/**
	 * AES key that login and createAccount pass, together with the server's salt, to
	 * AppUtils.encryptAes for the password.
	 */
	private String cryptKey;
	/**
	 * Set true by sendChangeMap and false by the 65 packet for the local player. While it is true,
	 * requestMapArea only sends requests whose type is LayerType.IS_CACHED. isConnected returns
	 * this flag.
	 */
	private boolean connected;
	// How many requests we have sent to the server that are still waiting for a reply
	private int pendingCommands;
	/**
	 * Extra wait before the next ping, in milliseconds. login resets it to 20, and each ping while
	 * not reconnecting adds 500 until it reaches 5000 or more, so the gaps run 2020, 2520, ...
	 * 7020 ms and then stay at 7020.
	 */
	private long retryDelay;
	/**
	 * Counts the idle keep-alives writeLoop sends while a ping is outstanding or reconnecting is
	 * set. Above 4 it sets reconnecting and restarts at 0. A 64 ping reply faster than 300 ms
	 * lowers it by one.
	 */
	private int lagCounter;
	/**
	 * Records whether the dead-player toast was already shown. sendMove shows it only on the first
	 * blocked call and clears the flag on the next allowed move.
	 */
	private boolean paused;
	private EntryComparator itemComparator;
	/**
	 * True from the moment a ping is queued until its 64 reply, and also reset when the login map
	 * (80) loads. While it is true the read loop sends no new ping and writeLoop may send
	 * keep-alives. It is volatile because the writer thread reads it.
	 */
	private volatile boolean closing;
	/**
	 * When true, a saved username starting with "Guest-" makes login show the login dialog instead
	 * of signing in; setUpdatesEnabled writes it.
	 */
	private boolean allowGuestLogin;
	/**
	 * Key passed to the XOR stream wrappers in both directions of the socket.
	 */
	private String xorKey;
	private long lastPingTime;
	/**
	 * Reconnect attempts left after an IOException in login. Passing the version check sets it to
	 * 5. The refusal codes 97, 99 and 39, and disconnect, set it to 0. The catch block counts it
	 * down before each retry.
	 */
	private int loginRetries;
	/**
	 * Set by writeLoop after repeated lag; the read loop then pings every 5500 ms instead of using
	 * retryDelay. login clears it.
	 */
	private boolean reconnecting;
	/**
	 * Character to log in as. Null sends the "loginselectcharacter" form with the username, so the
	 * server offers a character list. Otherwise the "login" form names this character directly.
	 * Choosing a character sets it, and resetSession clears it.
	 */
	private String characterName;
	private NumberFormat numberFormat;
	/**
	 * Set once the server answers the handshake with 1; until then enqueue silently drops every
	 * command. It is volatile because other threads read it through isLoggedIn and enqueue.
	 */
	private volatile boolean loginSucceeded;
	/**
	 * Set just before the packet loop starts; isReady returns it.
	 */
	private boolean disconnecting;
	/**
	 * Time, in SystemClock.elapsedRealtime milliseconds, after which the next received packet
	 * triggers a ping.
	 */
	long lastPacketTime;
	/**
	 * Becomes true when the packet loop starts. The IOException handler reconnects only when it is
	 * set, and this private field is never set back to false.
	 */
	private boolean ready;
	private final List<LayerData> activeLayers = new ArrayList<LayerData>();
	/**
	 * Sign texts from 67 packets, keyed "sign" + x + "," + y (for example "sign12,40"). The map is
	 * emptied whenever it holds more than 20 entries before a new one is stored.
	 */
	private ConcurrentHashMap<String, String> signTexts = new ConcurrentHashMap<String, String>();
	/**
	 * Carried inventory, keyed by item key rather than display name, with the count kept in each
	 * Item's tier. The 68 packet rebuilds it, 71 and 87 adjust counts, and the local purchase,
	 * sell, use and equip methods change it ahead of the server. The tier of the "gold.txt" entry
	 * is the gold amount.
	 */
	private ConcurrentHashMap<String, Item> itemsByName;
	/**
	 * Item definitions from 69 packets, keyed by item key; requestItem answers from here when it
	 * can.
	 */
	private ConcurrentHashMap<String, Item> itemsByKey;
	/**
	 * Crafting recipes from 126 packets, keyed by the key of the item each recipe makes.
	 */
	private ConcurrentHashMap<String, TreeNode> craftRecipes;
	/**
	 * Records keyed by code: full records from 74 packets, and stubs from 75 packets that hold
	 * only code, rank and position.
	 */
	private ConcurrentHashMap<String, ItemGroup> recordsByCode;
	/**
	 * Equipped items keyed by slot number, filled by 90 packets and by equipItem.
	 */
	private ConcurrentHashMap<Integer, Item> itemsById;
	/**
	 * Name lists from 115 packets, keyed by the id in their first token; emptied when more than 10
	 * are held.
	 */
	private ConcurrentHashMap<Long, List<String>> npcLists;
	/**
	 * Map-area keys that requestMapArea has already asked for; cleared on a 65 map change and when
	 * it grows past 10000 keys.
	 */
	private HashSet<Integer> pendingIds;
	/**
	 * Chooses what run() does: false logs in, true creates an account.
	 */
	boolean connectedOnce;
	/**
	 * Local player, built by the login map packet (80) and set to null when the session fails.
	 */
	private Player player;
	/**
	 * Characters offered by the login character list or by a 113 packet.
	 */
	private Player[] nearbyPlayers;
	private BlockedTile[] blockedTiles;
	/**
	 * requestWho tasks, run on the reader thread and then cleared by the next 78 packet.
	 */
	private ArrayList<Runnable> pendingCallbacks;
	/**
	 * requestFriendList tasks, run on the reader thread and then cleared by the next 85 packet.
	 */
	private ArrayList<Runnable> deferredTasks;
	/**
	 * Players from the latest 78 packet.
	 */
	private ArrayList<Player> playerList;
	/**
	 * Entries from the latest 85 packet.
	 */
	private ArrayList<TimeWindow> timeWindows;
	/**
	 * Players from the latest 127 packet.
	 */
	private ArrayList<Actor> characterList;
	/**
	 * Codes of accepted quests, replaced by 79 packets and edited by acceptQuest, abandonQuest and
	 * completeQuest.
	 */
	private ArrayList<String> acceptedQuests;
	private boolean inGame;
	String currentTarget;
	/**
	 * Array built by getQuests. Every change to quests sets it back to null so the next call
	 * rebuilds it.
	 */
	private ItemGroup[] cachedRecords;
	// generic byte- and stringbuffers
	final Vector<String> messageBuffer;
	final StringBuilder buffer;
	/**
	 * Set when the writer fails or the session ends. writeLoop then exits, and enqueue,
	 * enqueueCommand and writePacket throw an IOException carrying disconnectReason. login clears
	 * it.
	 */
	private boolean closed;
	/**
	 * Message carried by those IOExceptions. writeLoop sets it to the failure message plus the
	 * last command code, in the form "<message> for command:15".
	 */
	private String disconnectReason;
	/**
	 * Outgoing commands waiting for writeLoop; every access synchronizes on the list itself.
	 */
	private final LinkedList<Packet> commandQueue;
	/**
	 * elapsedRealtime of the last ping or keep-alive; writeLoop waits at least 1000 ms after it
	 * before sending another keep-alive.
	 */
	private long lastSendTime;
	/**
	 * writeLoop waits on this for up to 100 ms per pass; enqueue and enqueueCommand notify it, so
	 * a new command is written without that delay.
	 */
	private Object lock;
	private long lastMoveTime;
	/**
	 * Map name when sendMove last sent a direction; the position report (18) is only sent while
	 * the player is still on this map.
	 */
	private String lastLocation;
	/**
	 * Deflater and Inflater given the shared preset dictionary by primeCompressor. Each keeps one
	 * zlib stream across calls, so compress and decompress continue that stream rather than
	 * starting new ones.
	 */
	private Deflater compressor;
	private Inflater decompressor;
	/**
	 * decompress inflates into this buffer, so one call returns at most 2000 bytes.
	 */
	private byte[] inflateBuffer;
	private SharedPreferences preferences;
	private WinterSun game;



	/**
	 * More names for code numbers, several equal to constants above: OPCODE_TRADE and COMMAND_17
	 * are both 17, and CREATE_CLAN and COMMAND_300 are both 300. Only the number goes on the wire.
	 */
	private static final int OPCODE_TRADE = 17;
	private static final int EVENT_CODE_47 = 47;
	private static final int JOIN_CLAN = 50;
	private static final int LEAVE_CLAN = 51;
	private static final int INVITE_TO_CLAN = 52;
	private static final int CREATE_CLAN = 300;
	private static final int EVENT_CODE_0 = 0;
	private static final int TOGGLE_SWITCH = 301;
	private static final int OPCODE_RESERVED_O = 53;
	private static final int OPCODE_RESERVED_P0 = 4;
	private static final int OPCODE_RESERVED_P = 303;
	private static final int OPCODE_RESERVED_Q0 = 5;
	private static final int OPCODE_CHARACTER_STATE = 6;
	private static final int OPCODE_KEEP_ALIVE = 7;
	private static final int OPCODE_LEAVE = 8;
	private static final int OPCODE_RESERVED_V = 10;

	private static final int EVENT_CODE_85 = 85;

	private static final int EVENT_CODE_138 = 138;

	private static final int EVENT_CODE_139 = 139;

	private static final int TRADE_REQUEST = 323;

	private static final int EVENT_CODE_328 = 328;

	private static final int EVENT_CODE_330 = 330;

	private static final int EVENT_CODE_331 = 331;

	public static final int DEFAULT_LIMIT = 1000;

	private static final int EVENT_CODE_102 = 102;

	private static final int EVENT_CODE_37 = 37;

	private static final int EVENT_CODE_103 = 103;

	private static final int EVENT_CODE_54 = 54;

	private static final int EVENT_CODE_107 = 107;

	private static final int EVENT_CODE_56 = 56;

	private static final int EVENT_CODE_109 = 109;

	private static final int EVENT_CODE_57 = 57;

	private static final int EVENT_CODE_110 = 110;

	private static final int EVENT_CODE_58 = 58;

	private static final int EVENT_CODE_111 = 111;

	private static final int EVENT_CODE_113 = 113;

	private static final int EVENT_CODE_116 = 116;

	private static final int EVENT_CODE_117 = 117;

	private static final int EVENT_CODE_66 = 66;

	private static final int EVENT_CODE_118 = 118;

	private static final int EVENT_CODE_67 = 67;

	private static final int EVENT_CODE_304 = 304;

	private static final int EVENT_CODE_306 = 306;

	private static final int EVENT_CODE_73 = 73;

	private static final int EVENT_CODE_125 = 125;

	private static final int EVENT_CODE_126 = 126;

	private static final int EVENT_CODE_16 = 16;

	private static final int EVENT_CODE_127 = 127;

	private static final int EVENT_CODE_128 = 128;

	private static final int EVENT_CODE_129 = 129;

	private static final int EVENT_CODE_130 = 130;

	private static final int EVENT_CODE_312 = 312;

	private static final int EVENT_CODE_79 = 79;

	private static final int EVENT_CODE_313 = 313;

	private static final int MAP_LOAD = 80;

    private static final int OP_UNKNOWN_143 = 143;
    private static final int OP_UNKNOWN_12 = 12;
    private static final int OP_UNKNOWN_13 = 13;
    private static final int OP_UNKNOWN_14 = 14;

    private int counter = 0;
    /**
     * Last byte read by readTokens, or -1 at end of stream; reset clears it.
     */
    int pendingCount;
    /**
     * True from startLoginThread until the login map (80), or a 65 map change for the local
     * player, has loaded. isLoggingIn returns it, and the 145 handler ignores tile values while it
     * is set.
     */
    boolean busy;

    private EntryComparator itemOrder = new EntryComparator();


	boolean endOfMessage;
	/**
	 * Direction passed to the previous sendMove call; a different direction forces a new 15
	 * packet.
	 */
	private int lastMove;

	int statusCount;

	/**
	 * Text shown when the login reply is not 1. login resets it to the generic message first, and
	 * codes 97, 99 and 39 replace it.
	 */
	String loginError = null;

	/**
	 * Sets the starting state and primes the compression pair, so the instance can go straight to
	 * startLoginThread. loginRetries starts at 8; passing the version check lowers it to 5.
	 */
	public ServerConnection(final WinterSun aWinterSun, final SharedPreferences aSharedPreferences) {
		this.cryptKey = "REPLACE_WITH_KEY";
		this.connected = false;
		this.pendingCommands = 0;
		this.retryDelay = 0;
		this.lagCounter = 0;
		this.paused = false;
		this.itemComparator = new EntryComparator();
		this.closing = false;
		this.allowGuestLogin = true;
		this.xorKey = "KEY_MATERIAL_PLACEHOLDER";
		this.lastPingTime = 0;
		this.loginRetries = 8;
		this.reconnecting = false;
		this.characterName = null;
		this.numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
		this.loginSucceeded = false;
		this.disconnecting = false;
		this.lastPacketTime = 0;
		this.ready = false;
		this.player = null;
		this.nearbyPlayers = new Player[0];
		this.blockedTiles = new BlockedTile[0];
		this.pendingCallbacks = new ArrayList<Runnable>();
		this.deferredTasks = new ArrayList<Runnable>();
		this.playerList = new ArrayList<Player>();
		this.timeWindows = new ArrayList<TimeWindow>();
		this.characterList = new ArrayList<Actor>();
		this.acceptedQuests = new ArrayList<String>();
		this.inGame = false;
		this.currentTarget = null;
		this.cachedRecords = null;
		this.messageBuffer = new Vector<String>();
		this.buffer = new StringBuilder();
		this.closed = false;
		this.disconnectReason = "Unknown";
		this.commandQueue = new LinkedList<Packet>();
		this.lastSendTime = 0;
		this.lock = new Object();
		this.lastMoveTime = 0;
		this.lastLocation = "";
		this.compressor = new Deflater();
		this.decompressor = new Inflater();
		this.inflateBuffer = new byte[2000];
		this.itemsByName = new ConcurrentHashMap<String, Item>();
		this.itemsByKey = new ConcurrentHashMap<String, Item>();
		this.craftRecipes = new ConcurrentHashMap<String, TreeNode>();
		this.recordsByCode = new ConcurrentHashMap<String, ItemGroup>();
		this.itemsById = new ConcurrentHashMap<Integer, Item>();
		this.npcLists = new ConcurrentHashMap<Long, List<String>>();
		this.pendingIds = new HashSet<Integer>();
		this.connectedOnce = false;
		this.preferences = aSharedPreferences;
		this.game = aWinterSun;
		// Four minimum fraction digits also raise the English format's maximum to four. Doubles
		// and floats therefore always go out with exactly four decimals, a '.' mark and no
		// grouping: 2.5 becomes "2.5000" and 12345.67891 becomes "12345.6789".
		this.numberFormat.setMinimumFractionDigits(4);
		this.numberFormat.setGroupingUsed(false);
		// zlib accepts a deflater's preset dictionary only before its first deflate, so
		// primeCompressor runs before any compress or decompress call.
		this.primeCompressor();
    }

	/**
	 * Math.random() * 100, truncated, gives 0 to 99, and the remainder picks an index. With three
	 * ports, indices 0, 1 and 2 would come up 34, 33 and 33 times in a hundred; with one port it
	 * is always index 0.
	 */
	public final static int randomPort() {
        return ServerConnection.ports[((int) (Math.random() * 100.0)) % ServerConnection.ports.length];
    }

	/**
	 * Same scheme as randomPort, applied to DEFAULT_SERVERS.
	 */
	public final static String randomServer() {
        return ServerConnection.DEFAULT_SERVERS[((int) (Math.random() * 100.0)) % ServerConnection.DEFAULT_SERVERS.length];
    }

	// Host and port come from the "server" and "port" settings; unset, the random pick above is used.
	public String getHost() {
		// The default is evaluated on every call, so with the setting unset and several servers
		// listed, two calls can return different hosts.
		return preferences.getString("server", randomServer());
	}

	/**
	 * Host used by createAccount; the same as getHost.
	 */
	public String getServerHost() {
		return getHost();
	}

	public int getPort() {
		return preferences.getInt("port", randomPort());
	}

	// Writes queued packets to the server; when nothing was sent, a keep-alive packet goes out about once a second.
	private final void writeLoop() {
        // Code of the last packet taken from the queue, kept so that a failure message can name
        // it.
        int i = -1;
        while (!this.closed) {
            try {
                boolean sent;
                synchronized (this.lock) {
                    try {
                        // Sleeps at most 100 ms, or until enqueue notifies, before draining the
                        // queue; an interrupt only ends the wait early.
                        this.lock.wait(100L);
                    }
                    catch (InterruptedException ex2) {}
                    sent = false;
                }
                // The size check outside the lock is only a hint. The removal is checked again
                // under the queue's monitor, and a null packet (the queue emptied in between, for
                // example by login's clear) is skipped.
                while (this.commandQueue.size() > 0) {
                    Packet packet;
                    synchronized (this.commandQueue) {
                        if (this.commandQueue.size() > 0) {
                            packet = this.commandQueue.removeFirst();
                        }
                        else {
                            packet = null;
                        }
                    }
                    if (packet != null) {
                        i = packet.code;
                        final Object[] args = packet.args;
                        // The whole packet is written under out's monitor, so writePacket,
                        // writeTabPacket or writeEmptyPacket on another thread can't split it. For
                        // example enqueue(21, 12, 40) produces the short 21, "12", a tab byte,
                        // "40" and a zero byte.
                        synchronized (this.out) {
                            this.out.writeShort(i);
                            if (args != null) {
                                boolean first = true;
                                // Doubles and floats use numberFormat. Every other argument,
                                // including Integer, Long and Boolean, goes through String.valueOf
                                // and escape.
                                for (final Object o : args) {
                                    if (!first) {
                                        this.out.write(9);
                                    }
                                    String s;
                                    if (o instanceof Double) {
                                        s = this.numberFormat.format((Double) o);
                                    }
                                    else if (o instanceof Float) {
                                        s = this.numberFormat.format((Float) o);
                                    }
                                    else {
                                        s = this.escape(String.valueOf(o));
                                    }
                                    // An empty argument is sent as a single space, so it still
                                    // takes up bytes between separators; enqueue(312, "") sends "
                                    // ".
                                    if (s.length() == 0) {
                                        s = " ";
                                    }
                                    // escape already turns tabs in string arguments into "&#9;",
                                    // so this only catches a tab that reached s some other way.
                                    // Any tab left here would split one argument into two.
                                    if (s.contains("\t")) {
                                        System.err.println("Warning, \t found in data segment for command: " + i + " - correcting");
                                        s = s.replace("\t", " ");
                                    }
                                    // After escape every character is printable ASCII, so
                                    // ISO-8859-1 writes one byte per character; formatted numbers
                                    // are ASCII too.
                                    this.out.write(s.getBytes("ISO-8859-1"));
                                    first = false;
                                }
                            }
                            // The zero byte ends the packet, which is the terminator readTokens
                            // looks for on incoming data.
                            this.out.write(0);
                            // Flushing only when the queue is empty lets several queued packets
                            // leave in one flush of the compressing stream.
                            if (this.commandQueue.size() == 0) {
                                this.out.flush();
                            }
                            sent = true;
                        }
                    }
                }
                // A keep-alive goes out only when this pass wrote nothing, a ping is outstanding
                // (closing) or reconnecting is set, and more than 1000 ms have passed since
                // lastSendTime.
                if (!sent && (this.closing || this.reconnecting) && SystemClock.elapsedRealtime() > this.lastSendTime + 1000L) {
                    ++this.lagCounter;
                    // Five idle keep-alives without enough fast ping replies switch the reader to
                    // the fixed 5500 ms ping interval.
                    if (this.lagCounter > 4) {
                        this.reconnecting = true;
                        this.lagCounter = 0;
                    }
                    synchronized (ServerConnection.STATE_LOCK) {
                        // Counted as a request awaiting reply; a command 0 packet from the server
                        // lowers the count again.
                        ++this.pendingCommands;
                    }
                    this.lastSendTime = SystemClock.elapsedRealtime();
                    synchronized (this.out) {
                        // The keep-alive is command 0 with no arguments: the short 0 and the zero
                        // terminator.
                        this.out.writeShort(0);
                        this.out.write(0);
                        this.out.flush();
                    }
                }
            }
            catch (Throwable t) {
                // Any failure, including an IOException from a dead socket, stops the loop for
                // good and makes later enqueue calls throw with this reason.
                this.closed = true;
                this.disconnectReason = t.getMessage() + " for command:" + i;
                t.printStackTrace();
            }
        }
    }

	// Replaces control characters, non-ASCII characters and '&' with "&#code;" entities.
	private String escape(final String aInput) {
        // A character outside the Basic Multilingual Plane arrives as two surrogate chars and
        // becomes two entities. unescape turns each entity back into its surrogate, which rebuilds
        // the pair.
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aInput.length(); ++i) {
            final char c = aInput.charAt(i);
            // Only printable ASCII from 0x20 to 0x7E passes through unchanged. '&' is encoded too,
            // so a literal ampersand can never be read back as the start of an entity. For
            // example, "a&b" becomes "a&#38;b", "é" becomes "&#233;" and a tab becomes "&#9;".
            if (c > '\u001f' && c < '\u007f' && c != '&') {
                sb.append((char)c);
                continue;
            }
            sb.append("&#");
            // The code is written in decimal, which is what unescape's pattern expects.
            sb.append(Integer.toString(c));
            sb.append(";");
        }
        return sb.toString();
    }

	// Turns "&#code;" entities back into characters.
	public static final String unescape(String text) {
        if (text.length() == 0) {
            return "";
        }
        // Text without either '&' or '#' can hold no entity, so the regex is skipped.
        if (text.contains("&") && text.contains("#")) {
            // The matcher scans the original text, so an entity produced by decoding is not
            // decoded a second time. For example, "&#38;#65;" becomes "&#65;", not "A".
            final Matcher matcher = ServerConnection.ENTITY_PATTERN.matcher(text);
            while (matcher.find()) {
                try {
                    final String group = matcher.group(0);
                    // Strips "&#" and ";" to leave the digits: "&#233;" gives 233, and
                    // Character.toChars(233) gives "é".
                    final int code = Integer.parseInt(group.substring(2, group.length() - 1));
                    // String.replace swaps every copy of this entity at once, so a later match of
                    // the same entity finds nothing left to change.
                    text = text.replace(group, new String(Character.toChars(code)));
                }
                catch (Throwable t) {
                    // A number too large for an int or a code point, such as "&#99999999;", throws
                    // here; that entity stays in the text and the loop moves on.
                    t.printStackTrace();
                }
            }
        }
        return text;
    }

	public static final String md5Hex(final String aMessage) {
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // input is hashed as its UTF-8 bytes.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(aMessage.getBytes());
            // BigInteger drops leading zero digits. A digest whose first byte is below 0x10 gives
            // fewer than 32 hex characters, and the loop below pads it back to 32. The result is
            // lowercase.
            String hash = new BigInteger(1, digest).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        }
        catch (NoSuchAlgorithmException e) {
            // Returns null only if the runtime offers no MD5 provider.
            return null;
        }
    }

	/**
	 * Negative ids belong to NPCs and are looked up with GameWorld.getNpcById; zero and positive
	 * ids are looked up as players.
	 */
	public Actor findCharacter(final long id) {
        if (id < 0L) {
            GameWorld.getInstance();
            return GameWorld.getNpcById(id);
        }
        GameWorld.getInstance();
        return GameWorld.findPlayer(id);
    }

	// A new actor known only by id: its details are asked for (1 [id, isNpc]).
	public void notifyActorAdded(final Actor actor) {
		try {
			this.enqueue(ACTOR_DETAILS, actor.getId(), actor.isNpc());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	// An NPC gone from the world: its pending one-shot callback and named list are dropped.
	public void notifyNpcRemoved(final long id) {
		ServerConnection.entityCallbacks.remove(id);
		this.npcLists.remove(id);
	}

	/**
	 * Clan text goes out as command 49. Like the other send helpers here, an IOException from a
	 * closed connection is only logged, and before login enqueue drops the command without any
	 * error.
	 */
	public void sendClanText(final String aMessage) {
        try {
            this.enqueue(49, aMessage);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Equipped item in the given slot, taken from itemsById.
	 */
	public Item getItemById(final int indexId) {
        return this.itemsById.get(indexId);
    }

	public final void sendGlobalChat(final String text) {
        try {
            this.enqueue(26, text);
        }
        catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }
    }

	public final void requestFriendList(final Runnable run) {
        synchronized (this.deferredTasks) {
            this.deferredTasks.add(run);
        }
        try {
            this.enqueueCommand(40);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Adds one unit of an item to the inventory. An unknown key gets a copy of source with tier 1,
	 * and a known one has its tier raised by one, so a key held at tier 2 ends at tier 3. The
	 * change is local only; the ItemEvent lets views refresh.
	 */
	public void addItem(final Item source) {
        Item item = this.getItem(source.getKey());
        if (item == null) {
            item = Item.copyOf(source);
            item.setTier(1);
            this.itemsByName.put(source.getKey(), item);
        }
        else {
            item.setTier(item.getTier() + 1);
        }
        EventBus.getDefault().post(new ItemEvent(item));
    }

	/**
	 * Snapshot of the entries from the last 85 packet.
	 */
	public TimeWindow[] getEntries() {
        return this.timeWindows.toArray(new TimeWindow[this.timeWindows.size()]);
    }

    /**
     * Sends command 303 with the text.
     */
    public void rateBad(String text) {
        try {
            enqueue(303, text);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }
    }

    /**
     * Gold is the tier (count) of the "gold.txt" inventory entry; without that entry the result is
     * 0.
     */
    public int getGold() {
        Item gold = itemsByName.get("gold.txt");
        if (gold != null) {
            return gold.getTier();
        }
        return 0;
    }

    /**
     * Sends RATE_HELPFUL (302) with the text.
     */
    public void rateHelpful(String text) {
        try {
            enqueue(RATE_HELPFUL, text);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Sends command 306 with no arguments.
     */
    public final void sendQuit() {
        try {
            enqueueCommand(306);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Sends REQUEST_NPC_LIST (48) with the id; any failure, not only an IOException, is printed
     * and ignored.
     */
    public void requestNpcList(long id) {
        try {
            enqueue(REQUEST_NPC_LIST, id);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Inventory entry by item key, because itemsByName is keyed by key.
     */
    public Item getItem(String name) {
        return itemsByName.get(name);
    }

    /**
     * A String[] passed to the Object... parameter becomes the argument array itself, so each
     * string is sent as its own tab-separated field of command 330.
     */
    public void sendStrings(String[] variables) {
        try {
            enqueue(330, variables);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Item definition by key, as stored by the 69 handler.
     */
    public Item getItemByKey(String key) {
        return itemsByKey.get(key);
    }

    /**
     * Asks to move through a map link with command 17: name, source x and y, target x and y, and
     * the map suffix. connected is set first, so requestMapArea holds back non-cached requests
     * until the 65 reply arrives. A null link name only logs a stack trace.
     */
    final public void sendChangeMap(MapLink where) {
        try {
            System.out.println("Change map request:" + where.name);
            if (where.name == null) {
                new RuntimeException().printStackTrace();
            }

            GameView.getGameView().persistChannels();
            connected = true;
            enqueue(17, where.name, where.sourceX, where.sourceY, where.targetX, where.targetY,
                    AppUtils.findMapSuffix(where.name));

        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    // Answers at once from the known items; otherwise registers the listener and asks the server.
    public void requestItem(String key, UiListener listener) {
        // A known definition with a listener is answered synchronously on the caller's thread, and
        // nothing is sent.
        Item item = itemsByKey.get(key);

        if (item != null && listener != null) {
            listener.handle(item);
            return;
        } else if (listener != null) {
            // The listener set is created on first use and put back each time. Because it is a
            // set, one listener object is held once per key. Every call still sends another 23
            // request for the key.
            synchronized (listenersByKey) {
                Set<UiListener> listeners = listenersByKey.get(key);
                if (listeners == null) {
                    listeners = new HashSet<UiListener>();
                }
                listeners.add(listener);
                listenersByKey.put(key, listeners);
            }
        }

        try {
            enqueue(ITEM_DEFINITION, key);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized on this instance, which the 65 handler also locks while clearing pendingIds, so
     * a map change can't interleave with a request. A request whose type is not IS_CACHED is
     * dropped while connected is true.
     */
    public synchronized void requestMapArea(int x, int y, LayerType size) {
        if (!size.equals(LayerType.IS_CACHED) && connected) {
            return;
        }
        if (player != null && GameView.getGameView() != null
                && GameView.getGameView().getLayers() != null) {
            // Each area is requested only once, keyed by its position on the map
            int key = GameView.getGameView().getLayers()[0].baseId * y + x;
            // The key is baseId * y + x: with baseId 256, x 10 and y 3 it is 778. A size-0 request
            // is keyed by the player's truncated position instead, so repeated size-0 requests
            // from one spot are sent once.
            if (size.getSize() == 0) {
                key = (int) player.getX() + (int) player.getY() * GameView.getGameView().getLayers()[0].baseId;
            }
            if (!pendingIds.contains(key)) {
                // Past 10000 remembered keys the set is emptied, after which areas can be
                // requested again.
                if (pendingIds.size() > 10000) {
                    pendingIds.clear();
                    DebugLog.logInfo("Clearing request cache");
                }
                pendingIds.add(key);
                DebugLog.logInfo("REquesting map: x=" + x + "   y=" + y + "   size:" + size.getSize());
                try {
                    // Command 339 carries x, y and the layer type's size.
                    enqueue(339, x, y, size.getSize());
                } catch (IOException e) {
                    DebugLog.logError(e);
                }
            }
        }
    }

    /**
     * Snapshot of the inventory sorted by EntryComparator: largest count first, ties broken by
     * display name.
     */
    public Item[] getSortedItems() {
        Item[] items = itemsByName.values().toArray(new Item[0]);
        Arrays.sort(items, itemOrder);
        return items;
    }

    /**
     * Synchronized because the single Inflater keeps stream state between calls. One call yields
     * at most 2000 bytes, turned into a String with the default charset. Corrupt data is logged
     * and gives "".
     */
    synchronized public String decompress(byte[] data) {

        byte[] b1 = null;
        try {
            decompressor.setInput(data);

            int inflatedBytes = decompressor.inflate(inflateBuffer);
            b1 = new byte[inflatedBytes];
            System.arraycopy(inflateBuffer, 0, b1, 0, inflatedBytes);
        } catch (DataFormatException e) {
            DebugLog.logError(e);
            return "";
        }
        return new String(b1);
    }

    /**
     * Tiles from the latest 131 packet.
     */
    public BlockedTile[] getVisibleLayers() {
        return blockedTiles;
    }

    /**
     * Sends IGNORE (41) with the name.
     */
    public void ignorePlayer(String text) {
        try {
            enqueue(IGNORE, text);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Command 326 with the trade partner's id and the flag. currentCharacter has to have been set
     * by a 323 or 324 packet first.
     */
    public void sendTradeAccepted(boolean flag) {
        try {
            enqueue(326, currentCharacter.getId(), flag);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Command 320 with one long; requestTeleport uses it with an NPC id.
     */
    public final void sendRequestLong(long code) {
        try {
            enqueue(320, code);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Completion list for the chat box: the fixed slash commands, followed by the name of each
     * player GameWorld.getPlayers returns.
     */
    public String[] getCommandNames() {
        Player[] players = GameWorld.getPlayers();
        ArrayList<String> names = new ArrayList<String>();
        names.add("/ignore");
        names.add("/unignore");
        names.add("/quit");
        names.add("/die");
        names.add("/msg");
        names.add("/who");
        names.add("/idle");
        names.add("/leave");
        names.add("/addfriend");
        names.add("/rmfriend");
        names.add("/friends");
        names.add("/ignores");
        names.add("/createclan");
        names.add("/joinclan");
        names.add("/leaveclan");
        names.add("/listclan");
        names.add("/inviteteam");
        names.add("/jointeam");
        names.add("/disbandteam");
        names.add("/ratenice");
        names.add("/ratebad");
        for (int i = 0; i < players.length; i++) {
            names.add(players[i].getName());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Recipes are fetched once. With craftRecipes empty, 332 is sent and the callback runs when
     * the 126 reply arrives; later calls dispatch the stored recipes at once on the caller's
     * thread. The callback is kept, so each later 126 packet calls it too.
     */
    public void requestEntries(ItemListCallback callback) {
        try {
            commandCallback = callback;
            if (craftRecipes.size() == 0) {
                enqueueCommand(332);
            } else {
                commandCallback.dispatch(craftRecipes.values());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Record by code; it may be a stub from a 75 packet, which has no tag.
     */
    public ItemGroup getRecord(String code) {
        return recordsByCode.get(code);
    }

    /**
     * Command 21 with x and y; the 67 reply stores the text under "sign" + x + "," + y for
     * getStringValue.
     */
    public final void requestSignText(int x, int y) {
        try {
            enqueue(SIGN_TEXT, x, y);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public final Player getPlayer() {
        return player;
    }

    /**
     * Command 323 with the target player's id. A 324 packet later either opens the trade window or
     * reports a cancel.
     */
    public final void requestTrade(Player target) {
        try {
            enqueue(323, target.getId());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Names from the 115 packet for this id, or null if none arrived or the cache was emptied.
     */
    public List<String> getNamesForKey(long key) {
        return npcLists.get(key);
    }

    /**
     * Clears the reader's token state the same way readTokens does before each packet.
     */
    public void reset() {
        messageBuffer.clear();
        buffer.delete(0, buffer.length());
        endOfMessage = false;
        pendingCount = 0;
    }

    /**
     * Command 8 sends the id and the active flag; an active target is then also sent as
     * ACTIVE_TARGET (30), in that order.
     */
    public final void sendTarget(Actor character) {
        try {
            enqueue(8, character.getId(), character.isActive());
            if (character.isActive()) {
                enqueue(ACTIVE_TARGET, character.getId());
            }
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Command 321 with no arguments; any failure is logged.
     */
    public void requestRevive() {
        try {
            enqueueCommand(321);
        } catch (Throwable e) {
            DebugLog.logError(e);
        }

    }

    /**
     * A record is fetched when it is unknown or has no tag. Stubs from 75 packets have no tag, so
     * a shop record is still fetched in full here. A known, tagged record runs onLoaded at once on
     * the caller's thread; otherwise onLoaded waits for the 74 reply.
     */
    public final void requestRecord(ItemGroup group, Runnable onLoaded) {
        ItemGroup existing = recordsByCode.get(group.getCode());
        if (existing == null || existing.getTag() == null) {
            if (onLoaded != null) {
                questRecordCallbacks.put(group.getCode(), onLoaded);
            }

            try {
                enqueue(QUEST_RECORD, group.getCode());
            } catch (IOException e) {
                Log.e("wintersun", e.getMessage(), e);
            }

        } else if (onLoaded != null) {
            onLoaded.run();
        }

    }

    /**
     * Command REMOVE_FRIEND (39) with the name.
     */
    public void removeFriend(String name) {
        try {
            enqueue(REMOVE_FRIEND, name);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Sells one unit to an NPC. Local gold rises by the definition's levelRequired / 1.5,
     * truncated and at least 1, and the count drops by one before command 37 is queued. A
     * levelRequired of 10 pays 6, and 1 pays 0 raised to 1. Returns false when the last unit was
     * sold and its entry removed (no ItemEvent then); returns true otherwise, including when the
     * count was already 0 and nothing was sent.
     */
    final public boolean tradeItem(Actor npc, Item item) {
        try {
            Item placeholder = itemsByName.get(item.getKey());

            if (placeholder.getTier() > 0) {
                Item gold = itemsByName.get("gold.txt");
                int returnGold = (int) (WinterSun.getInstance().getConnection().getItemByKey(item.getKey()).getLevelRequired()
                        / 1.5);
                if (returnGold == 0) {
                    returnGold = 1;
                }

                gold.setTier(gold.getTier() + returnGold);
                placeholder.setTier(placeholder.getTier() - 1);
                enqueue(37, npc.getId(), item.getKey()); // after the local guess, so the server's inventory reply wins
                if (placeholder.getTier() == 0) {
                    itemsByName.remove(placeholder.getKey());
                    return false;
                }
            }
            EventBus.getDefault().post(new ItemEvent(placeholder));
        } catch (Throwable e) {
            DebugLog.logError(e);
        }
        return true;

    }

    /**
     * Queues a command with no arguments. Unlike enqueue it does not check loginSucceeded, but
     * login empties the queue just before starting the writer, so anything queued before that
     * point is discarded.
     */
    public final void enqueueCommand(int code) throws IOException {
        if (closed) {
            throw new IOException(disconnectReason);
        }

        synchronized (commandQueue) {
            commandQueue.addLast(new Packet(code, (Object[]) null));
        }

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // Queues a command for the sending thread; nothing is queued until logged in.
    public final void enqueue(int code, Object... args) throws IOException {

        if (!loginSucceeded) {
            return;
        }
        if (closed) {
            throw new IOException(disconnectReason);
        }

        // The packet is added under commandQueue's monitor, and writeLoop is then woken through
        // lock, so it need not finish its 100 ms wait.
        synchronized (commandQueue) {
            commandQueue.addLast(new Packet(code, args));
        }

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Registers the callback under the actor id before sending SHOP_LIST (36). The 81 handler
     * fills that NPC's inventory, runs the callback on the reader thread and removes it.
     */
    public final void requestShopList(Actor character, Runnable callback) {
        entityCallbacks.put(character.getId(), callback);

        try {
            enqueue(SHOP_LIST, character.getId());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Asks for the teleport NPC's destination list (320); the callback runs once when that list
     * (115) arrives, and getNamesForKey(npc id) then holds it.
     */
    public final void requestTeleport(NPC npc, Runnable callback) {
        entityCallbacks.put(npc.getId(), callback);
        sendRequestLong(npc.getId());
    }

    /**
     * Writes one packet of six tab-separated fields straight to out, bypassing the queue and
     * escape; login uses it for command 53 before writeLoop exists. A tab inside a field would
     * split it, and a zero byte would end the packet early. Strings use the default charset.
     */
    public final void writeTabPacket(int commandId, int param1, int flags, final String entity, final String target, final String targetPos, final String extra) throws IOException {
        synchronized (out) {
            out.writeShort(commandId);
            out.write(Integer.toString(param1).getBytes());
            out.write(9);
            out.write(Integer.toString(flags).getBytes());
            out.write(9);
            out.write(entity.getBytes());
            out.write(9);
            out.write(target.getBytes());
            out.write(9);
            out.write(targetPos.getBytes());
            out.write(9);
            out.write(extra.getBytes());
            out.write(0);
            out.flush();
        }
    }

    /**
     * Sign text stored by a 67 packet, keyed "signX,Y".
     */
    public String getStringValue(String key) {
        return signTexts.get(key);
    }

    /**
     * Like a queued packet, but written at once on the caller's thread and flushed, and it throws
     * if the session is closed. Each argument's toString is escaped first; doubles and floats then
     * have that replaced by their formatted value.
     */
    public final void writePacket(int commandId, Object... stuff) throws IOException {
        if (closed) {
            throw new IOException(disconnectReason);
        }
        synchronized (out) {
            out.writeShort(commandId);
            boolean first = true;
            for (Object thing : stuff) {
                if (first == false) {
                    out.write((int) 9);
                }
                String str = escape(thing.toString());
                // Doubles and floats use the English NumberFormat, not escape(), so the decimal
                // mark is always '.' with four decimals and no grouping: 1234.5678 becomes "1234.5678".
                if (thing instanceof Double) {
                    str = numberFormat.format((Double) thing);
                } else if (thing instanceof Float) {
                    str = numberFormat.format((Float) thing);
                }
                if (str.length() == 0) {
                    str = " ";
                }
                if (str.contains("\t")) {
                    System.err.println("Warning, \t found in data segment for command: " + commandId + " - correcting");
                    str = str.replace("\t", " ");
                }
                out.write(str.getBytes("ISO-8859-1"));
                first = false;
            }
            out.write((int) 0);
            out.flush();
        }
    }

    /**
     * Registers the callback for this NPC, then sends 304 with its id. The 103 handler sets the
     * NPC's details and runs the callback on the reader thread.
     */
    final public void requestNpcDialog(Actor character, Runnable callback) {
        characterCallbacks.put(character, callback);

        try {
            enqueue(304, character.getId());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Writes a bare command (the code plus a zero byte) directly to out, without the closed check
     * that enqueue makes.
     */
    public final void writeEmptyPacket(int commandId) throws IOException {
        synchronized (out) {
            out.writeShort(commandId);
            out.write((int) 0);
            out.flush();
        }

    }

    /**
     * Stores the callback, then sends 322. The next 119 packet updates the player's stats and
     * starts the callback on a new thread.
     */
    public final void requestPlayerStats(final Runnable statsCallback) {
        try {
            this.statsCallback = statsCallback;
            enqueueCommand(322);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    // High scores: the server answers with 108.
    public final void requestStatistics() {
        try {
            enqueueCommand(HIGH_SCORES);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }
    }

    /**
     * Adds the task before sending WHO (33). The next 78 packet runs every task queued so far and
     * then clears them, so two calls made before one reply are both served by it.
     */
    final public void requestWho(Runnable task) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(task);
        }
        try {
            enqueueCommand(WHO);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each string becomes its own field of command 307.
     */
    public void sendStringArray(String[] strings) {
        try {
            enqueue(307, strings);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }


    }

    /**
     * Snapshot of the players from the last 78 packet.
     */
    public Player[] getPlayers() {
        return playerList.toArray(new Player[playerList.size()]);
    }

    /**
     * Command 338 with the view's width and height in blocks; skipped before login or when there
     * is no view.
     */
    public void sendScreenSize() {
        try {
            GameView view = game.getMapView();
            if (view != null && isLoggedIn()) {
                enqueue(338,
                        view.getScreenWidthBlocks(),
                        view.getScreenHeightBlocks()
                );

            }
        } catch (Throwable e) {
            DebugLog.logError(e);
        }

    }

    /**
     * Command 336 with no arguments.
     */
    public void sendRefresh() {
        try {
            enqueueCommand(336);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Command 331 with the flag as BooleanStrings formats it, the point's x and y, and the item
     * key.
     */
    public void sendItemAt(Item item, Point point, boolean flag) {
        try {
            enqueue(331, BooleanStrings.formatFlag(flag), point.x, point.y, item.getKey());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The quest is removed locally only after the send was queued. The quest cache is cleared
     * either way, so getQuests rebuilds.
     */
    public void abandonQuest(ItemGroup group) {
        try {
            enqueue(ABANDON_QUEST, group.getCode());
            acceptedQuests.remove(group.getCode());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        cachedRecords = null;
    }

    /**
     * Whether the code is in the accepted list.
     */
    public boolean hasAcceptedQuest(String name) {
        return acceptedQuests.contains(name);
    }

    /**
     * Command 325 with the partner's id, the item key, and the tier as the offered count.
     */
    public final void offerTradeItem(Item item) {
        try {
            enqueue(325, currentCharacter.getId(), item.getKey(), item.getTier());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Queues ACCEPT_QUEST (28), then adds the code once; the quest cache is cleared either way.
     */
    public void acceptQuest(ItemGroup group) {
        try {
            enqueue(ACCEPT_QUEST, group.getCode());
            if (!acceptedQuests.contains(group.getCode())) {
                acceptedQuests.add(group.getCode());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        cachedRecords = null;
    }

    /**
     * Returns disconnecting, which login sets just before its packet loop starts.
     */
    public boolean isReady() {
        return disconnecting;
    }

    /**
     * Command 324 with the partner's id and the answer.
     */
    public final void answerTradeRequest(boolean flag) {
        try {
            enqueue(324, currentCharacter.getId(), flag);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Going away first sends a stop move (direction 0), then command 47 with the flag.
     */
    public void setAfk(boolean afk) {
        try {
            if (afk) {
                sendMove(0, false);
            }
            enqueue(47, afk);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes allowGuestLogin, which decides whether a saved "Guest-" username is sent to the login
     * dialog.
     */
    public void setUpdatesEnabled(boolean enabled) {
        this.allowGuestLogin = enabled;
    }

	/**
	 * Command 38 with the name.
	 */
	public void addFriend(String name) {
		try {
			enqueue(38, name);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Sets the same preset dictionary on both halves of the zlib pair. The deflater gets it before
	 * its first deflate. Java's Inflater accepts setDictionary only after inflate has read a
	 * header that asks for one (inflate returns 0 and needsDictionary is true), so the deflater's
	 * first output, which begins with that header, is inflated first. A DataFormatException from
	 * that step is logged.
	 */
	public void primeCompressor() {
		try {
			compressor.setStrategy(Deflater.DEFAULT_STRATEGY);
			byte[] rawBytes = new byte[100];
			compressor.setInput(rawBytes);
			String sendDictionary = "falsetrueindooroutdoorgoldplayerthisthosesmalllargemediumcanmovehellohiwishtheywouldkilldeadcoolbutterflyPlayerWinterSunwintersunWintersunvillagerRangerColourful Butterfly\tButterfly.dynamicallyGeneratedautogenerated.txtaround here as you can check out a reward up to no goodInvestigateSmall Butterfly\tButterflyLarge Butterfly\tButterflyVillagerHelloHiHelpProtectorateMonsterDangerousSpiderNone Bug Banditrunningspeed1000,000.000200030004000000\t0\t0t\0\t1\t2\t0\t1\t2\t3\t4\t0\t1\t0\t1\t0\t1\t0\t2\t0\t2\t0\t3\t0\t1\t0\t2\t0\t3\t\t\t\t\t0\t0\t0\t1\t0\t0\t1\t0PLAYERNAMErewardHearthStone.txtTemporary InvulnerabilityThere are registered users with active in the last monthMonsterDecimatorDruidHunterMonsterGuardHunterLatest updatesDruid Experiment\tDruidExperimentSpiritMineral deposit\tMineralsCan you kill some so I can make a had any in ages I can finally have a rest for a bit because of your work have been causing a nuisance for some time now... some peace around herefor that workForest Spider\tSpiderBug\tBugTeleportPoorWaterWandOfPainShinyUltimateEliteGoldPiecegold.txtBandit\tBandit";
			compressor.setDictionary(sendDictionary.getBytes());
			byte[] outBuffer = new byte[100];
			int outputLength = compressor.deflate(outBuffer);
			byte[] rawBytes2 = new byte[100];

			decompressor.setInput(outBuffer, 0, outputLength);
			decompressor.inflate(rawBytes2);
			decompressor.setDictionary(sendDictionary.getBytes());
		} catch (DataFormatException e1) {
			DebugLog.logError(e1);
		}
	}

	/**
	 * Command 334 with the flag.
	 */
	public void setPvp(boolean b) {
		try {
			enqueue(334, b);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Command 333 with the name and true; declineFriendRequest sends false instead.
	 */
	public void acceptFriendRequest(String name) {
		try {
			enqueue(333, name, Boolean.TRUE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * INVITE_TO_CLAN (52) with the name.
	 */
	public void inviteToClan(String name) {
		try {
			enqueue(INVITE_TO_CLAN, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a login in progress (busy) and starts a thread whose run() calls login; connectedOnce
	 * false selects login over createAccount.
	 */
	public final void startLoginThread() {
		busy = true;
		connectedOnce = false;
		Thread t = new Thread(this);
		t.setName(DebugLog.describe("Start login thread"));
		t.start();
	}

	/**
	 * OPCODE_CHARACTER_STATE (6) with the id, the NPC flag and 0; sendCharacterStart sends 1 and
	 * sendCharacterRest sends 2.
	 */
	public final void sendCharacterStop(Actor character) {
		try {
			enqueue(OPCODE_CHARACTER_STATE, character.getId(), character.isNpc(), 0);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Command 308 with the name.
	 */
	public void inviteToTeam(String name) {
		try {
			enqueue(308, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the local player's movement and sets a local target 100 units away, so the view moves
	 * ahead of the server. A dead player that is not a ghost sends nothing, and the toast appears
	 * only on the first blocked call.
	 */
	public final void sendMove(int direction, boolean running) {
		if (player != null) {
			try {
				synchronized (player) {
					if (player.getHealth() == 0 && !player.isGhost()) {
						if (!paused) {
							game.showToast("You cannot move when you are dead, you will be resurrected in a few minutes");
						}
						paused = true;
					} else {
						paused = false;

						// Command 15 is sent when the direction changes, or to repeat the same
						// direction once 2000 ms have passed since the last send.
						if (direction != lastMove || player.getLastMoveTime() < (SystemClock.elapsedRealtime() - 2000)) {
							// Turning from one direction straight to another on the same map first
							// reports the exact position with 18. For example, moving with 1000
							// and switching to 3000 on one map sends 18 (x, y, map), then 15
							// (3000, running).
							if (direction != lastMove && direction != 0 && lastMove != 0 && player.getMapName().equals(lastLocation)) {
								enqueue(18, player.posX, player.posY, player.getMapName());
							}
							lastLocation = player.getMapName();
							enqueue(15, direction, running);
							player.setLastMoveTime(SystemClock.elapsedRealtime());
						}
						player.running = running;

						// 3000 and 4000 move along y (minus and plus), and 2000 and 1000 along x
						// (minus and plus).
						if (direction == 3000) {
							player.targetY = player.posY - 100;
							player.targetX = player.posX;
						} else if (direction == 4000) {
							player.targetY = player.posY + 100;
							player.targetX = player.posX;
						} else if (direction == 2000) {
							player.targetX = player.posX - 100;
							player.targetY = player.posY;
						} else if (direction == 1000) {
							player.targetY = player.posY;
							player.targetX = player.posX + 100;
						} else if (direction == 0) {
							// Stopping pins the target to the current position, turns running off,
							// and reports the position with 18 when still on the same map.
							player.targetX = player.posX;
							player.targetY = player.posY;
							player.running = false;
							if (player.getMapName().equals(lastLocation)) {
								enqueue(18, player.posX, player.posY, player.getMapName());
							}
						}
					}
					// Recorded even while dead, so the next call compares against this direction.
					lastMoveTime = SystemClock.elapsedRealtime();
					lastMove = direction;
				}
			} catch (IOException e) {
				Log.e("wintersun", e.getMessage(), e);
			}
		}

	}

	public final void sendCharacterStart(Actor character) {
		try {
			enqueue(OPCODE_CHARACTER_STATE, character.getId(), character.isNpc(), 1);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Returns the flag that sendChangeMap sets and the 65 map-change packet clears.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * True while a login or map change is in progress.
	 */
	public boolean isLoggingIn() {
		return busy;
	}

	public final void sendCharacterRest(Actor character) {
		try {
			enqueue(OPCODE_CHARACTER_STATE, character.getId(), character.isNpc(), 2);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * True when any entry from the 85 packet has an end value equal to the actor's id.
	 */
	public boolean containsPlayerEntry(Actor actor) {
		for (TimeWindow tm : timeWindows) {
			if (tm.getEnd() == actor.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends command 7 with no arguments.
	 */
	public final void sendLogout() {
		try {
			enqueueCommand(OPCODE_KEEP_ALIVE);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Buys one item locally before telling the server. The price is the item's levelRequired,
	 * which the 81 NPC inventory packet fills. With 50 gold and a price of 20, gold drops to 30,
	 * the count rises by one and command 35 is queued. With too little gold nothing changes and
	 * nothing is sent.
	 */
	public final void sendPurchase(Actor character, Item entry) {
		// Check purchase price
		try {
			Item goldPiece = itemsByName.get("gold.txt");
			if (goldPiece.getTier() >= entry.getLevelRequired()) {
				// Subtract purchase price
				goldPiece.setTier(goldPiece.getTier() - entry.getLevelRequired());
				// addItem handles a new key (tier 1) and posts an ItemEvent. A held key is raised
				// here directly, without an event.
				Item existingitem = itemsByName.get(entry.getKey());
				if (existingitem == null) {
					addItem(entry);
				} else {
					existingitem.setTier(existingitem.getTier() + 1);
				}
				enqueue(35, character.getId(), entry.getKey()); // after the local guess, so the server's inventory reply wins
			}
		} catch (Throwable e1) {
			DebugLog.logError(e1);
		}
	}

	/**
	 * Matches by id against the players from the last 127 packet.
	 */
	public boolean containsCharacter(Actor character) {
		for (Actor c : characterList) {
			if (c.getId() == character.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Command 25 with the actor's id, the NPC flag and the item key.
	 */
	public final void takeLoot(Actor character, Item item) {
		try {
			enqueue(25, character.getId(), character.isNpc(), item.getKey());
		} catch (IOException e) {
			DebugLog.logError(e);
		}

	}

	/**
	 * Command 327 with the partner's id.
	 */
	public final void closeTrade() {
		try {
			enqueue(327, currentCharacter.getId());
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * True from a successful handshake until resetSession.
	 */
	public boolean isLoggedIn() {
		return loginSucceeded;
	}

	/**
	 * Command 28 with the id, the NPC flag and the record code; acceptQuest uses the same number
	 * with one argument.
	 */
	public final void sendGiveItem(Actor character, ItemGroup record) {
		try {
			enqueue(28, character.getId(), character.isNpc(), record.getCode());
		} catch (IOException e) {
			DebugLog.logError(e);
		}

	}

	/**
	 * Stores the callback for 123 replies, then sends each string as a field of command 329.
	 */
	public void sendStringArray(String[] array, ItemDescriptionCallback callback) {
		this.callback = callback;
		try {
			enqueue(329, array);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JOIN_CLAN (50) with no arguments.
	 */
	public void joinClan() {
		try {
			enqueueCommand(JOIN_CLAN);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * TOGGLE_SWITCH (301) with "count,limit", the same key the 97 handler uses to find a group; a
	 * group with count 3 and limit 8 sends "3,8".
	 */
	public void toggleSwitch(Group row) {
		try {
			enqueue(TOGGLE_SWITCH, row.count + "," + row.limit);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public void completeQuest(ItemGroup npc2, NPC npc) {
		try {
			// The order is complete (31), stop action (22), then target (30). Cached records are
			// cleared even if sending fails.
			enqueue(31, npc2.getCode());
			acceptedQuests.remove(npc2.getCode());
			enqueueCommand(22);
			enqueue(ACTIVE_TARGET, npc.getId());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		cachedRecords = null;
	}

	/**
	 * Command 309 with the value.
	 */
	public void joinTeam(long timestamp) {
		try {
			enqueue(309, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unequips: command 46 with the slot, then the slot entry is dropped and one unit goes back
	 * into the inventory through addItem.
	 */
	public void sendRemoveItem(Item item, int id) {
		try {
			enqueue(46, id);
			itemsById.remove(id);
			addItem(item);
			WinterSun.getInstance().refreshEquipmentIcon();
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	/**
	 * Starts a thread whose run() calls createAccount; busy is left unchanged.
	 */
	public final void startCreateAccountThread() {
		connectedOnce = true;
		Thread t = new Thread(this);
		t.setName(DebugLog.describe("Create Account Thread(start login thread)"));
		t.start();
	}

	/**
	 * DIE (32) with no arguments.
	 */
	public void sendDie() {
		try {
			enqueueCommand(DIE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Command 42 with the name.
	 */
	public void unignorePlayer(String name) {
		try {
			enqueue(42, name);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * CREATE_CLAN (300) with the name.
	 */
	public void createClan(String name) {
		try {
			enqueue(CREATE_CLAN, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * LEAVE_CLAN (51) with no arguments.
	 */
	public void leaveClan() {
		try {
			enqueueCommand(LEAVE_CLAN);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Command 22 with no arguments; completeQuest sends the same command.
	 */
	public void cancelTarget() {
		try {
			enqueueCommand(22);
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	/**
	 * Command 333 with the name and false.
	 */
	public void declineFriendRequest(String name) {
		try {
			enqueue(333, name, Boolean.FALSE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Command 328 with no arguments.
	 */
	public void leaveInstance() {
		try {
			enqueueCommand(328);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Uses an item on the selected character, or on the local player when none is selected. The
	 * item's maxStack, which the 68 and 70 handlers fill from their level field, may not exceed
	 * the player's level. Callbacks are stored by item key for the 87 (success) and 88 (failure)
	 * replies. The ItemEvent and the true result come at once, whether or not the send succeeded.
	 */
	public final boolean useItem(Item itemRecord, Runnable callback, Runnable errorCallback) {
		if (itemRecord.getMaxStack() > player.getLevel()) {
			WinterSun.getInstance().showToast("Your level is too low");
			return false;
		} else {
			try {
				pendingUseCallbacks.put(itemRecord.getKey(), callback);
				pendingErrorCallbacks.put(itemRecord.getKey(), errorCallback);
				Actor target = game.getSelectedCharacter();
				if (target == null) {
					target = getPlayer();
				}
				enqueue(43, itemRecord.getKey(), target.getId(), target.isNpc());
			} catch (Throwable e) {
				DebugLog.logError(e);
			}

			EventBus.getDefault().post(new ItemEvent(itemRecord));
			return true;
		}
	}

	/**
	 * Command 313 with the value.
	 */
	public void declineTeam(long timestamp) {
		try {
			enqueue(313, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Command 310 with the value.
	 */
	public void leaveTeam(long timestamp) {
		try {
			enqueue(310, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits until the game reports a connection, checking every 100 ms, then waits another 500 ms
	 * and runs the chosen session on this thread. Interrupts only cut a sleep short.
	 */
	@Override
	public final void run() {
		while (!game.isConnected()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {

		}
		if (!connectedOnce) {
			login();
		} else {
			createAccount();
		}
	}

	/**
	 * Command 312 with an empty string, which writeLoop sends as a single space.
	 */
	public void listClan() {
		try {
			enqueue(312, "");
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Compresses into a buffer twice the text length. The deflater uses the default flush mode, so
	 * it may keep all the input buffered and produce nothing, in which case null is returned. The
	 * output continues the one stream begun in primeCompressor.
	 */
	public byte[] compress(String send) {
		byte[] rawBytes = new byte[send.length() * 2];
		compressor.setInput(send.getBytes());
		// compress the data
		int outSize = compressor.deflate(rawBytes);
		if (outSize == 0) {
			return null;
		} else {
			byte[] reallyRawBytes = new byte[outSize];
			System.arraycopy(rawBytes, 0, reallyRawBytes, 0, outSize);
			return reallyRawBytes;
		}
	}

	/**
	 * Command 44 with an empty field, sent as a space.
	 */
	public void requestIgnoreList() {
		try {
			enqueue(44, "");
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Reads one packet body byte by byte up to the zero terminator, splitting on tabs and
	 * unescaping each field; each byte becomes one char, as in ISO-8859-1. "a\tb\0" gives
	 * ["a","b"], "a\t\0" gives ["a",""], and a lone "\0" gives null, which is why several handlers
	 * check tokens for null.
	 */
	public final String[] readTokens(final DataInputStream in) throws IOException {

		messageBuffer.clear();
		buffer.delete(0, buffer.length());
		endOfMessage = false;
		boolean validChar = false;
		while (!endOfMessage) {
			pendingCount = in.read();
			// End of stream returns whatever was collected; the next readShort then throws
			// EOFException.
			if (pendingCount == -1) {
				break;
			}

			// A tab always closes a field, even an empty one. The zero byte closes the last field
			// only if the packet had some byte before it.
			if (pendingCount == 0x09) {
				validChar = true;
			}
			if (pendingCount == 0x09 || pendingCount == 0) {
				if (validChar) {
					String value = unescape(buffer.toString());
					// Short non-empty values are interned, so repeated names and flags share one
					// String.
					if (value.length() < 100 && value.length() > 0) {
						// Permit pushing strings to the Perm heap only if they are small.
						value = value.intern();
					}
					messageBuffer.add(value);
					buffer.delete(0, buffer.length());
				}
			} else {
				buffer.append((char) pendingCount);
				validChar = true;
				// A field longer than 500000 chars is logged and discarded, and reading goes on.
				if (buffer.length() > 500000) {
					// Bad data.
					Log.d("WinterSun", "Communications buffer overrun - discarding data:" + buffer.toString());
					buffer.delete(0, buffer.length());
				}
			}
			if (pendingCount == 0) {
				endOfMessage = true;
			}
			// More than 100000 fields drops every collected field, again without stopping the
			// read.
			if (messageBuffer.size() > 100000) {
				// Bad data.
				Log.d("WinterSun", "Communications buffer overrun - discarding data.");
				messageBuffer.clear();
			}
		}
		if (messageBuffer.size() > 0) {
			return messageBuffer.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * Runs the login handshake and then the packet loop on the calling thread. The server's reply
	 * code b picks the path: 10 creates a character, 44 lists characters, 47 carries one character
	 * record, and 97, 99 and 39 are refusals with their own messages. 1020 is set locally for a
	 * quiet exit, and only 1 enters the game.
	 */
	public void login() {
		loginError = "Unable to login, Please check your account details";
		// A stream left by an earlier session gets a final LOGOUT (20) and is closed; errors from
		// it are ignored.
		if (out != null) {
			try {
				synchronized (out) {
					out.writeShort(LOGOUT);
					out.write(0);
					out.flush();
					out.close();
				}
			} catch (Throwable t) {

			}
		}
		// A socket left open by an earlier attempt that stopped before its session is closed here.
		try {
			socket.close();
		} catch (Throwable t) {
		}
		game.loadMap("Connecting to server...");
		game.setAutoMove(true);
		// Clears closed, so enqueue stops throwing for the new session.
		closed = false;
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		try {

			socket = new Socket();
			// Connects with a 30-second timeout; a failure lands in the IOException handler.
			socket.connect(new InetSocketAddress(getHost(), getPort()), 30000); // 30 second timeout

			try {
				socket.setKeepAlive(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				// A read blocks for at most 900000 ms (15 minutes). In the packet loop a timeout
				// becomes command -1 instead of ending the session.
				socket.setSoTimeout(900000);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				// Lingering is off, so close() returns at once and any remaining data is sent in
				// the background.
				socket.setSoLinger(false, 0);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				socket.setKeepAlive(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				socket.setSoTimeout(900000);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				socket.setSoLinger(false, 0);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			game.setAutoMove(false);

			game.setStatus("Connected! Checking versions...");
			short b;
			// With no stored credentials, or with a "Guest-" username while allowGuestLogin is
			// true, the login dialog is shown and no handshake is attempted.
			if (username.equals("") || password.equals("") || (allowGuestLogin && username.startsWith("Guest-"))) {
				game.showLoginDialog(null);
				game.dismissDialog();
				return;
			}
			OutputStream out2 = null;
			DataInputStream in = null;

			in = new DataInputStream(new CachingInflaterInputStream(new XorInputStream(new BufferedInputStream(socket.getInputStream(), 24 * 1000), xorKey)));
			// Incoming bytes pass a 24000-byte buffer, then XOR, then inflate; outgoing bytes are
			// compressed, then XORed, then go through a 4000-byte buffer. Data is compressed
			// before the XOR on the way out and inflated after it on the way in, so the server has
			// to apply the same two layers in mirror order.
			out2 = new CompressingOutputStream(new XorOutputStream(new BufferedOutputStream(socket.getOutputStream(), 4000), xorKey), 5000);
			// DataInputStream.readLine reads bytes up to a newline, one char per byte. The first
			// line is the protocol version, and null means the server closed the stream.
			String version = in.readLine();
			if (version == null) {
				return;
			}

			if (!version.equals("2.0.2")) {
				DebugLog.logInfo("protocol version:" + version);
				game.setStatusPair("Game client is out of date, or server is pending upgrade\n\nplease make sure you are on the latest version (you may need to reboot before the app store will see the update)", "New version / Game update", false);
				game.setAutoMove(true);
				return;
			} else {
				// Passing the version check restores the reconnect budget to 5.
				loginRetries = 5;
				// A four-byte count from the server; zero only changes the status text.
				int players = in.readInt();
				if (players == 0) {
					game.setStatus("Connected! Server is starting up...");
				}

				String saltString = in.readLine();

				// The salt arrives as a hex line, and encryptAes combines it with cryptKey and the
				// password. This method writes only the encrypted form to the stream.
				byte[] salt = AppUtils.hexToBytes(saltString);
				game.setStatus("Logging in...");
				long timeStamp = System.currentTimeMillis();
				String cryptoPass = AppUtils.encryptAes(cryptKey, salt, password);
				// Without a remembered character the request is "loginselectcharacter", the
				// username and the encrypted password, one per line. With one, it is "login", that
				// character's name and the password.
				if (characterName == null) {
					out2.write(("loginselectcharacter\n" + username + "\n" + cryptoPass + "\n").getBytes("ISO-8859-1"));
				} else {
					out2.write(("login\n" + characterName + "\n" + cryptoPass + "\n").getBytes("ISO-8859-1"));
				}
				out2.flush();

				game.setStatus("Waiting for login response from server...");
				// The reply is a two-byte code; an end of stream here throws EOFException into the
				// IOException handler.
				b = in.readShort();
				game.setStatus("Login response received...");
			}

			DebugLog.logInfo("Debug1:" + System.currentTimeMillis() + "   suc;" + (int) b);
			if (b == 10) { // Create a new character
				// Code 10: the game's pending Player supplies class name, name and colour tint,
				// one line each, and then a new reply code is read. With no pending player the
				// attempt ends with an IOException.
				Player tempPlayer = game.getPlayer();
				if (tempPlayer == null) {
					throw new IOException("Character create cancelled");
				}

				out2.write((AppUtils.getSimpleName(tempPlayer.getClass()) + "\n").getBytes("ISO-8859-1"));
				out2.write((tempPlayer.getName() + "\n").getBytes("ISO-8859-1"));
				out2.write((tempPlayer.getColorTint() + "\n").getBytes("ISO-8859-1"));
				out2.flush();
				b = in.readShort();
			}
			// Refusals set their message and zero the retry budget, then fall through to the b !=
			// 1 check, which shows the message.
			if (b == 97) {
				game.setAutoMove(false);
				game.dismissDialog();
				loginError = "Your account has been auto suspended by the server";
				loginRetries = 0;
			}

			if (b == 99) {
				game.setAutoMove(false);
				game.dismissDialog();
				loginError = "You have not activated this account yet - click the activation link in the email you specified when you created the account";
				loginRetries = 0;
			}
			if (b == 39) {
				game.setAutoMove(false);
				game.dismissDialog();
				loginError = "The game has automatically banned your account for 10 minutes, you will be able to re-join after that time has passed";
				loginRetries = 0;
			}

			if (b == 47) {
				// Code 47 carries one character record: a name line, health as an eight-byte
				// double, a colour line and a suffix line. All four are read so the stream stays
				// aligned; the Player built is held only in a local variable, and the next reply
				// code follows.
				String playerName = in.readLine();
				double healthBar = in.readDouble();
				String healthColour = in.readLine();
				String characterSuffix = in.readLine();
				Player a = AppUtils.createPlayer(characterSuffix, playerName);
				a.setHealth(healthBar);
				a.setHealthColour(healthColour);
				a.setCharacterSuffix(characterSuffix);
				b = in.readShort();
			}
			if (b == 44) { // character select
				ArrayList<Player> players = new ArrayList<Player>();
				// Code 44: a four-byte count, then five fields per character: name, health double,
				// colour, suffix and class.
				int count = in.readInt();
				for (int i1 = 0; i1 < count; i1++) {
					String playerName = in.readLine();
					double healthBar = in.readDouble();
					String healthColour = in.readLine();
					String characterSuffix = in.readLine();
					String characterClass = in.readLine();
					Player a = AppUtils.createPlayer(characterSuffix, playerName);
					a.setHealth(healthBar);
					a.setHealthColour(healthColour);
					a.setCharacterSuffix(characterSuffix);
					a.setDetails(characterClass);
					players.add(a);
				}
				// The list is stored in nearbyPlayers before the game is asked to choose.
				nearbyPlayers = players.toArray(new Player[0]);
				try {
					// Prompt user to select the character they wish to play with
					Player p_ = game.selectCharacter(nearbyPlayers);
					if (p_ == null) {
						// No selection means a new character: byte 10, a newline, is sent on its
						// own, and then the game is asked for a Player. A null answer resets the
						// cached character state and ends in the failure dialog through code 99.
						out2.write(10);
						out2.flush();
						Player p = game.requestPlayer(null, true);

						if (p == null) {
							characterName = null;
							game.clearPlayerCache();
							loginRetries = 5;
							game.setAutoMove(false);
							game.dismissDialog();
							b = 99;
						} else {
							// Here 66 means "send the name". The server answers 66 again when the
							// name is taken, and the loop asks the user again. Any other answer
							// leads to sending class, name and tint, then reading the final reply.
							// For example, "Ann" taken and "Anna" accepted gives: name, 66, name,
							// other code, three lines, reply.
							b = 66;
							while (true) {
								if (b == 66) {
									out2.write((p.getName().trim() + "\n").getBytes("ISO-8859-1"));
									out2.flush();
									b = in.readShort();
									if (b == 66) {
										WinterSun.getInstance().showToast("Name already taken or reserved - please choose another");
										p = game.requestPlayer(p, true);
										if (p == null) {
											characterName = null;
											game.clearPlayerCache();
											loginRetries = 5;
											game.setAutoMove(false);
											game.dismissDialog();
											b = 99;
											break;
										}
									}

								} else {

									out2.write((AppUtils.getSimpleName(p.getClass()) + "\n").getBytes("ISO-8859-1"));
									out2.write((p.getName() + "\n").getBytes("ISO-8859-1"));
									out2.write((p.getColorTint() + "\n").getBytes("ISO-8859-1"));
									out2.flush();
									game.showWaitDialog("Loading character");
									b = in.readShort();
									break;
								}
							}
						}
					} else {
						// Choosing an existing character sends its name and remembers it, so later
						// logins use the "login" form.
						out2.write((p_.getName() + "\n").getBytes("ISO-8859-1"));
						characterName = p_.getName();
						out2.flush();
						game.showWaitDialog("Loading character");
						b = in.readShort();
					}
				} catch (PlayerException g_) {
					// A PlayerException names the character to the server in a line starting with
					// "|", then starts a new login and ends this one quietly through 1020.
					out2.write(("|" + g_.getPlayer().getName() + "\n").getBytes("ISO-8859-1"));
					out2.flush();
					game.clearPlayerCache();
					loginRetries = 5;
					game.setAutoMove(false);
					game.dismissDialog();
					startLoginThread();
					b = 1020;
				} catch (CancellationException g_2) {
					// Cancelling the choice shows the login dialog and also exits through 1020.
					game.clearPlayerCache();
					loginRetries = 5;
					game.setAutoMove(false);
					game.dismissDialog();
					game.showLoginDialog(null);
					b = 1020;
				}

			}
			// 1020 ends this attempt without the failure dialog.
			if (b == 1020)
				return;

			// Any code other than 1 drops the player and shows loginError; the dialog's callback
			// clears cached player data and reopens the login dialog.
			if (b != 1) {
				player = null;
				Runnable onClose = new Runnable() {
					@Override
					public void run() {
						ServerConnection.this.game.clearPlayerCache();
						ServerConnection.this.game.dismissDialog();
						ServerConnection.this.game.showLoginDialog(null);
					}
				};
				String message = loginError;
				if (message != null) {
					game.showMessageDialog("Login failed", message, onClose);
				}
				return;
			}
			// From here on, enqueue accepts commands.
			loginSucceeded = true;
			try {
				Thread.sleep(200);
			} catch (Throwable t) {

			}

			loginRetries = 5;
			game.setStatus("Login successful");
			// The server sends the map name with writeUTF (a two-byte length plus modified UTF-8),
			// and the client answers with that map's suffix on one line.
			String mapName = in.readUTF();
			out2.write((AppUtils.findMapSuffix(mapName) + "\n").getBytes());

			out2.flush();

			// Ready to go, pump data as fast as we can read it
			disconnecting = true;
			// Checks every 70 ms until GameView exists and reports ready, then forces a redraw.
			GameView gameView = null;
			while (true) {
				if (gameView == null || gameView.isReady() == false) {
					gameView = GameView.getGameView();
				} else {
					break;
				}
				try {
					Thread.sleep(70);
				} catch (InterruptedException e) {

				}
			}
			gameView.forceRedraw();
			gameView.renderer.setTargetTint(0, 0, 0, 0);
			gameView.renderer.setLightLevel(-2.0F);

			game.setStatus("Login successful, getting player data...");

			// out now wraps the compressing stream, so every later packet is compressed and XORed.
			out = new DataOutputStream(out2);

			// Ping pacing starts over: no pending commands, a 20 ms extra delay and no lag.
			pendingCommands = 0;
			retryDelay = 20;
			reconnecting = false;
			lagCounter = 0;
			GameWorld.reset();

			// Written directly because writeLoop is not running yet: screen width and height in
			// blocks, language, device brand, SDK version and app version.
			writeTabPacket(53, gameView.getScreenWidthBlocks(), gameView.getScreenHeightBlocks(), Locale.getDefault().getLanguage(), Build.BRAND, String.valueOf(AppUtils.getSdkVersion()), AppUtils.getAppVersion(game));

			// Commands 22, 34 and 19 follow directly, each with no arguments.
			writeEmptyPacket(22);
			writeEmptyPacket(34);
			writeEmptyPacket(19);

			// Clear pending commands
			synchronized (commandQueue) {
				commandQueue.clear();
			}

			// The Timer runs writeLoop once on its own thread. That task loops until closed, and
			// the IOException handler cancels the timer.
			timer = new Timer(DebugLog.describe("Client.SendCommandQueue"));
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ServerConnection.this.writeLoop();
				}
			}, 0);
			// Command 318 carries the "translate" preference, true by default.
			enqueue(318, WinterSun.getInstance().getBoolPref("translate", true));
			GameWorld.getInstance().stopAllChannels();
			// From here an IOException triggers automatic reconnects.
			ready = true;
			// Socket.isConnected stays true after a successful connect even once the peer closes,
			// so the loop in fact ends through the IOException from readShort.
			while (socket.isConnected()) {
				short command;
				String[] tokens;
				try {
					// Each packet is a two-byte command followed by its fields.
					command = in.readShort();
					tokens = readTokens(in);
				} catch (SocketTimeoutException ignored) {
					command = -1;
					tokens = null;
				}
				long now = SystemClock.elapsedRealtime();
				// A ping is checked only when a packet or a read timeout arrives, so on a silent
				// link the next ping waits for the next read.
				if (lastPacketTime < now) {
					synchronized (STATE_LOCK) {
						if (!closing) {
							// Send a ping and wait for its reply before sending the next one
							lastSendTime = lastPingTime = SystemClock.elapsedRealtime();
							// Command 9 carries the local elapsedRealtime; the 64 handler
							// subtracts its field 0 from the current time to get the round trip.
							enqueue(9, now);
							GameWorld.getInstance().setPauseStartedAt(lastPingTime);

							if (this.reconnecting)
								lastPacketTime = now + 5500;
							else {
								lastPacketTime = now + retryDelay + 2000;
								if (retryDelay < 5000)
									retryDelay += 500;
							}

							// closing blocks further pings until the 64 reply, and meanwhile lets
							// writeLoop send keep-alives.
							closing = true;
						}
					}
				}

				// Each packet is handled in its own try. A parse error, bad index or null in one
				// packet is dropped, while an IOException is rethrown to end the session.
				try {
					if (command == MAP_LOAD) {

						// Load the map
						game.prepareMapLoad();
						// The five tile layers and layer5 are invalidated so they redraw for the
						// new map.
						game.getMapView().layers[0].tileLayer.invalidate();
						game.getMapView().layers[1].tileLayer.invalidate();
						game.getMapView().layers[2].tileLayer.invalidate();
						game.getMapView().layers[3].tileLayer.invalidate();
						game.getMapView().layers[4].tileLayer.invalidate();
						game.getMapView().layer5.tileLayer.invalidate();
						// Fields 19 to 25 are seven checksums, passed to GameView and to
						// setLocalPlayer.
						String[] cs = new String[7];
						cs[0] = tokens[19];
						cs[1] = tokens[20];
						cs[2] = tokens[21];
						cs[3] = tokens[22];
						cs[4] = tokens[23];
						cs[5] = tokens[24];
						cs[6] = tokens[25];
						GameView.getGameView().setChecksums(cs);

						WinterSun.getInstance().resetPrimarySlot();
						try {
							// Looking up the class named in field 12 with a String constructor
							// throws when no such class or constructor exists. The throw skips the
							// whole player setup, but the dialog is still dismissed.
							Class.forName("org.soltetec.wintersunrpg.characters.players." + tokens[12]).getConstructor(String.class);
							// Fields: 0 id, 1 experience, 2 level, 3 attribute points, 4 health, 5
							// name, 6 max health, 7 gold, 8 and 9 position, 10 and 11 mana, 12
							// class, 13 map, 14 energy, 15 colour, 16 clan, 17 spawned flag, and
							// 18 skillIds for setLocalPlayer.
							player = AppUtils.createPlayer(tokens[12], tokens[5]);
							player.setId(Long.parseLong(tokens[0]));
							player.setExperience(SuffixNumberParser.parse(tokens[1]));
							player.setLevel(Integer.parseInt(tokens[2]));
							player.setAttributePoints(Integer.parseInt(tokens[3]));
							player.setHealth(SuffixNumberParser.parse(tokens[4]));
							player.setMaxHealth(SuffixNumberParser.parse(tokens[6]));
							player.setGold(Integer.parseInt(tokens[7]));
							player.setX(SuffixNumberParser.parse(tokens[8]));
							player.setY(SuffixNumberParser.parse(tokens[9]));
							player.setMana(SuffixNumberParser.parse(tokens[10]));
							player.setMaxMana(SuffixNumberParser.parse(tokens[11]));
							player.setMapName(tokens[13]);
							player.setEnergy(SuffixNumberParser.parse(tokens[14]));
							player.setHealthColour(tokens[15]);
							player.setClanName(tokens[16]);
							player.setSpawned(BooleanStrings.parseFlag(tokens[17]));
							int skillIds = Integer.parseInt(tokens[18]);

							EventBus.getDefault().post(new TextEvent(player.getClan()));
							GameWorld.getInstance().setLocalPlayer(player, skillIds, cs);
							// A finished map load also releases the ping gate.
							closing = false;
							// The login's map is loaded: busy (login or map change in progress) ends, as on 65.
							busy = false;

							game.updateInstanceButton((tokens[13]));
							game.updateSkillIcons(player);

						} catch (Throwable t) {
							Log.e("wintersun", t.getMessage(), t);
						}

						game.dismissDialog();

					} else if (command == 113) { // multiple players

						// Four fields per character: name, health (parsed as a float), colour and
						// suffix; the list replaces nearbyPlayers.
						ArrayList<Player> players = new ArrayList<Player>();
						for (int i4 = 0; i4 < tokens.length;) {
							String playerName = tokens[i4++];
							double healthBar = Float.parseFloat(tokens[i4++]);
							String healthColour = tokens[i4++];
							String characterSuffix = tokens[i4++];

							Player a = AppUtils.createPlayer(characterSuffix, playerName);
							a.setHealth(healthBar);
							a.setHealthColour(healthColour);
							a.setCharacterSuffix(characterSuffix);
							players.add(a);
						}
						nearbyPlayers = players.toArray(new Player[0]);

					} else if (command == 82) {
						// Layers 22 and 23 go straight to the renderer as effects. Other decals
						// are added to the world, as looping decals when field 10 is true.
						boolean loop = BooleanStrings.parseFlag(tokens[10]);
						int layer = Integer.parseInt(tokens[7]);
						Decal decal = new Decal(Float.parseFloat(tokens[0]), Float.parseFloat(tokens[1]), Integer.parseInt(tokens[2]), Long.parseLong(tokens[3]), BooleanStrings.parseFlag(tokens[4]), BooleanStrings.parseFlag(tokens[5]), tokens[6], Integer.parseInt(tokens[7]), tokens[8], BooleanStrings.parseFlag(tokens[9]));

						if (layer == 22) {
							gameView.renderer.triggerEffect(decal);
						} else if (layer == 23) {
							gameView.renderer.triggerEffect(decal);

						} else if (loop) {
							GameWorld.getInstance().addLoopingDecal(decal);

						} else {
							GameWorld.getInstance().addDecal(decal);
						}

					} else if (command == 114) {
						// When field 8 is true the matching sprite is removed from the actor.
						// Otherwise the sprite is added, and unless field 6 is set a floating
						// label (white when mirrored, red otherwise) and a particle ring mark it.
						Actor actor = findCharacter(Long.parseLong(tokens[0]));
						boolean fade = BooleanStrings.parseFlag(tokens[6]);
						boolean trash = BooleanStrings.parseFlag(tokens[8]);
						TileSprite sprite = new TileSprite(BooleanStrings.parseFlag(tokens[7]), tokens[2], tokens[3], Long.parseLong(tokens[4]), Long.parseLong(tokens[5]));
						if (trash) {
							actor.removeSprite((sprite));
						} else if (actor != null) {
							actor.addSprite((sprite));
							if (!fade) {
								try {
									Entity entity = new Entity(sprite.getName(), sprite.isMirrored() ? Color.WHITE : Color.RED);
									entity.setState(3);
									actor.addFloatingText((entity));
									ParticleBursts.spawnRing(sprite, (float) actor.getX() + 1.0F, (float) actor.getY());
								} catch (Throwable t) {
									DebugLog.logError(t);
								}
							}
						}
					} else if (command == 96) {

						// Five header fields (count, limit, size, offset, enabled), then three
						// fields per member (index, weight, length); each member points back to
						// its group.
						Group clan = new Group();
						clan.count = Integer.parseInt(tokens[0]);
						clan.limit = Integer.parseInt(tokens[1]);
						clan.size = Integer.parseInt(tokens[2]);
						clan.offset = Integer.parseInt(tokens[3]);
						clan.enabled = BooleanStrings.parseFlag(tokens[4]);
						Vector<Member> members = new Vector<Member>();
						for (int i = 5; i < tokens.length;) {
							Member member = new Member();
							member.index = Integer.parseInt(tokens[i++]);
							member.weight = Integer.parseInt(tokens[i++]);
							member.length = Integer.parseInt(tokens[i++]);
							member.owner = clan;

							members.add(member);
						}
						clan.members = members.toArray(new Member[members.size()]);
						GameWorld.getInstance().addGroup(clan);
					} else if (command == 103) {
						// Sets the NPC's details and runs the requestNpcDialog callback on this
						// reader thread; the callback stays registered.
						NPC npc = (NPC) findCharacter(Long.parseLong(tokens[0]));
						npc.setDetails((tokens[1]));
						Runnable callback = characterCallbacks.get(npc);
						if (callback != null) {
							try {
								callback.run();
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}
					} else if (command == 97) {

						// Groups are matched by "count,limit" against field 0, for example "3,8".
						// Each match takes its enabled flag from field 1, and layer 3 is redrawn.
						String key = tokens[0];
						boolean logged_on_status = BooleanStrings.parseFlag(tokens[1]);
						String full_name = tokens[2];
						for (Group c : GameWorld.getInstance().getGroups()) {
							if ((c.count + "," + c.limit).equals(key)) {
								c.enabled = logged_on_status;
							}

						}

						game.getMapView().layers[3].tileLayer.invalidate();
						game.getMapView().forceRedraw();
					} else if (command == 100) {
						// Floating text from field 3 in the colour from field 2, which
						// Color.parseColor has to accept (such as "#FF0000"); failures are only
						// logged.
						try {
							findCharacter(Long.parseLong(tokens[0])).addFloatingText(new Entity(tokens[3], Color.parseColor(tokens[2])));
						} catch (Throwable t) {
							DebugLog.logError(t);
						}
					} else if (command == 128) {
						WinterSun.getInstance().showNotice(tokens[0]);
					} else if (command == 98) { // Weather changes
						// Weather applies only when field 0 names the local player's map.
						if (player.getMapName().equals(tokens[0])) {
							gameView.setWeather(Integer.parseInt(tokens[1]));
						}
					} else if (command == 101) {

						// Closes the second dialog. An ItemEvent follows when field 0 is 25, 87,
						// 35 or 37, numbers equal to the codes of takeLoot, the use reply,
						// sendPurchase and tradeItem.
						WinterSun.getInstance().dismissDialog2();
						if (25 == Integer.parseInt(tokens[0])) {
							EventBus.getDefault().post(new ItemEvent());
						} else if (87 == Integer.parseInt(tokens[0])) {
							EventBus.getDefault().post(new ItemEvent());
						} else if (35 == Integer.parseInt(tokens[0])) {
							EventBus.getDefault().post(new ItemEvent());
						} else if (37 == Integer.parseInt(tokens[0])) {
							EventBus.getDefault().post(new ItemEvent());
						}

					} else if (command == 118) {
						game.showResurrectDialog(BooleanStrings.parseFlag(tokens[0]));
					} else if (command == 140) {

						// Pairs of label and delay, each posted as its own CountedLabel.
						int i = 0;
						while (i < tokens.length) {
							String label = tokens[i++];
							int delay = Integer.parseInt(tokens[i++]);
							EventBus.getDefault().post(new CountedLabel(label, delay));

						}
					} else if (command == 144) {
						int primaryDelay = Integer.parseInt(tokens[0]);
						int secondaryDelay = Integer.parseInt(tokens[1]);
						int thirdDelay = Integer.parseInt(tokens[2]);

						game.setPrimaryCountDown(primaryDelay);
						game.setSecondaryCountDown(secondaryDelay);
						game.setTertiaryCountDown(thirdDelay);
					} else if (command == 68) { // Inventory list
						// Rebuilds the inventory from nine fields per item: key, type, name, count
						// (stored as tier), sub type, level (stored as maxStack), rarity,
						// tradeable flag and an optional long for expiry. Each entry takes base
						// data from its definition, at once if known, or through requestItem when
						// the 69 reply arrives. An empty packet clears the inventory.
						synchronized (itemsByName) {
							itemsByName.clear();
							if (tokens != null && tokens.length > 0) {
								int i = 0;
								while (i < tokens.length) {
									String key = tokens[i++];
									int type = Integer.parseInt(tokens[i++]);
									String name = tokens[i++];
									int quantity = Integer.parseInt(tokens[i++]);
									int subType = Integer.parseInt(tokens[i++]);
									int level = Integer.parseInt(tokens[i++]);
									int rarity = Integer.parseInt(tokens[i++]);
									boolean itemPreference = BooleanStrings.parseFlag(tokens[i++]);
									String noteKey = tokens[i++];
									Long originStartingMapHash = null;
									if (noteKey != null && noteKey.length() > 0) {
										originStartingMapHash = Long.parseLong(noteKey);
									}
									final Item item = new Item();
									item.setTier(quantity);
									item.setDisplayName(name);
									item.setKey(key);
									item.setQuantity(type);
									item.setItemId(subType);
									item.setMaxStack(level);
									item.setRarity(rarity);
									item.setTradeable(itemPreference);
									item.setExpiry(originStartingMapHash);
									// The listener fills this entry object, even if a later 68
									// packet has replaced it in the map by then.
									UiListener listener = new UiListener() {
										@Override
										public void handle(Item item2) {
											item.copyBase(item2);
										}
									};
									Item item3 = itemsByKey.get(key);
									if (item3 == null) {
										requestItem(key, listener);
									} else {
										listener.handle(item3);
									}
									itemsByName.put(key, item);
								}
							}
						}
						WinterSun.getInstance().processPendingDialog();
						game.loadItemSlots();
						EventBus.getDefault().post(new ItemEvent());
					} else if (command == 116) {
						// Marks the local player away and shows the away state; 117 undoes both.
						player.setAfk(true);
						WinterSun.getInstance().showAwayState();
					} else if (command == 117) {
						player.setAfk(false);
						WinterSun.getInstance().hideAwayState();
					} else if (command == 70) { // recipes
						// Field 1 is skipped. From field 2 on come six fields per recipe: key,
						// type, name, count, sub type and level. The NPC's recipe flag ends true
						// only if at least one recipe came, and then the requestLoot callback runs
						// on this thread.
						NPC npc = (NPC) findCharacter(Long.parseLong(tokens[0]));
						npc.clearRecipes();
						npc.setHasRecipes(false);
						for (int i = 2; i < tokens.length;) {
							String hashKey = tokens[i++];
							int type = Integer.parseInt(tokens[i++]);
							String itemName = tokens[i++];
							int quantity = Integer.parseInt(tokens[i++]);
							int subType = Integer.parseInt(tokens[i++]);
							int level = Integer.parseInt(tokens[i++]);
							Item a = new Item();
							a.setTier(quantity);
							a.setDisplayName(itemName);
							a.setQuantity(type);
							a.setKey(hashKey);
							a.setItemId(subType);
							a.setMaxStack(level);
							npc.addRecipe(a);
							npc.setHasRecipes(true);

						}
						Runnable callback = npcCallbacks.get(npc);
						if (callback != null) {
							try {
								callback.run();
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}
					} else if (command == 71) { // Inventory

						// Adds field 4 to the count of the item keyed by field 3, first creating
						// an entry from fields 5 to 7 if needed. With 3 held and -1 received, 2
						// remain.
						int type = Integer.parseInt(tokens[2]);
						Item item = itemsByName.get(tokens[3]);
						if (item == null) {
							item = new Item();
							item.setDisplayName(tokens[5]);
							item.setKey(tokens[3]);
							item.setQuantity(type);
							item.setItemId(Integer.parseInt(tokens[6]));
							item.setMaxStack(Integer.parseInt(tokens[7]));
							itemsByName.put(tokens[3], item);
						}
						item.setTier(item.getTier() + Integer.parseInt(tokens[4]));
						EventBus.getDefault().post(new ItemEvent(item));
					} else if (command == 74) { // Item details

						// Fields 0 to 15 describe the record and its main item, and from field 16
						// on there are five fields per extra item (key, name, tier, quantity, id).
						// The record replaces any stub, and because it carries a tag,
						// requestRecord stops fetching it again.
						ItemGroup temp = new ItemGroup();
						temp.setCode(tokens[0]);
						temp.setLabel(tokens[1]);
						temp.setSummary(tokens[2]);
						temp.setTag(tokens[3]);
						Item next = new Item();
						next.setKey(tokens[4]);
						next.setDisplayName(tokens[5]);
						next.setTier(Integer.parseInt(tokens[6]));
						next.setQuantity(Integer.parseInt(tokens[7]));
						next.setItemId(Integer.parseInt(tokens[8]));
						temp.setItem(next);
						temp.setMinLevel(Integer.parseInt(tokens[9]));
						temp.setMaxLevel(Integer.parseInt(tokens[10]));
						temp.setPriority(Integer.parseInt(tokens[11]));
						temp.setWeightLimit(Integer.parseInt(tokens[12]));
						temp.setCaption(tokens[13]);
						temp.setRank(Integer.parseInt(tokens[14]));
						temp.setPosition(Integer.parseInt(tokens[15]));
						ArrayList<Item> affixes = new ArrayList<Item>();
						for (int i = 16; i < tokens.length;) {
							next = new Item();
							next.setKey(tokens[i++]);
							next.setDisplayName(tokens[i++]);
							next.setTier(Integer.parseInt(tokens[i++]));
							next.setQuantity(Integer.parseInt(tokens[i++]));
							next.setItemId(Integer.parseInt(tokens[i++]));

							affixes.add(next);
						}
						temp.setMembers(affixes);

						recordsByCode.put(temp.getCode(), temp);

						// Clearing cachedRecords forces the list to be rebuilt with this record.
						cachedRecords = null;
						// The requestRecord callback runs on this thread and stays registered.
						Runnable callback = questRecordCallbacks.get(temp.getCode());
						if (callback != null) {
							try {
								callback.run();
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}

					} else if (command == 79) {
						// Replaces the accepted-quest list and asks (27) for every quest whose
						// record is not yet known.
						synchronized (acceptedQuests) {
							acceptedQuests.clear();
							if (tokens != null) {
								for (int i = 0; i < tokens.length;) {
									String name = tokens[i++];
									acceptedQuests.add(name);
									if (recordsByCode.get(name) == null) {
										enqueue(QUEST_RECORD, name);
									}
								}
							}
						}
						cachedRecords = null;
					} else if (command == 87) {
						// A successful use: one unit is taken off, the entry is removed at zero or
						// below, and the useItem callback is posted to the UI thread.
						Runnable callback = pendingUseCallbacks.get(tokens[0]);
						Item temp = itemsByName.get(tokens[0]);
						temp.setTier(temp.getTier() - 1);
						if (temp.getTier() <= 0) {
							itemsByName.remove(temp.getKey());
						}
						if (callback != null) {
							try {
								game.postOnUi(callback);
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}
						EventBus.getDefault().post(new ItemEvent(temp));
					} else if (command == 119) { // stats
						// Eleven stats in fields 0 to 10, each parsed with SuffixNumberParser.
						player.attack = SuffixNumberParser.parse(tokens[0]);
						player.armour = SuffixNumberParser.parse(tokens[1]);
						player.strength = SuffixNumberParser.parse(tokens[2]);
						player.agility = SuffixNumberParser.parse(tokens[3]);
						player.magic = SuffixNumberParser.parse(tokens[4]);
						player.ranged = SuffixNumberParser.parse(tokens[5]);
						player.stamina = SuffixNumberParser.parse(tokens[6]);
						player.luck = SuffixNumberParser.parse(tokens[7]);
						player.wisdom = SuffixNumberParser.parse(tokens[8]);
						player.charisma = SuffixNumberParser.parse(tokens[9]);
						player.speed = SuffixNumberParser.parse(tokens[10]);

						// The callback starts on its own thread the first time stats arrive. It
						// is then cleared so later stats packets don't run it again.
						if (statsCallback != null) {
							new Thread(statsCallback).start();
							statsCallback = null;
						}

					} else if (command == 122) {
						// This and the next four handlers share one shape: field 0 is a player id,
						// field 1 sets one property (away, pvp, in-game, clan or spawning), and
						// then an event is posted with that player.
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.setAfk(BooleanStrings.parseFlag(tokens[1]));
						}
						EventBus.getDefault().post(new PlayerJoinEvent(entity));
					} else if (command == 141) {
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.pvp = (BooleanStrings.parseFlag(tokens[1]));
						}
						EventBus.getDefault().post(new PlayerMoveEvent(entity));
					} else if (command == 142) {
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.setInGame(BooleanStrings.parseFlag(tokens[1]));
						}
						EventBus.getDefault().post(new PlayerQuitEvent(entity));
					} else if (command == 143) {
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.setClanName((tokens[1]));
						}
						EventBus.getDefault().post(new PlayerLeaveEvent(entity));
					} else if (command == 139) {
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.setSpawning(BooleanStrings.parseFlag(tokens[1]));
						}
						EventBus.getDefault().post(new PlayerSpawnEvent(entity));
					} else if (command == TRADE_REQUEST) { // trade request
						// Another player asks to trade, and becomes the current partner.
						currentCharacter = findCharacter(Long.parseLong(tokens[0]));
						game.showTradeRequest(currentCharacter);
					} else if (command == 324) {
						// The partner's answer: true opens the trade window, false clears the
						// partner and shows a toast.
						currentCharacter = findCharacter(Long.parseLong(tokens[0]));
						game.dismissDialog2();
						if (BooleanStrings.parseFlag(tokens[1])) {

							game.openTradeWindow(currentCharacter);

						} else {
							game.showToast("Other player cancelled trade");
							currentCharacter = null;
						}
					} else if (command == 325) {
						// The offer is added once the item's definition is known; an unknown one is
						// asked for first.
						final int count = Integer.parseInt(tokens[2]);
						// The listener copies the definition into a fresh Item carrying the
						// offered count, so the shared definition itself is not changed.
						requestItem(tokens[1], new UiListener() {
							@Override
							public void handle(Item src) {
								Item item = new Item();
								item.copyFrom(src);
								item.setTier(count);
								game.addTradeOffer(item);
							}
						});

					} else if (command == 326) {
						// Field 1 is the partner's accepted flag.
						game.setTradeAccepted(BooleanStrings.parseFlag(tokens[1]));
					} else if (command == 88) {
						// A failed use: the useItem error callback is posted to the UI thread, and
						// field 1 is shown as a toast.
						itemsByName.get(tokens[0]);
						Runnable callback = pendingErrorCallbacks.get(tokens[0]);
						if (callback != null) {
							try {
								game.postOnUi(callback);
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}
						WinterSun.getInstance().showToast(tokens[1]);
					} else if (command == 327) {
						game.completeTrade();
					} else if (command == 120) {
						// Creates the player from fields 1 to 3 when unknown, and sets health,
						// away, subtype and spawned from fields 4 to 7. A new player is added to
						// the world only after those fields are filled.
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						boolean created;
						if (entity == null) {
							entity = GameWorld.getInstance().createPlayer(tokens[2], tokens[1]);
							entity.setId(Long.parseLong(tokens[0]));
							entity.setDetails(tokens[3]);
							entity.setLastUpdate(0);
							created = true;
						} else {
							created = false;
						}
						entity.setHealth(SuffixNumberParser.parse(tokens[4]));
						entity.setAfk(BooleanStrings.parseFlag(tokens[5]));
						entity.setSubtype(Integer.parseInt(tokens[6]));
						entity.setSpawned(BooleanStrings.parseFlag(tokens[7]));
						if (created) {
							GameWorld.getInstance().addPlayer(entity);
						}
						entity.setLastUpdate(0);
						EventBus.getDefault().post(new PlayerDeathEvent(entity));
					} else if (command == 138) {
						// Posts fields 0 and 1 as a key/value event.
						EventBus.getDefault().post(new KeyValueEvent(tokens[0], tokens[1]));
					} else if (command == 121) {
						// A chat event is posted for the player before it is removed from the
						// world.
						Player entity = GameWorld.getInstance().findPlayer(Long.parseLong(tokens[0]));
						if (entity != null) {
							EventBus.getDefault().post(new PlayerChatEvent(entity));
							GameWorld.getInstance().removePlayer(entity);
						}
					} else if (command == 75) { // shop items

						// Rebuilds the NPC's shop from three fields per entry (code, rank,
						// position) and asks 27 for each full record. Each stub is stored under
						// its code, replacing any full record until the 74 reply arrives.
						NPC obj = (NPC) findCharacter(Long.parseLong(tokens[0]));
						if (obj != null) {
							obj.clearShop();
							for (int i = 1; i < tokens.length;) {
								ItemGroup temp = new ItemGroup();
								temp.setCode(tokens[i++]);

								temp.setRank(Integer.parseInt(tokens[i++]));
								temp.setPosition(Integer.parseInt(tokens[i++]));

								obj.addShopItem(temp);
								enqueue(27, temp.getCode());

								recordsByCode.put(temp.getCode(), temp);
								cachedRecords = null;
							}
						}

					} else if (command == 81) {

						// Rebuilds the NPC's inventory from seven fields per item: key, name,
						// price (levelRequired, which sendPurchase charges), quantity, id,
						// maxStack and tradeable. The callback for this id then runs once and is
						// removed, even when the NPC was unknown.
						NPC obj = (NPC) findCharacter(Long.parseLong(tokens[0]));
						if (obj != null) {
							obj.clearInventory();
							for (int i = 1; i < tokens.length;) {
								Item temp = new Item();
								temp.setKey(tokens[i++]);
								temp.setDisplayName(tokens[i++]);
								temp.setLevelRequired(Integer.parseInt(tokens[i++]));
								temp.setQuantity(Integer.parseInt(tokens[i++]));
								temp.setItemId(Integer.parseInt(tokens[i++]));
								temp.setMaxStack(Integer.parseInt(tokens[i++]));
								temp.setTradeable(BooleanStrings.parseFlag(tokens[i++]));
								obj.addInventoryItem(temp);
							}

						}
						Runnable callback = entityCallbacks.get(Long.parseLong(tokens[0]));
						if (callback != null) {
							callback.run();
							entityCallbacks.remove(Long.parseLong(tokens[0]));
						}
					} else if (command == 134) {
						// The server ends the session through the game's logout.
						WinterSun.getInstance().logout();
					} else if (command == 124) { // layer map change

						// Header fields are action, priority, a long and a name, followed by four
						// fields per tile (x, y, layer, item id). The change is added only while
						// System.currentTimeMillis() is below that long: a value 5000 ms ahead
						// applies, and one already past is dropped.
						int action = Integer.parseInt(tokens[0]);
						int priority = Integer.parseInt(tokens[1]);
						long guid = Long.parseLong(tokens[2]);

						LayerData data = new LayerData(action, priority, guid, tokens[3]);
						for (int i = 4; i < tokens.length;) {
							int x = Integer.parseInt(tokens[i++]);
							int y = Integer.parseInt(tokens[i++]);
							int layer = Integer.parseInt(tokens[i++]);
							int itemId = Integer.parseInt(tokens[i++]);
							data.addTile(itemId, x, y, layer);
						}
						if (System.currentTimeMillis() < guid) {
							GameWorld.getInstance().addLayerChange(data);
						}

					} else if (command == 125) {

						WinterSun.getInstance().setTargetingState(BooleanStrings.parseFlag(tokens[0]), BooleanStrings.parseFlag(tokens[1]));

					} else if (command == 90) {
						// Pairs of item key and slot. A key found in the inventory is placed at
						// once; any other is placed when requestItem has its definition, so a slot
						// can fill after the icon refresh below.
						itemsById.clear();
						if (tokens != null) {
							for (int i = 0; i < tokens.length;) {

								String name = tokens[i++];
								int key = Integer.parseInt(tokens[i++]);
								if (getItem(name) == null) {
									requestItem(name, new UiListener() {
										@Override
										public void handle(Item item) {
											try {
												ServerConnection.this.itemsById.put(key, item);
											} catch (Throwable t) {
												t.printStackTrace();
											}
										}
									});
								} else {
									itemsById.put(key, getItem(name));
								}

							}
							WinterSun.getInstance().refreshEquipmentIcon();
						}
					} else if (command == 99) {

						// Field 0 is shown as a toast.
						WinterSun.getInstance().showToast(tokens[0]);

					} else if (command == 76) {

						// Attaches field 1 as the note of a known record; unknown codes are
						// ignored.
						ItemGroup temp = getRecord(tokens[0]);
						if (temp != null) {
							temp.setNote(tokens[1]);
						}
					} else if (command == 78) { // Update players

						// Seven fields per player: id, class name, name, health, colour, subtype
						// and spawned. Unknown players are built by reflection from the class name
						// but are not added to the world; the list backs getPlayers.
						synchronized (playerList) {
							playerList.clear();
							if (tokens != null && tokens.length > 0) {
								for (int i = 0; i < tokens.length;) {
									Player player = (Player) findCharacter(Long.parseLong(tokens[i]));
									if (player == null) {
										player = (Player) Class.forName("org.soltetec.wintersunrpg.characters.players." + tokens[i + 1]).getConstructor(String.class).newInstance(tokens[i + 2]);
										player.setHealth(SuffixNumberParser.parse(tokens[i + 3]));
										player.setHealthColour(tokens[i + 4]);
										player.setSubtype(Integer.parseInt(tokens[i + 5]));
										player.setSpawned(BooleanStrings.parseFlag(tokens[i + 6]));
									}
									i += 7;

									playerList.add(player);
								}
							}
						}

						// Tasks run in order on this thread, and one failure does not stop the
						// rest; the list is then cleared.
						synchronized (pendingCallbacks) {
							int s = pendingCallbacks.size();
							for (int i = 0; i < s; i++) {
								Runnable r = pendingCallbacks.get(i);
								try {
									r.run();
								} catch (final Throwable t) {
									DebugLog.logError(t);
								}

							}
							pendingCallbacks.clear();

						}

					} else if (command == 131) { // Blocked tiles

						// Triples of x, y and a blocked flag replace the whole array; an empty
						// packet leaves an empty array.
						List<BlockedTile> blocks = new ArrayList<BlockedTile>();
						if (tokens != null) {
							for (int i = 0; i < tokens.length;) {
								int tx = Integer.parseInt(tokens[i++]);
								int ty = Integer.parseInt(tokens[i++]);
								boolean blocked = BooleanStrings.parseFlag(tokens[i++]);
								blocks.add(new BlockedTile(tx, ty, blocked));
							}
						}

						blockedTiles = (BlockedTile[]) blocks.toArray(new BlockedTile[blocks.size()]);

					} else if (command == 85) {

						// Eight fields per entry: two longs, title, label, weight, height, active
						// and locked. The requestFriendList tasks then run on this thread and are
						// cleared.
						synchronized (timeWindows) {
							timeWindows.clear();
							if (tokens != null) {
								for (int i = 0; i < tokens.length;) {
									final TimeWindow timeWindow = new TimeWindow(Long.parseLong(tokens[i++]), Long.parseLong(tokens[i++]));
									timeWindow.setTitle(tokens[i++]);
									timeWindow.setLabel(tokens[i++]);
									timeWindow.setWeight(SuffixNumberParser.parse(tokens[i++]));
									timeWindow.setHeight(SuffixNumberParser.parse(tokens[i++]));
									timeWindow.setActive(BooleanStrings.parseFlag(tokens[i++]));
									timeWindow.setLocked(BooleanStrings.parseFlag(tokens[i++]));

									timeWindows.add(timeWindow);

								}

							}
						}
						synchronized (deferredTasks) {
							int s = deferredTasks.size();
							for (int i = 0; i < s; i++) {
								Runnable r = deferredTasks.get(i);
								try {
									r.run();
								} catch (final Throwable t) {
									DebugLog.logError(t);
								}

							}

							deferredTasks.clear();

						}

					} else if (command == 127) {
						// Five fields per player: id, name, colour, clan and suffix. Unknown ids
						// get a new player that is listed here only.
						characterList.clear();
						int i = 0;
						while (tokens != null && i < tokens.length) {
							String id = tokens[i++];
							String name = tokens[i++];
							String healthColour = tokens[i++];
							String clanName = tokens[i++];
							String characterSuffix = tokens[i++];

							Player player = (Player) findCharacter(Long.parseLong(id));
							if (player == null) {
								player = GameWorld.getInstance().createPlayer(characterSuffix, name);
								player.setHealthColour(healthColour);
								player.setClanName(clanName);
								player.setName(name);
							}
							characterList.add(player);
						}
					} else if (command == 130) {

						((Player) findCharacter(Long.parseLong(tokens[0]))).markActive();

					} else if (command == 129) {

						((Player) findCharacter(Long.parseLong(tokens[0]))).markActive();

					} else if (command == 0) {
						// Completed a task we earlier sent to the server
						synchronized (STATE_LOCK) {
							// Command 0 answers one earlier request, balancing the count that
							// writeLoop raises with each keep-alive.
							pendingCommands--;
						}
					} else if (command == 83) { // Friend connect

						// Field 1 holds the friend's name, filtered before display; 84 uses the
						// same layout.
						WinterSun.getInstance().showToast("Your friend '" + SwearFilter.filterProfanity(tokens[1], false) + "' has connected");
					} else if (command == 84) { // Friend quit

						WinterSun.getInstance().showToast("Your friend '" + SwearFilter.filterProfanity(tokens[1], false) + "' has quit");
					} else if (command == 333) { // friend request: name (answered with 333 [name, bool])
						game.showFriendInvite(tokens[0]);
					} else if (command == 69) { // Item definition

						// Definition keyed by field 14. An existing object is updated in place, so
						// anything already holding it sees the new values. Fields 0 to 3 and 5 to
						// 21 fill it; field 4 is not read, and an empty field 21 leaves expiry
						// unset.
						Item itm = itemsByKey.get(tokens[14]);
						if (itm == null) {
							itm = new Item();
							itm.setKey(tokens[14]);
						}
						final Item item = itm;
						item.setDisplayName(tokens[0]);
						item.setQuantity(Integer.parseInt(tokens[1]));
						item.setDescription(tokens[2]);
						item.setItemId(Integer.parseInt(tokens[3]));
						item.setWeight(SuffixNumberParser.parse(tokens[5]));
						item.setLevelRequired(Integer.parseInt(tokens[6]));
						item.setAttackBonus(SuffixNumberParser.parse(tokens[7]).intValue());
						item.setDefenseBonus(SuffixNumberParser.parse(tokens[8]).intValue());
						item.setStrengthBonus(SuffixNumberParser.parse(tokens[9]).intValue());
						item.setAgilityBonus(SuffixNumberParser.parse(tokens[10]).intValue());
						item.setMagicBonus(SuffixNumberParser.parse(tokens[11]).intValue());
						item.setRangedBonus(SuffixNumberParser.parse(tokens[12]).intValue());
						item.setSpeedBonus(SuffixNumberParser.parse(tokens[13]).intValue());
						item.setMaxStack(Integer.parseInt(tokens[15]));
						item.setRequiredLevel(Integer.parseInt(tokens[16]));
						item.setSlot(Integer.parseInt(tokens[17]));
						item.setDurability(Integer.parseInt(tokens[18]));
						item.setRarity(Integer.parseInt(tokens[19]));
						item.setTradeable(BooleanStrings.parseFlag(tokens[20]));
						if (tokens[21] != null && tokens[21].length() > 0) {
							item.setExpiry(Long.parseLong(tokens[21]));
						}
						itemsByKey.put(tokens[14], item);

						// Waiting listeners for this key are removed before they run, so each is
						// called once, and a failing listener does not stop the others.
						synchronized (listenersByKey) {
							Set<UiListener> listeners = listenersByKey.get(item.getKey());
							if (listeners != null) {
								listenersByKey.remove(item.getKey());
								try {
									for (UiListener listener : listeners) {
										try {
											listener.handle(item);
										} catch (Throwable t) {
											DebugLog.logError(t);
										}
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}

					} else if (command == 67) {

						// With 21 or more texts stored, the cache is emptied before this one is
						// added, leaving only it.
						String text = tokens[0];
						int x = Integer.parseInt(tokens[1]);
						int y = Integer.parseInt(tokens[2]);
						if (signTexts.size() > 20) {
							signTexts.clear();
						}
						signTexts.put("sign" + x + "," + y, text);
					} else if (command == NPC_LIST) {
						// The NPC list cache is cleared past 10 entries. The packet is an id, a
						// count, then that many names.
						if (npcLists.size() > 10) {
							npcLists.clear();
						}
						int len = Integer.parseInt(tokens[1]);
						List<String> list = new ArrayList<String>();
						Long tile = Long.parseLong(tokens[0]);
						for (int i = 0; i < len; i++) {
							list.add(tokens[i + 2]);
						}

						npcLists.put(tile, list);
						// A teleport list request (requestTeleport) is answered here, once.
						Runnable callback = entityCallbacks.remove(tile);
						if (callback != null) {
							callback.run();
						}

					} else if (command == 66) {
						// Stores the difference between the local elapsedRealtime and field 0.
						GameWorld.getInstance().setServerTimeOffset(SystemClock.elapsedRealtime() - Long.parseLong(tokens[0]));
					} else if (command == 86) {
						// Field 0 is shown in yellow in the current chat tab.
						EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, tokens[0], "@%^-_ tabCurrent", Color.YELLOW, false));
					} else if (command == 102) {
						// Field 0, prefixed "Admin message:", is shown in red in the current chat
						// tab.
						EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, "Admin message:" + tokens[0], "@%^-_ tabCurrent", Color.RED, false));
					} else if (command == 64) {
						// server ping response
						long rtt = SystemClock.elapsedRealtime() - Long.parseLong(tokens[0]);
						// For example, a ping sent at 10000 and answered at 10180 gives a round
						// trip of 180 ms.
						GameWorld.getInstance().setLatency(rtt);
						WinterSun.getInstance().updateStatusBar();

						synchronized (STATE_LOCK) {
							// Releases the ping gate so the next ping can be scheduled.
							closing = false;
						}
						// Replies faster than 300 ms work the lag counter back down.
						if (rtt < 300) {
							if (lagCounter > 0) {
								lagCounter--;
							}
						}

						// Command 337 reports the measured round trip together with field 1 of the
						// reply.
						enqueue(337, rtt, tokens[1]);

					} else if (command == 2) {
						// Adds an NPC: id in field 7, names in fields 0 and 1, four numbers from
						// fields 2 to 5, and field 6 read with a 0.1 default.
						GameWorld.getInstance().addNpc(Long.parseLong(tokens[7]), tokens[0], tokens[1], SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), SuffixNumberParser.parseWithDefault(tokens[6], 0.1));

					} else if (command == 1) {
						// Adds a ground item: id in field 0, names in fields 1 and 7, and numbers
						// from fields 2 to 6.
						GameWorld.getInstance().addGroundItem(Long.parseLong(tokens[0]), tokens[7], tokens[1], SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), SuffixNumberParser.parse(tokens[6]));

					} else if (command == 77) { // movement

						// A position more than 3 units from the actor's current spot is applied at
						// once, and a closer one becomes a target to move toward. The local player
						// standing still always snaps and recentres the view. An actor at (10,10)
						// told (11,11) walks there; told (20,10) it jumps.
						Actor entity = findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							synchronized (entity) {
								double x = SuffixNumberParser.parse(tokens[2]);
								double y = SuffixNumberParser.parse(tokens[3]);
								float plotDistance = AppUtils.distance(entity.getX(), entity.getY(), x, y);

								if (plotDistance > 3 || entity.getId() == player.getId() && !player.isMoving()) {
									entity.setX(x);
									entity.setY(y);
									entity.setTargetX(-1.0);
									entity.setTargetY(-1.0);
								} else {
									entity.setTargetX((x));
									entity.setTargetY((y));

								}
								if (entity.getId() == player.getId() && !player.isMoving()) {
									getPlayer().setX(x);
									getPlayer().setY(y);
									getPlayer().setTargetX(-1.0);
									getPlayer().setTargetY(-1.0);
									GameView.getGameView().centerOn(x, y);
								}
							}
						}

					} else if (command == 94) {
						// Sets the local player's clan and announces it; 95 clears it.
						player.setClanName(tokens[0]);
						EventBus.getDefault().post(new TextEvent(tokens[0]));
					} else if (command == 95) {
						player.setClanName(null);
						EventBus.getDefault().post(new TextEvent(null));
					} else if (command == 104) { // combat result
						// A zero-damage hit whose field 10 equals the local player's faction is
						// not shown. selfHit needs field 16 set, the same faction, and at least
						// 1.0 in field 2.
						boolean hit = BooleanStrings.parseFlag(tokens[9]);
						double damage = SuffixNumberParser.parse(tokens[4]);
						boolean showHit;
						if (damage == 0.0) {
							if (tokens[10].equals(getPlayer().getFaction())) {
								showHit = false;
							} else {
								showHit = hit;
							}
						} else {
							showHit = hit;
						}
						boolean critical = BooleanStrings.parseFlag(tokens[18]);
						boolean blocked = BooleanStrings.parseFlag(tokens[21]);
						String effect = tokens[19];
						boolean checkSelf = BooleanStrings.parseFlag(tokens[16]);
						boolean selfHit = checkSelf && getPlayer().getFaction().equals(tokens[10]) && SuffixNumberParser.parse(tokens[2]) >= 1.0;
						GameWorld.getInstance().applyCombat(Long.parseLong(tokens[0]), BooleanStrings.parseFlag(tokens[1]), SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), Long.parseLong(tokens[6]), SuffixNumberParser.parse(tokens[7]), SuffixNumberParser.parse(tokens[8]), showHit, tokens[10], BooleanStrings.parseFlag(tokens[11]), BooleanStrings.parseFlag(tokens[12]), BooleanStrings.parseFlag(tokens[13]), BooleanStrings.parseFlag(tokens[14]), tokens[15], selfHit, SuffixNumberParser.parse(tokens[17]), critical, effect, SuffixNumberParser.parse(tokens[20]), blocked);
					} else if (command == 89) {
						// Only a packet naming the local player resets the primary slot.
						if (player.getId() == Long.parseLong(tokens[0])) {
							WinterSun.getInstance().resetPrimarySlot();
						}
					} else if (command == 126) { // recipes
						// Field 0 counts recipes. Each takes 33 fields, 6 for the result and skill
						// plus 27 for nine ingredient triples, so recipe i starts at 33 * i + 1:
						// recipe 0 at 1, recipe 1 at 34.
						int count = Integer.parseInt(tokens[0]);
						for (int i = 0; i < count; i++) {
							int base = i * 6 + 1 + i * 27;
							String key = tokens[base];
							String name = tokens[base + 1];
							int type = Integer.parseInt(tokens[base + 2]);
							int skillLevel = Integer.parseInt(tokens[base + 3]);
							String skillName = tokens[base + 4];
							int experience = Integer.parseInt(tokens[base + 5]);
							Item[] ingredients = new Item[9];
							for (int j = 0; j < 9; j++) {
								int offset = j * 3;
								String ingredientKey = tokens[base + 6 + offset];
								Item ingredient;
								// The literal "null" marks an empty ingredient slot.
								if (!ingredientKey.equals("null")) {
									ingredient = new Item();
									ingredient.setKey(ingredientKey);
									ingredient.setQuantity(Integer.parseInt(tokens[base + 7 + offset]));
									ingredient.setDisplayName(tokens[base + 8 + offset]);
								} else {
									ingredient = null;
								}
								ingredients[j] = ingredient;
							}
							DebugLog.logInfo("Makes:" + key + "  " + ingredients[0] + "  " + ingredients[1]);
							// A held inventory entry stands for the result when there is one;
							// otherwise a new Item is built from the packet.
							Item result = getItem(key);
							if (result == null) {
								result = new Item();
								result.setDisplayName(name);
								result.setKey(key);
								result.setQuantity(type);
							}
							TreeNode recipe = new TreeNode(ingredients, result, skillLevel, experience, skillName);
							craftRecipes.put(key, recipe);
						}
						// Every 126 packet dispatches all stored recipes to the last
						// requestEntries callback.
						ItemListCallback callback = this.commandCallback;
						if (callback != null) {
							callback.dispatch(craftRecipes.values());
						}
					} else if (command == 123) { // item description
						// An unknown key builds a temporary Item from fields 1 to 4, which is not
						// stored; an empty unknown key gives null to the callback.
						Item item = getItemByKey(tokens[0]);
						if (item == null && tokens[0].length() > 0) {
							item = new Item();
							item.setKey(tokens[0]);
							item.setQuantity(Integer.parseInt(tokens[1]));
							item.setDescription(tokens[2]);
							item.setDisplayName(tokens[3]);
							item.setTier(Integer.parseInt(tokens[4]));
						}
						ItemDescriptionCallback callback = this.callback;
						if (callback != null) {
							callback.showItem(item);
						}
					} else if (command == 57) {
						// Field 9 is a delay in milliseconds. 0 applies the attack now; otherwise
						// the attacker's throw plays and a one-shot Timer applies the attack after
						// the delay, then cancels its own thread.
						long delay = Long.parseLong(tokens[9]);
						if (delay == 0L) {
							GameWorld.getInstance().handleAttack(Long.parseLong(tokens[0]), BooleanStrings.parseFlag(tokens[1]), SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), Long.parseLong(tokens[4]), BooleanStrings.parseFlag(tokens[5]), SuffixNumberParser.parse(tokens[6]), SuffixNumberParser.parse(tokens[7]), SuffixNumberParser.parse(tokens[8]), true, false);
						} else {
							Actor actor = findCharacter(Long.parseLong(tokens[0]));
							if (actor != null) {
								DebugLog.logInfo("THROW:" + actor.getName());
								GameWorld.getInstance().playSoundAt(actor, SoundManager.SOUND_THROW);
								actor.beginThrow();
								// Apply the attack once the thrown object has landed
								Timer timer = new Timer(DebugLog.describe("BattleEventTriggerFromClient"));
								// readTokens returns a fresh array for each packet, so the task
								// can keep using this one after later packets arrive.
								String[] eventTokens = tokens;
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										try {
											GameWorld.getInstance().handleAttack(Long.parseLong(eventTokens[0]), BooleanStrings.parseFlag(eventTokens[1]), SuffixNumberParser.parse(eventTokens[2]), SuffixNumberParser.parse(eventTokens[3]), Long.parseLong(eventTokens[4]), BooleanStrings.parseFlag(eventTokens[5]), SuffixNumberParser.parse(eventTokens[6]), SuffixNumberParser.parse(eventTokens[7]), SuffixNumberParser.parse(eventTokens[8]), false, true);
										} catch (Throwable t) {
											DebugLog.logError(t);
										} finally {
											timer.cancel();
										}
									}
								}, delay);

							}
						}
					} else if (command == 56) { // GLOBAL QUIT

						// A player leaving the game is announced, removed from the world and
						// forgotten.
						Log.d("WinterSun", "Player quit: " + tokens[0]);
						Player player_ = GameWorld.getInstance().findPlayer(Long.parseLong(tokens[0]));
						if (player_ != null) {
							EventBus.getDefault().post(new PlayerChatEvent(player_));
							GameWorld.getInstance().removePlayer(player_);
							GameWorld.getInstance().forgetPlayer(player_);
						}
					} else if (command == 135) { // Remove NPC

						// The game is told before the NPC leaves the world.
						DebugLog.logInfo("NPC Quit:" + tokens[0]);
						NPC player_ = GameWorld.getInstance().getNpcById(Long.parseLong(tokens[0]));
						if (player_ != null) {
							WinterSun.getInstance().onNpcRemoved(player_);
							GameWorld.getInstance().removeNpc(player_);
						}
					} else if (command == 132) { // global chat history

						// Five fields per line: sender id, sender, prefix, text and a time that is
						// parsed but not used. A final marker line ends the global history.
						if (tokens != null) {
							for (int i = 0; i < tokens.length;) {
								Long senderId = Long.parseLong(tokens[i++]);
								String sender = tokens[i++];
								String prefix = tokens[i++];
								String text = tokens[i++];
								Long.parseLong(tokens[i++]);
								EventBus.getDefault().post(new CharacterUpdateEvent(prefix, senderId, sender, text, "@%^-_ tabGlobal", 0, false));
							}
							EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, "End of chat history", "@%^-_ tabGlobal", -1, false));
						}
					} else if (command == 133) { // clan chat history

						// Same layout as the global history, sent to the clan tab.
						if (tokens != null) {
							for (int i = 0; i < tokens.length;) {
								Long senderId = Long.parseLong(tokens[i++]);
								String sender = tokens[i++];
								String prefix = tokens[i++];
								String text = tokens[i++];
								Long.parseLong(tokens[i++]);
								EventBus.getDefault().post(new CharacterUpdateEvent(prefix, senderId, sender, text, "@%^-_ tabClan", 0, false));
							}
							EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, "End of chat history", "@%^-_ tabClan", -1, false));
						}
					} else if (command == 54) {
						// Commands 54, 107, 72, 136 and 93 pass their fields straight to
						// GameWorld.
						GameWorld.getInstance().startCasting(Long.parseLong(tokens[0]), BooleanStrings.parseFlag(tokens[1]), tokens[2]);
					} else if (command == 107) {
						GameWorld.getInstance().updateCast(Long.parseLong(tokens[0]), BooleanStrings.parseFlag(tokens[1]), tokens[2], tokens[3]);
					} else if (command == 72) {
						GameWorld.getInstance().setBuff(Long.parseLong(tokens[0]), tokens[1], tokens[2]);
					} else if (command == 136) {
						GameWorld.getInstance().setProperty(tokens[0], tokens[1]);
					} else if (command == 93) {
						GameWorld.getInstance().addBuff(Long.parseLong(tokens[0]), tokens[1], tokens[2]);
					} else if (command == 65) { // map change
						// For the local player (field 0), fields 6 to 12 form the tile array,
						// field 5 is the map type, field 2 the map name, and fields 3 and 4 two
						// integers for loadMap.
						DebugLog.logInfo("Starting Map changed:" + tokens[2]);
						Player player_ = GameWorld.getInstance().getLocalPlayer();
						if (player_.getId() == Long.parseLong(tokens[0])) {
							String mapname = tokens[6];
							String healthColour = tokens[7];
							String tile = tokens[8];
							String button = tokens[9];
							String[] tiles = new String[] { mapname, healthColour, tile, button, tokens[10], tokens[11], tokens[12] };
							synchronized (player_) {
								player_.targetX = -1.0;
								player_.targetY = -1.0;
							}
							int type = Integer.parseInt(tokens[5]);
							GameWorld.getInstance().stopAllChannels();
							SoundManager.getInstance().playEnvironment(null);
							GameView.getGameView().persistChannels();
							try {
								Thread.sleep(300);
							} catch (Throwable t) {

							}
							String key = tokens[2];
							synchronized (this) {
								// Held on this instance, as requestMapArea is, so no area request
								// can run during the reset.
								pendingIds.clear();
							}
							GameWorld.getInstance().loadMap(tiles, tokens[2], Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]), type);
							game.finishMapChange();

							game.updateInstanceButton(tokens[2]);
							// The change is over: busy and connected return to false.
							busy = false;
							connected = false;
						} else {
							// Another player changed map
							if (!player_.getMapName().equals(tokens[2])) {
								// Another player is dropped only when they moved to a map other
								// than the local one.
								Player other = GameWorld.getInstance().findPlayer(Long.parseLong(tokens[0]));
								if (other != null) {
									GameWorld.getInstance().removePlayer(other);
								}
							}
						}

					} else if (command == 105) {

						// An NPC now on another map is removed from this one.
						Player player_ = GameWorld.getInstance().getLocalPlayer();
						Actor actor = findCharacter(Long.parseLong(tokens[0]));
						if (!player_.getMapName().equals(tokens[2]) && actor != null) {
							GameWorld.getInstance().removeNpc((NPC) actor);
						}
					} else if (command == 106) {

						// Field 1 true spawns the NPC from the id, name, type and position fields
						// and plays the spawn sound; false removes it.
						GameWorld.getInstance().getLocalPlayer();
						boolean here_ = BooleanStrings.parseFlag(tokens[1]);
						if (here_) {

							GameWorld.getInstance().addNpc(Long.parseLong(tokens[0]), tokens[2], tokens[6], SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), 0.0, 0.0, 0.0);

							Actor actor = findCharacter(Long.parseLong(tokens[0]));
							GameWorld.getInstance().playSoundAt(actor, SoundManager.SOUND_SPAWN);
						} else {
							Actor actor = findCharacter(Long.parseLong(tokens[0]));
							if (actor != null) {
								GameWorld.getInstance().removeNpc((NPC) actor);
							}
						}
					} else if (command == 108) { // High score information

						// Ten summary values, then seven fields per score entry.
						List<ScoreEntry> entries = new ArrayList<ScoreEntry>();
						for (int i = 10; i < tokens.length;) {
							entries.add(new ScoreEntry(tokens[i++], tokens[i++], tokens[i++], Integer.parseInt(tokens[i++]), Integer.parseInt(tokens[i++]), tokens[i++], Integer.parseInt(tokens[i++])));
						}
						WinterSun.getInstance().showHiscores(SuffixNumberParser.parse(tokens[0]), SuffixNumberParser.parse(tokens[1]), SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), SuffixNumberParser.parse(tokens[6]), SuffixNumberParser.parse(tokens[7]), SuffixNumberParser.parse(tokens[8]), SuffixNumberParser.parse(tokens[9]), entries);

					} else if (command == 109) { // Add player

						// Creates and registers an unknown player, updates its stats from fields
						// 3, 4, 6 and 7, and passes it to the game with the long in field 1.
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity == null) {
							entity = GameWorld.getInstance().createPlayer(tokens[5], tokens[2]);
							entity.setId(Long.parseLong(tokens[0]));
							GameWorld.addPlayer(entity);
						}
						entity.setExperience(SuffixNumberParser.parse(tokens[3]));
						entity.setMaxHealth(SuffixNumberParser.parse(tokens[4]));
						entity.setHealth(SuffixNumberParser.parse(tokens[6]));
						entity.setMana(SuffixNumberParser.parse(tokens[7]));
						game.addCharacter(entity, Long.parseLong(tokens[1]));
					} else if (command == 110) {
						game.removeCharacter(Long.parseLong(tokens[0]), Long.parseLong(tokens[1]));
					} else if (command == 111) {
						game.setStartTime(Long.parseLong(tokens[0]), tokens[2]);
					} else if (command == 112) {
						game.clearCharacterCache(Long.parseLong(tokens[0]));
					} else if (command == 145) { // hotbar update
						// Fields 2 to 7 go to layers 0 to 5 at the position given by fields 0 and
						// 1. They are skipped while busy, but the redraw happens either way.
						int packetLength = Integer.parseInt(tokens[0]);
						int slot = Integer.parseInt(tokens[1]);
						for (int i = 2; i < 8; i++) {
							short action = Short.parseShort(tokens[i]);
							if (!busy) {
								GameView.getGameView().getLayer(i - 2).setTile(packetLength, slot, action);
							}
						}
						GameView.getGameView().forceRedraw();
					} else if (command == 146) {

						// Writes field 2 to a cache file only if both the name and the name plus
						// suffix are single plain file names, so a name like "../x" is refused.
						String name = tokens[0];
						String suffix = tokens[1];
						String content = tokens[2];
						if (isPlainFileName(name) && suffix != null && isPlainFileName(name + suffix)) {
							AppUtils.writeString(GameView.getGameView().getCacheFile(name, suffix), content);
						} else {
							DebugLog.logInfo("Ignoring cache file with invalid name:" + name);
						}
					} else if (command == 147) { // map atlas image

						// Field 1 is Base64 without padding. A non-empty image with a plain name
						// is written as name + ".png" in the folder of the matching cache file;
						// empty data is skipped.
						String fileName = tokens[0];
						byte[] data = Base64.decode(tokens[1], Base64.NO_PADDING);
						System.out.println(data.length + "   :" + tokens[1]);
						if (data.length > 0 && !isPlainFileName(fileName)) {
							DebugLog.logInfo("Ignoring atlas file with invalid name:" + fileName);
						} else if (data.length > 0) {
							final File targetFile = GameView.getGameView().getCacheFile(fileName, "");
							File parentDir = targetFile.getParentFile();
							final File atlasFile = new File(parentDir, fileName + ".png");
							AppUtils.writeBytes(atlasFile, data);
						}
					} else {
						// Unknown codes, and the -1 from a read timeout, are only logged.
						DebugLog.logInfo("Unknown command:" + (int) command);
					}
				} catch (Throwable t) {
					// IOExceptions leave the loop for the outer handler; anything else ends only
					// this packet.
					if (t instanceof IOException) {
						throw (IOException) t;
					}
				}
			}
		} catch (IOException e) {
			Log.e("WinterSun", e.getMessage(), e);
			// The writer of this session stops and the socket is released before any reconnect.
			closed = true;
			// The timer may still be null if the failure came before the packet loop; the catch
			// absorbs that.
			try {
				this.socket.close();
				timer.cancel();
			} catch (Throwable t) {
			}
			player = null;
			// Retries only after the packet loop had run. The post-decrement lets the counts 5
			// down to 1 each allow a retry, and 0 stops. Each retry starts after 1345 ms on a new
			// thread, while this one returns.
			if (ready && loginRetries-- > 0) {
				try {
					Thread.sleep(1345);
				} catch (Throwable t) {
				}
				startLoginThread();
			} else {
				game.dismissDialog();
				game.showLoginDialog("Internet connection issues! Check your network / signal");
			}
		} catch (Throwable e) {
			// Anything else that escaped, such as a runtime error in the handshake, closes the
			// socket and returns to the login dialog without a retry.
			Log.e("WinterSun", e.getMessage(), e);
			try {
				this.socket.close();
			} catch (Throwable t) {

			}
			player = null;
			game.showToast("Internet connection issues! Check your network / signal");
			game.showLoginDialog("Internet connection issues! Check your network / signal");
			game.dismissDialog();
		}
	}

	/**
	 * Returns true if the given name is a single file name that cannot leave the folder it is resolved in.
	 */
	private static boolean isPlainFileName(String name) {
		// Null, empty, "." and ".." are refused outright.
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		// A separator or a zero char is refused, and File.getName has to give back the same
		// string: "map.png" passes, while "a/b" and "..\x" fail.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && name.equals(new File(name).getName());
	}

    /**
     * Command 311 with the value.
     */
    public void disbandTeam(long time) {

        try {
            enqueue(311, time);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Connects like login but sends a "create" request, then shows one dialog per reply code from
     * 1 to 6. Unset settings fall back to the words "Username", "Password" and "email".
     */
    public void createAccount() {


        game.loadMap("Connecting to server...");
        game.setAutoMove(true);

        closed = false;
        String username = preferences.getString("username", "Username");
        String password = preferences.getString("password", "Password");
        String email = preferences.getString("email", "email");

        try {

            socket = new Socket();

            try {
                socket.setKeepAlive(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                // 15 minutes
                socket.setSoTimeout(60 * 15 * 1000);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }


            // Socket options are set both before and after connecting; the connect itself waits up
            // to 30 seconds.
            socket.connect(new InetSocketAddress(getServerHost(), getPort()), 30000);

            try {
                socket.setKeepAlive(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                // 15 minutes
                socket.setSoTimeout(60 * 15 * 1000);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            game.setStatus("Connected! Checking versions...");

            InputStream inputStream = new CachingInflaterInputStream(new XorInputStream(new BufferedInputStream(socket.getInputStream(), 10000), xorKey));
            OutputStream outputStream = new CompressingOutputStream(new XorOutputStream(new BufferedOutputStream(socket.getOutputStream(), 10000), xorKey), 60000);


            DataInputStream dis = new DataInputStream(inputStream);

            // out is replaced here, so the next login's first step sends LOGOUT on this stream and
            // closes it.
            this.out = new DataOutputStream(outputStream);


            String version = dis.readLine();
            DebugLog.logInfo("protocol version:" + version);


            // A null version line throws here and is caught below like any other error.
            if (!version.equals("2.0.2")) {
                Log.d("WinterSun", "protocol version:" + version);

                game.setStatusPair("Game client is out of date, or server is pending upgrade\n\n" +
                                "please make sure you are on the latest version (you may need to reboot before the app store will see the update)", "New version / Game update",
                        false);
                game.setAutoMove(true);
                return;
            }

            // Server code version
            int serverCodeVersion = dis.readInt();

            if (serverCodeVersion == 0) {
                game.setStatus("Connected! Server is starting up...");
            }

            game.setAutoMove(false);

            byte[] toBytes = AppUtils.hexToBytes(dis.readLine());
            String encryptionKey = cryptKey;
            String password2Enc = password;
            // The salt line and cryptKey encrypt the password as in login.
            String outboundPassword = AppUtils.encryptAes(encryptionKey, toBytes, password2Enc);


            // Request lines: "create", the username, the encrypted password and the email.
            outputStream.write(("create\n" + username + "\n" + outboundPassword + "\n" + email + "\n").getBytes("ISO-8859-1"));
            outputStream.flush();

            short retVal = dis.readShort();
            Log.d("WinterSun", "Create returned " + retVal);
            // 1 means the account was created; 2 to 6 each reopen account creation after their
            // message.
            if (retVal == 1) {
                game.dismissDialog();
                game.showMessageDialog("Account creation", "Your account has been successfully created!\n\n" +
                        "You will now be able to login using the username / password you have chosen after you have clicked the email activation link that" +
                        " has just been sent to you (it may take a few minutes to arrive in your inbox)", new Runnable() {
                    @Override
                    public void run() {
                        game.showLoginDialog();
                    }
                });

            } else if (retVal == 2) {
                game.dismissDialog();
                game.showMessageDialog("Account creation", "That email address has already been registered to an account.\n\nPlease check your email for the account information", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 3) {
                game.dismissDialog();
                game.showMessageDialog("Account creation", "That username has already been registered to an account, please choose another", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 4) {

                game.dismissDialog();
                game.showMessageDialog("Account creation", "You entered an invalid email address, please try again", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 5) {

                game.dismissDialog();
                game.showMessageDialog("Account creation", "You entered an invalid username, please try again", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 6) {

                game.dismissDialog();
                game.showMessageDialog("Account creation", "A problem occoured whilst creating your account - please try again or later.", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });
            }

            // Only a known reply closes the socket
            if (retVal >= 1 && retVal <= 6) {
                try {
                    socket.close();
                } catch (Throwable ex) {
                    // Ignore
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Runs after every reply and after errors, but not after the version-mismatch return.
        game.dismissDialog();


    }

    /**
     * Forgets the character so the next login lists characters again, and queues LOGOUT (20). It
     * then gives writeLoop 500 ms, several of its 100 ms passes, to send it before commands stop
     * being accepted.
     */
    public void resetSession() {
        try {
            this.characterName = null;
            this.currentTarget = null;
            enqueueCommand(LOGOUT);
            try {
                Thread.sleep(500);
            } catch (Throwable ex) {

            }
            loginSucceeded = false;
        } catch (Throwable ex) {

        }
    }

    /**
     * Quit: the server is told (20, as on logout), then the writer stops and the socket closes.
     * No reconnect follows.
     */
    public void disconnect() {
        // closed is set first, so writeLoop exits and new commands are refused.
        closed = true;
        // A zero budget makes the reader's IOException handler show the dialog instead of
        // reconnecting.
        loginRetries = 0;
        try {
            // Written directly because writeLoop is stopping; errors are ignored.
            writeEmptyPacket(LOGOUT);
        } catch (Throwable ex) {
        }
        try {
            socket.close();
            timer.cancel();
        } catch (Throwable ex) {
        }
    }

    public void equipItem(Item item, int slot) {
        try {
            // Command 45 carries the item key and the slot.
            enqueue(45, item.getKey(), slot);
            // The server is told first, then the local copy changes. The item is recorded under
            // the slot it goes into.
            itemsById.put(slot, item);

            // Actually remove it from player inventory
            Item carried = getItem(item.getKey());
            // One unit leaves the inventory, and at zero the entry is removed.
            carried.setTier(carried.getTier() - 1);
            if (carried.getTier() == 0) {
                itemsByName.remove(carried.getKey());
            }

            EventBus.getDefault().post(new ItemEvent(carried));
            WinterSun.getInstance().refreshEquipmentIcon();
        } catch (Throwable e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Move to a location
     */
    public final void moveTo(double wx, double wy) {
        try {
            // Moving is allowed with at least 1.0 health or as a ghost. Command 4 sends the two
            // doubles with four decimals, so 12.5 goes out as "12.5000".
            if (player.getHealth() >= 1.0 || player.isGhost()) {
                enqueue(4, wx, wy);
            } else {
                game.showToast("You cannot move when you are dead, you will be resurrected in a few minutes");
            }
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }

    /**
     * A cache for quest records
     */
    public ItemGroup[] getQuests() {
        // Once built, the array is returned as is. Later changes to acceptedQuests or recordsByCode
        // are not reflected while cachedRecords is set.
        if (cachedRecords != null) {
            return cachedRecords;
        }

        ItemGroup[] array;
        int x = 0;

        synchronized (acceptedQuests) {
            // A code with no known record leaves a null slot, so the array always has one slot per
            // accepted quest.
            array = new ItemGroup[acceptedQuests.size()];
            for (String s : acceptedQuests) {
                ItemGroup g = recordsByCode.get(s);
                if (g == null) {
                    DebugLog.logInfo("Nothing known about quest:" + s);
                }
                array[x++] = g;
            }
        }

        cachedRecords = array;

        return array;
    }

    /**
     * Builds a private message from a split "/msg" line: element 1 is the recipient, and elements
     * 2 onward are joined with single spaces. ["/msg","Bob","hi","there"] sends 305 with "Bob" and
     * "hi there".
     */
    public void sendMessage(String[] split) {
        String message = "";
        for (int i = 2; i < split.length; i++) {
            message += " " + split[i];
        }
        message = message.trim();

        try {
            enqueue(305, split[1], message);
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }

    /**
     * Registers the callback under the actor, then sends 24 with its id and name; the 70 handler
     * runs the callback for that actor.
     */
    public final void requestLoot(Actor c, Runnable callback)  {

        npcCallbacks.put(c, callback);

        try {
            enqueue(24, c.getId(), c.getName());
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }

    /**
     * Command 5 with the message.
     */
    public final void sendLocalChat(String message)  {
        try {
            enqueue(5, message);
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }

}
