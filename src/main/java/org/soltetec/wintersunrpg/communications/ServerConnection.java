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

public final class ServerConnection implements Runnable {

	/**
	 * Sorts items by descending quantity, then by display name, so the largest stacks come first
	 * and equal stacks fall in alphabetical order.
	 */
	public class EntryComparator implements Comparator<Item> {

		@Override
		public int compare(Item arg0, Item arg1) {
			int diff = arg1.getQuantity() - arg0.getQuantity();
			if (diff != 0) {
				return diff;
			}
			return arg0.getDisplayName().compareTo(arg1.getDisplayName());
		}

	}

	/**
	 * One outgoing command: its numeric code and the arguments written after it. The args array is
	 * kept as passed, not copied.
	 */
	public class Packet {

		Object[] args;
		int code;

		public Packet(int code, Object... args) {
			this.args = args;
			this.code = code;
		}
	}

	private static final int COMMAND_0 = 0;
	private static final int COMMAND_1 = 1;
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
	private static final int COMMAND_16 = 16;
	private static final int COMMAND_17 = 17;
	private static final int COMMAND_18 = 18;
	private static final int COMMAND_19 = 19;
	private static final int COMMAND_20 = 20;
	private static final int COMMAND_21 = 21;
	private static final int COMMAND_22 = 22;
	private static final int COMMAND_23 = 23;
	private static final int COMMAND_24 = 24;
	private static final int COMMAND_25 = 25;
	private static final int COMMAND_26 = 26;
	private static final int COMMAND_27 = 27;
	private static final int COMMAND_28 = 28;
	private static final int COMMAND_29 = 29;
	private static final int COMMAND_30 = 30;
	private static final int COMMAND_31 = 31;
	private static final int COMMAND_32 = 32;
	private static final int COMMAND_33 = 33;
	private static final int COMMAND_34 = 34;
	private static final int COMMAND_35 = 35;
	private static final int COMMAND_36 = 36;
	private static final int COMMAND_37 = 37;
	private static final int COMMAND_38 = 38;
	private static final int COMMAND_39 = 39;
	private static final int COMMAND_40 = 40;
	private static final int COMMAND_41 = 41;
	private static final int COMMAND_42 = 42;
	private static final int COMMAND_43 = 43;
	private static final int COMMAND_44 = 44;
	private static final int COMMAND_45 = 45;
	private static final int COMMAND_46 = 46;
	private static final int COMMAND_47 = 47;
	private static final int COMMAND_48 = 48;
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
	private static final int COMMAND_115 = 115;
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
	private static final int COMMAND_302 = 302;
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
	public static final int CODE_0 = 0;
	public static final int CODE_2 = 2;
	public static final int CODE_1000 = 1000;
	public static final int CODE_2000 = 2000;
	public static final int CODE_3000 = 3000;
	public static final int CODE_4000 = 4000;
	public static final String CLIENT_VERSION = "[WinterSun Client, Build 319, Protocol 2.0.2]";
	private static final String EMPTY = "";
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
	 * This lock is static and shared by every instance; the writer thread holds it while raising
	 * pendingCommands.
	 */
	private static final Object STATE_LOCK = new Object();
	public static int[] ports = new int[] {
		15135
	};
	public static String[] DEFAULT_SERVERS = new String[] {
		"server.example"
	};
	/**
	 * These maps are static, so callbacks registered through any connection instance sit in one
	 * map for the whole process.
	 */
	private static final ConcurrentHashMap<Actor, Runnable> npcCallbacks = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Actor, Runnable> characterCallbacks = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Runnable> itemCallbacks = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Long, Runnable> entityCallbacks = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Runnable> pendingCallbacks2 = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Runnable> pendingErrorCallbacks = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Set<UiListener>> listenersByKey = new ConcurrentHashMap<>();
	private final static Pattern ENTITY_PATTERN = Pattern.compile("(\\&\\#[\\d]+\\;)");

	private DataOutputStream out;
	private Socket socket;
	boolean statusFlag;
	int statusCode;
	private Timer timer;
	private int index;
	private Actor currentCharacter;
	private Runnable loginTask;
	private ItemListCallback commandCallback;
	private ItemDescriptionCallback callback;
	private String cryptKey;
	private boolean connected;
	private int pendingCommands;
	private long retryDelay;
	private int lagCounter;
	private boolean paused;
	private EntryComparator itemComparator;
	private volatile boolean closing;
	private boolean allowGuestLogin;
	private String keyMaterial;
	private long lastSendTime2;
	private int loginRetries;
	private boolean reconnecting;
	private String characterName;
	private NumberFormat numberFormat;
	private volatile boolean loginSucceeded;
	private boolean disconnecting;
	long lastPacketTime;
	private boolean ready;
	private final List<LayerData> activeLayers = new ArrayList<LayerData>();
	private ConcurrentHashMap<String, String> signTexts = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, Item> itemsByName;
	private ConcurrentHashMap<String, Item> itemsByKey;
	private ConcurrentHashMap<String, TreeNode> craftRecipes;
	private ConcurrentHashMap<String, ItemGroup> npcDataByKey;
	private ConcurrentHashMap<Integer, Item> itemsById;
	private ConcurrentHashMap<Long, List<String>> friendLists;
	private HashSet<Integer> pendingIds;
	boolean connectedOnce;
	private Player player;
	private Player[] nearbyPlayers;
	private BlockedTile[] blockedTiles;
	private ArrayList<Runnable> pendingCallbacks;
	private ArrayList<Runnable> deferredTasks;
	private ArrayList<Player> playerList;
	private ArrayList<TimeWindow> timeWindows;
	private ArrayList<Actor> characterList;
	private ArrayList<String> ignoredNames;
	private boolean inGame;
	String currentTarget;
	private ItemGroup[] cachedRecords;
	final Vector<String> messageBuffer;
	final StringBuilder buffer;
	private boolean closed;
	private String disconnectReason;
	private final LinkedList<Packet> commandQueue;
	private long lastSendTime;
	private Object lock;
	private long lastMoveTime;
	private String lastLocation;
	private Deflater compressor;
	private Inflater decompressor;
	private byte[] inflateBuffer;
	private SharedPreferences preferences;
	private WinterSun game;

	public ServerConnection(final WinterSun aWinterSun, final SharedPreferences aSharedPreferences) {
		this.cryptKey = "CRYPT_KEY_PLACEHOLDER";
		this.connected = false;
		this.pendingCommands = 0;
		this.retryDelay = 0;
		this.lagCounter = 0;
		this.paused = false;
		this.itemComparator = new EntryComparator();
		this.closing = false;
		this.allowGuestLogin = true;
		this.keyMaterial = "KEY_MATERIAL_PLACEHOLDER";
		this.lastSendTime2 = 0;
		this.loginRetries = 8;
		this.reconnecting = false;
		this.characterName = null;
		// The English locale keeps '.' as the decimal separator whatever the device locale, so
		// numbers reach the server in one fixed format.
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
		this.ignoredNames = new ArrayList<String>();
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
		this.npcDataByKey = new ConcurrentHashMap<String, ItemGroup>();
		this.itemsById = new ConcurrentHashMap<Integer, Item>();
		this.friendLists = new ConcurrentHashMap<Long, List<String>>();
		this.pendingIds = new HashSet<Integer>();
		this.connectedOnce = false;
		this.preferences = aSharedPreferences;
		this.game = aWinterSun;
		// With grouping off and English digits, doubles and floats go out with exactly four
		// decimals. Raising the minimum to 4 also lifts the maximum to 4. For example, 1234.5
		// becomes "1234.5000" and 0.123456 becomes "0.1235".
		this.numberFormat.setMinimumFractionDigits(4);
		this.numberFormat.setGroupingUsed(false);
		this.primeCompressor();
    }

	public final static int randomPort() {
        // (int)(random * 100) lies in 0..99, and taking it modulo the array length keeps the index
        // in range. With the single port listed, the result is always index 0.
        return ServerConnection.ports[((int) (Math.random() * 100.0)) % ServerConnection.ports.length];
    }

	public final static String randomServer() {
        // Same index rule as randomPort; with one server listed, the first entry is always
        // returned.
        return ServerConnection.DEFAULT_SERVERS[((int) (Math.random() * 100.0)) % ServerConnection.DEFAULT_SERVERS.length];
    }

	// Writes queued packets to the server; when nothing was sent, a keep-alive packet goes out about once a second.
	private final void writeLoop() {
        // Holds the code of the last dequeued packet so a failure message can name it. It stays -1
        // until the first packet.
        int i = -1;
        while (!this.closed) {
            try {
                boolean sent;
                synchronized (this.lock) {
                    try {
                        // Waits at most 100 ms, and a notify on lock wakes it early. A missed
                        // notify costs only one timeout, because the queue is polled on every
                        // pass.
                        this.lock.wait(100L);
                    }
                    catch (InterruptedException ex2) {}
                    sent = false;
                }
                while (this.commandQueue.size() > 0) {
                    Packet packet;
                    synchronized (this.commandQueue) {
                        // The size is checked again under the queue lock because the test in the
                        // loop condition is made without it.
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
                        // Locking the stream keeps this packet's bytes from interleaving with a
                        // keep-alive or any other writer on the same stream.
                        synchronized (this.out) {
                            // Wire layout: a two-byte big-endian code, then the arguments
                            // separated by a 9 (tab) byte, then one 0 byte. For example, code 49
                            // with "hi" goes out as 00 31 'h' 'i' 00.
                            this.out.writeShort(i);
                            if (args != null) {
                                boolean first = true;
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
                                    // An empty argument is sent as a single space, so every
                                    // argument stays a non-empty field between separators.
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
                                    // escape and the number format produce only ASCII, so
                                    // ISO-8859-1 writes exactly one byte per character.
                                    this.out.write(s.getBytes("ISO-8859-1"));
                                    first = false;
                                }
                            }
                            this.out.write(0);
                            // Flushing only once the queue is empty lets a burst of packets leave
                            // in one write.
                            if (this.commandQueue.size() == 0) {
                                this.out.flush();
                            }
                            sent = true;
                        }
                    }
                }
                // A keep-alive (code 0, no arguments) goes out only when all three hold: no packet
                // was sent this pass, closing or reconnecting is set, and more than 1000 ms have
                // passed since the last keep-alive.
                if (!sent && (this.closing || this.reconnecting) && SystemClock.elapsedRealtime() > this.lastSendTime + 1000L) {
                    // The fifth keep-alive counted here sets reconnecting and restarts the count.
                    ++this.lagCounter;
                    if (this.lagCounter > 4) {
                        this.reconnecting = true;
                        this.lagCounter = 0;
                    }
                    synchronized (ServerConnection.STATE_LOCK) {
                        // Counts keep-alives sent, under the static lock shared by all instances.
                        ++this.pendingCommands;
                    }
                    this.lastSendTime = SystemClock.elapsedRealtime();
                    synchronized (this.out) {
                        this.out.writeShort(0);
                        this.out.write(0);
                        this.out.flush();
                    }
                }
            }
            catch (Throwable t) {
                // Any failure, including a stream error, ends this loop for good. The reason
                // records the message and the last packet code.
                this.closed = true;
                this.disconnectReason = t.getMessage() + " for command:" + i;
                t.printStackTrace();
            }
        }
    }

	// Replaces control characters, non-ASCII characters and '&' with "&#code;" entities.
	private String escape(final String aInput) {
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
            // A character outside the Basic Multilingual Plane arrives as two UTF-16 surrogates
            // and goes out as two entities. unescape restores them one unit at a time, so the pair
            // rejoins.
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
        // This cheap pre-check skips the regex when no entity can be present.
        if (text.contains("&") && text.contains("#")) {
            // The matcher scans the original text, so an entity produced by decoding is not
            // decoded a second time. For example, "&#38;#65;" becomes "&#65;", not "A".
            final Matcher matcher = ServerConnection.ENTITY_PATTERN.matcher(text);
            while (matcher.find()) {
                try {
                    final String group = matcher.group(0);
                    final int code = Integer.parseInt(group.substring(2, group.length() - 1));
                    // replace swaps every copy of this entity at once. Later matches of the same
                    // entity then find nothing left to change.
                    text = text.replace(group, new String(Character.toChars(code)));
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return text;
    }

	public static final String md5Hex(final String aMessage) {
        try {
            // getBytes uses the default charset, so the hash of non-ASCII input depends on that
            // charset.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(aMessage.getBytes());
            // BigInteger drops leading zero digits, so the hex is left-padded back to 32
            // characters. A digest starting with byte 0x0f would otherwise print only 31 digits.
            String hash = new BigInteger(1, digest).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        }
        catch (NoSuchAlgorithmException e) {
            // Callers get null, not an exception, when MD5 is unavailable.
            return null;
        }
    }

	public Actor findCharacter(final long id) {
        // Negative ids are looked up as NPCs; zero and positive ids are looked up as players.
        if (id < 0L) {
            GameWorld.getInstance();
            return GameWorld.getNpcById(id);
        }
        GameWorld.getInstance();
        return GameWorld.findPlayer(id);
    }

	public void sendMessage(final String aMessage) {
        try {
            // Queued as command 49; a queuing failure is only logged.
            this.enqueue(49, aMessage);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

	public Item getItemById(final int indexId) {
        return this.itemsById.get(indexId);
    }

	public final void sendText(final String text) {
        try {
            this.enqueue(26, text);
        }
        catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }
    }

	public final void addPendingTask(final Runnable run) {
        // The task is stored before command 40 is queued, so it is already in the list before that
        // packet can be sent.
        this.deferredTasks.add(run);
        try {
            this.enqueueCommand(40);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void addItem(final Item source) {
        // The tier starts at 1 when getItem finds nothing for the key. It rises by one each time
        // the key is found again.
        Item item = this.getItem(source.getKey());
        if (item == null) {
            item = Item.copyOf(source);
            item.setTier(1);
            this.itemsByName.put(source.getKey(), item);
        }
        else {
            item.setTier(item.getTier() + 1);
        }
        // An event is posted on every call, both for a new item and for a raised tier.
        EventBus.getDefault().post(new ItemEvent(item));
    }

	public TimeWindow[] getEntries() {
        // Returns a snapshot, so later changes to timeWindows do not show in the returned array.
        return this.timeWindows.toArray(new TimeWindow[this.timeWindows.size()]);
    }

}
