package org.soltetec.wintersunrpg.communications;

import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import app.group2.Group;
import app.group2.Member;
import effects.Decal;
import app.group.ItemGroup;
import app.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.callback.ItemDescriptionCallback;
import org.soltetec.wintersunrpg.communications.callback.ItemListCallback;
import org.soltetec.wintersunrpg.eventbus.CharacterUpdateEvent;
import org.soltetec.wintersunrpg.eventbus.CountedLabel;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.eventbus.KeyValueEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerChatEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerDeathEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerJoinEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerLeaveEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerMoveEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerQuitEvent;
import org.soltetec.wintersunrpg.eventbus.PlayerSpawnEvent;
import org.soltetec.wintersunrpg.eventbus.TextEvent;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.hiscores.ScoreEntry;
import org.soltetec.wintersunrpg.layers.BlockedTile;
import org.soltetec.wintersunrpg.layers.LayerData;
import org.soltetec.wintersunrpg.particle.ParticleBursts;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.utils.PlayerException;
import org.soltetec.wintersunrpg.utils.SuffixNumberParser;
import org.soltetec.wintersunrpg.utils.SwearFilter;
import org.soltetec.wintersunrpg.utils.TreeNode;
import org.soltetec.wintersunrpg.utils.UiListener;
import org.soltetec.wintersunrpg.views.GameView;
import app.schedule.TimeWindow;
import app.sprite.TileSprite;

/**
 * login() runs a whole session on the calling thread: it connects, performs the login handshake,
 * then reads server packets in a blocking loop until an IOException ends it.
 */
public final class ServerConnection implements Runnable {

	private static final int COMMAND_19 = 19;

	private static final int EVENT_CODE_85 = 85;

	private static final int COMMAND_20 = 20;

	private static final int EVENT_CODE_138 = 138;

	private static final int COMMAND_21 = 21;

	private static final int EVENT_CODE_139 = 139;

	private static final int EVENT_CODE_323 = 323;

	private static final int COMMAND_27 = 27;

	private static final int EVENT_CODE_328 = 328;

	private static final int COMMAND_29 = 29;

	private static final int COMMAND_30 = 30;

	private static final int EVENT_CODE_330 = 330;

	private static final int EVENT_CODE_331 = 331;

	public static final int DEFAULT_LIMIT = 1000;

	private static final int COMMAND_32 = 32;

	private static final int COMMAND_33 = 33;

	private static final int COMMAND_34 = 34;

	private static final int COMMAND_36 = 36;

	private static final int EVENT_CODE_102 = 102;

	private static final int EVENT_CODE_37 = 37;

	private static final int EVENT_CODE_103 = 103;

	private static final int COMMAND_38 = 38;

	private static final int COMMAND_39 = 39;

	private static final int COMMAND_40 = 40;

	private static final int COMMAND_41 = 41;

	private static final int EVENT_CODE_54 = 54;

	private static final int EVENT_CODE_107 = 107;

	private static final int COMMAND_42 = 42;

	private static final int COMMAND_43 = 43;

	private static final int EVENT_CODE_56 = 56;

	private static final int EVENT_CODE_109 = 109;

	private static final int COMMAND_44 = 44;

	private static final int EVENT_CODE_57 = 57;

	private static final int EVENT_CODE_110 = 110;

	private static final int COMMAND_45 = 45;

	private static final int EVENT_CODE_58 = 58;

	private static final int EVENT_CODE_111 = 111;

	private static final int EVENT_CODE_47 = 47;

	private static final int EVENT_CODE_113 = 113;

	private static final int COMMAND_48 = 48;

	private static final int COMMAND_49 = 49;

	private static final int COMMAND_62 = 62;

	private static final int COMMAND_115 = 115;

	private static final int EVENT_CODE_116 = 116;

	private static final int EVENT_CODE_51 = 51;

	private static final int EVENT_CODE_117 = 117;

	private static final int EVENT_CODE_52 = 52;

	private static final int EVENT_CODE_66 = 66;

	private static final int EVENT_CODE_118 = 118;

	private static final int EVENT_CODE_300 = 300;

	private static final int EVENT_CODE_67 = 67;

	private static final int EVENT_CODE_0 = 0;

	private static final int COMMAND_302 = 302;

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

	private static final int EVENT_CODE_80 = 80;

	/**
	 * Guards the ping flag and pendingCommands.
	 */
	private static final Object STATE_LOCK = new Object();

	public static String[] DEFAULT_SERVERS = { "server.example" };

	private static final ConcurrentHashMap<Actor, Runnable> npcCallbacks = new ConcurrentHashMap<Actor, Runnable>();

	private static final ConcurrentHashMap<Actor, Runnable> characterCallbacks = new ConcurrentHashMap<Actor, Runnable>();

	private static final ConcurrentHashMap<String, Runnable> itemCallbacks = new ConcurrentHashMap<String, Runnable>();

	private static final ConcurrentHashMap<Long, Runnable> entityCallbacks = new ConcurrentHashMap<Long, Runnable>();

	private static final ConcurrentHashMap<String, Runnable> pendingCallbacks2 = new ConcurrentHashMap<String, Runnable>();

	private static final ConcurrentHashMap<String, Runnable> pendingErrorCallbacks = new ConcurrentHashMap<String, Runnable>();

	private static final ConcurrentHashMap<String, Set<UiListener>> listenersByKey = new ConcurrentHashMap<String, Set<UiListener>>();

	private DataOutputStream out;

	boolean statusFlag;

	int statusCount;

	private Timer timer;

	private Actor currentCharacter;

	private Runnable loginTask;

	private ItemDescriptionCallback itemDescriptionCallback;

	private ItemListCallback recipeCallback;

	private String cryptKey = "REPLACE_WITH_KEY";

	private boolean busy = false;

	// How many requests we have sent to the server that are still waiting for a reply
	private int pendingCommands = 0;

	/**
	 * Extra gap added to 2000 ms between pings; it grows to at most 5020.
	 */
	private long retryDelay = 0;

	private int lagCounter = 0;

	private boolean paused = false;

	private EntryComparator commandQueue2 = new EntryComparator();

	/**
	 * Set while a ping awaits its reply.
	 */
	private volatile boolean closing = false;

	private boolean allowGuestLogin = true;

	private long lastSendTime2 = 0;

	private int loginRetries = 8;

	private boolean reconnecting = false;

	private Socket socket;

	private String characterName = null;

	private NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

	private volatile boolean loginSucceeded = false;

	private boolean disconnecting = false;

	/**
	 * Earliest SystemClock.elapsedRealtime() at which the next ping may be queued.
	 */
	long lastPacketTime = 0;

	private boolean ready = false;

	private final List<LayerData> activeLayers = new ArrayList<LayerData>();

	private ConcurrentHashMap<String, String> signTexts = new ConcurrentHashMap<String, String>();

	private ConcurrentHashMap<String, Item> itemsByName = new ConcurrentHashMap<String, Item>();

	private ConcurrentHashMap<String, Item> itemsByKey = new ConcurrentHashMap<String, Item>();

	private ConcurrentHashMap<String, TreeNode> craftRecipes = new ConcurrentHashMap<String, TreeNode>();

	private ConcurrentHashMap<String, ItemGroup> npcDataByKey = new ConcurrentHashMap<String, ItemGroup>();

	private ConcurrentHashMap<Integer, Item> itemsById = new ConcurrentHashMap<Integer, Item>();

	private ConcurrentHashMap<Long, List<String>> friendLists = new ConcurrentHashMap<Long, List<String>>();

	private HashSet<Integer> pendingIds = new HashSet<Integer>();

	boolean connectedOnce = false;

	private Player player = null;

	private Player[] nearbyPlayers = new Player[0];

	private BlockedTile[] blockedTiles = new BlockedTile[0];

	String loginError = null;

	/**
	 * The first block sends command 20 on any earlier session's stream and closes it. Failures
	 * there are ignored, since that stream may already be dead.
	 */
	public void login() {
		loginError = "Unable to login, Please check your account details";
		if (out != null) {
			try {
				// Locking on out keeps this write from interleaving with other writers of the same
				// stream.
				synchronized (out) {
					out.write(COMMAND_20);
					out.write("\n".getBytes());
					out.flush();
					out.close();
				}
			} catch (Throwable t) {

			}
		}
		game.loadMap("Connecting to server...");
		game.setAutoMove(true);
		closed = false;
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		try {

			Socket socket = new Socket();
			// Connecting gives up after 30 seconds with an IOException.
			socket.connect(new InetSocketAddress(getHost(), getPort()), 30000); // 30 second timeout

			try {
				socket.setKeepAlive(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				// A read blocks for at most 900000 ms (15 minutes) before a
				// SocketTimeoutException.
				socket.setSoTimeout(900000);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				// setSoLinger takes seconds, so close() may wait up to 9000 seconds to send
				// remaining data.
				socket.setSoLinger(true, 9000);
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
				socket.setSoLinger(true, 9000);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			game.setAutoMove(false);

			game.setStatus("Connected! Checking versions...");
			short b;
			// Missing credentials, or a guest account while guest login is allowed, go back to the
			// login dialog before any protocol data is exchanged.
			if (username.equals("") || password.equals("") || (allowGuestLogin && username.startsWith("Guest-"))) {
				game.showLoginDialog(null);
				game.dismissDialog();
				return;
			}
			OutputStream out2 = null;
			DataInputStream in = null;

			in = new DataInputStream(new CachingInflaterInputStream(new XorInputStream(new BufferedInputStream(socket.getInputStream(), 24 * 1000), xorKey)));
			out2 = new CompressingOutputStream(new XorOutputStream(new BufferedOutputStream(socket.getOutputStream(), 4000), xorKey), 5000);
			// The server speaks first with a protocol version line. null means the stream ended
			// before one arrived.
			String version = in.readLine();
			if (version == null) {
				return;
			}

			// The version must match exactly; any other value stops the login with an update
			// message.
			if (!version.equals("2.0.2")) {
				DebugLog.logInfo("protocol version:" + version);
				game.setStatusPair("Game client is out of date, or server is pending upgrade\n\nplease make sure you are on the latest version (you may need to reboot before the app store will see the update)", "New version / Game update", false);
				game.setAutoMove(true);
				return;
			} else {
				loginRetries = 5;
				// A player count of 0 only changes the status text, and login continues.
				int players = in.readInt();
				if (players == 0) {
					game.setStatus("Connected! Server is starting up...");
				}

				String saltString = in.readLine();

				// The salt arrives as hex and goes with cryptKey into encryptAes; only the result
				// is written, never the typed password.
				byte[] salt = AppUtils.hexToBytes(saltString);
				game.setStatus("Logging in...");
				long timeStamp = System.currentTimeMillis();
				String cryptoPass = AppUtils.encryptAes(cryptKey, salt, password);
				// Without a remembered character, the account name goes with the selection
				// request; with one, the login names that character directly. Lines are
				// newline-terminated ISO-8859-1.
				if (characterName == null) {
					out2.write(("loginselectcharacter\n" + username + "\n" + cryptoPass + "\n").getBytes("ISO-8859-1"));
				} else {
					out2.write(("login\n" + characterName + "\n" + cryptoPass + "\n").getBytes("ISO-8859-1"));
				}
				out2.flush();

				game.setStatus("Waiting for login response from server...");
				// Reply codes handled below: 10 create, 97/99/39 refusals, 47 single summary, 44
				// character list, 1 success; anything else fails. 1020 is only set locally to mark
				// a cancel.
				b = in.readShort();
				game.setStatus("Login response received...");
			}

			DebugLog.logInfo("Debug1:" + System.currentTimeMillis() + "   suc;" + (int) b);
			// After the three character lines the server sends another reply code, which the
			// checks below handle.
			if (b == 10) { // Create a new character
				Player tempPlayer = game.getPlayer();
				if (tempPlayer == null) {
					throw new IOException("Character create cancelled");
				}

				out2.write((AppUtils.getSimpleName(tempPlayer.getClass()) + "\n").getBytes("ISO-8859-1"));
				out2.write((tempPlayer.getIdentifier() + "\n").getBytes("ISO-8859-1"));
				out2.write((tempPlayer.getAppearance() + "\n").getBytes("ISO-8859-1"));
				out2.flush();
				b = in.readShort();
			}
			// Each refusal sets its own message and zero retries. b stays not 1, so all of them
			// end in the failure dialog below.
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

			// The summary fields must be read to keep the stream aligned before the next reply
			// code.
			if (b == 47) {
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
			// Each entry is read in this order: name, health as a double, health colour, suffix,
			// class.
			if (b == 44) { // character select
				ArrayList<Player> players = new ArrayList<Player>();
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
				nearbyPlayers = players.toArray(new Player[0]);
				try {
					// Prompt user to select the character they wish to play with
					Player p_ = game.selectCharacter(nearbyPlayers);
					// No selection means a new character, and byte 10 asks the server to start
					// creation.
					if (p_ == null) {
						out2.write(10);
						out2.flush();
						Player p = game.requestPlayer(null, true);

						if (p == null) {
							characterName = null;
							game.clearPlayerCache();
							loginRetries = 5;
							game.setAutoMove(false);
							game.dismissDialog();
							// b = 99 routes a cancelled creation to the failure path with the
							// generic login message.
							b = 99;
						} else {
							// Starting at 66 makes the first pass send the name. The server
							// answers 66 while the name is taken; any other code moves on to
							// sending class, identifier and appearance, then reads the final
							// reply.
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
									out2.write((p.getIdentifier() + "\n").getBytes("ISO-8859-1"));
									out2.write((p.getAppearance() + "\n").getBytes("ISO-8859-1"));
									out2.flush();
									game.showWaitDialog("Loading character");
									b = in.readShort();
									break;
								}
							}
						}
					} else {
						out2.write((p_.getName() + "\n").getBytes());
						characterName = p_.getName();
						out2.flush();
						game.showWaitDialog("Loading character");
						b = in.readShort();
					}
				} catch (PlayerException g_) {
					// A PlayerException names the character to the server in a line starting with
					// "|", then ends the login quietly through 1020.
					out2.write(("|" + g_.getPlayer().getName() + "\n").getBytes());
					out2.flush();
					game.clearPlayerCache();
					loginRetries = 5;
					game.setAutoMove(false);
					game.dismissDialog();
					b = 1020;
				} catch (CancellationException g_2) {
					game.clearPlayerCache();
					loginRetries = 5;
					game.setAutoMove(false);
					game.dismissDialog();
					b = 1020;
				}

			}
			// A local cancel returns without an error dialog.
			if (b == 1020)
				return;

			// Any reply other than 1 is a failed login. The player is cleared, and closing the
			// error dialog clears the player cache.
			if (b != 1) {
				player = null;
				Runnable onClose = new Runnable() {
					@Override
					public void run() {
						ServerConnection.this.game.clearPlayerCache();
					}
				};
				String message = loginError;
				if (message != null) {
					game.showErrorDialog("Login failed", message, onClose);
				}
				return;
			}
			loginSucceeded = true;
			try {
				Thread.sleep(200);
			} catch (Throwable t) {

			}

			loginRetries = 5;
			game.setStatus("Login successful");
			// The map name is read with readUTF (a 2-byte length, then modified UTF-8), not as a
			// newline-terminated line like the earlier fields.
			String mapName = in.readUTF();
			out2.write((AppUtils.findMapSuffix(mapName) + "\n").getBytes());

			out2.flush();

			// Ready to go, pump data as fast as we can read it
			disconnecting = true;
			GameView gameView = null;
			// Polls every 70 ms, with no time limit, until a GameView exists and is ready, because
			// the packets below draw into it.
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
			gameView.renderer.setInsets(0, 0, 0, 0);
			gameView.renderer.setZoom(-2.0F);

			game.setStatus("Login successful, getting player data...");

			// out is only set here, after the handshake, so packet writers use the session stream
			// and not the one closed at the start of this method.
			out = new DataOutputStream(out2);

			// Per-session state restarts here: no outstanding commands, a 20 ms ping backoff and
			// no lag.
			pendingCommands = 0;
			retryDelay = 20;
			reconnecting = false;
			lagCounter = 0;
			GameWorld.reset();

			// Announces screen size in blocks, language, device brand, SDK and app version before
			// the other session packets.
			writeTabPacket(53, gameView.getScreenWidthBlocks(), gameView.getScreenHeightBlocks(), Locale.getDefault().getLanguage(), Build.BRAND, String.valueOf(AppUtils.getSdkVersion()), AppUtils.getAppVersion(game));

			writeEmptyPacket(22);
			writeEmptyPacket(34);
			writeEmptyPacket(19);

			// Clear pending commands
			commandQueue.clear();

			timer = new Timer(DebugLog.describe("Client.SendCommandQueue"));
			// Scheduled with no delay, so writeLoop starts at once on the timer's own thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ServerConnection.this.writeLoop();
				}
			}, 0);
			enqueue(318, WinterSun.getInstance().getBoolPref("translate", true));
			GameWorld.getInstance().stopAllChannels();
			// ready tells the IOException handler that this login reached the session and may be
			// retried.
			ready = true;
			// Socket.isConnected() stays true after the connection drops, so in practice this loop
			// ends through an IOException, such as an EOFException from readShort.
			while (socket.isConnected()) {
				short command;
				String[] tokens;
				try {
					command = in.readShort();
					tokens = readTokens(in);
				} catch (SocketTimeoutException ignored) {
					command = -1;
					tokens = null;
				}
				// Pings are only scheduled inside this read loop, so a ping can go out only after
				// a packet arrives or the 15 minute read timeout fires. lastPacketTime is the
				// earliest time for the next ping. closing stays set while a ping is unanswered,
				// so a second ping is never queued before the reply clears it.
				long now = SystemClock.elapsedRealtime();
				if (lastPacketTime < now) {
					synchronized (STATE_LOCK) {
						if (!closing) {
							// Send a ping and wait for its reply before sending the next one
							lastSendTime = lastSendTime2 = SystemClock.elapsedRealtime();
							enqueue(9, now);
							GameWorld.getInstance().setPauseStartedAt(lastSendTime2);

							if (this.reconnecting)
								lastPacketTime = now + 5500;
							else {
								// Outside a reconnect, the gap grows by 500 ms per ping until
								// retryDelay reaches 5000. Starting from 20, the gaps are 2020,
								// 2520, 3020 ms and so on, ending at a fixed 7020 ms once
								// retryDelay is 5020.
								lastPacketTime = now + retryDelay + 2000;
								if (retryDelay < 5000)
									retryDelay += 500;
							}

							closing = true;
						}
					}
				}

				try {
					// Map load: the checksums are tokens 19 to 25 and the player class suffix is
					// token 12. Any failure while building the player is logged, and the dialog is
					// still dismissed.
					if (command == EVENT_CODE_80) {

						// Load the map
						game.prepareMapLoad();
						game.getMapView().layers[0].buffer.invalidate();
						game.getMapView().layers[1].buffer.invalidate();
						game.getMapView().layers[2].buffer.invalidate();
						game.getMapView().layers[3].buffer.invalidate();
						game.getMapView().layers[4].buffer.invalidate();
						game.getMapView().overlays[1].buffer.invalidate();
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
							// Checks that a player class with a String constructor exists for
							// token 12 before anything is set; if not, the catch below skips
							// player setup.
							Class.forName("org.soltetec.wintersunrpg.characters.players." + tokens[12]).getConstructor(String.class);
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
							player.setInstanceName(tokens[13]);
							player.setEnergy(SuffixNumberParser.parse(tokens[14]));
							player.setHealthColour(tokens[15]);
							player.setClanName(tokens[16]);
							player.setSpawned(BooleanStrings.parseFlag(tokens[17]));
							int skillIds = Integer.parseInt(tokens[18]);

							EventBus.getDefault().post(new TextEvent(player.getClanName()));
							GameWorld.getInstance().setLocalPlayer(player, skillIds, cs);
							// The ping flag is cleared here too, so a new ping can go out once the
							// map has loaded.
							closing = false;

							game.updateInstanceButton((tokens[13]));
							game.updateSkillIcons(player);

						} catch (Throwable t) {
							Log.e("wintersun", t.getMessage(), t);
						}

						game.dismissDialog();

					} else if (command == 113) { // multiple players

						ArrayList<Player> players = new ArrayList<Player>();
						// Four tokens per player: name, health, colour, suffix.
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
						boolean loop = BooleanStrings.parseFlag(tokens[10]);
						int layer = Integer.parseInt(tokens[7]);
						Decal decal = new Decal(Float.parseFloat(tokens[0]), Float.parseFloat(tokens[1]), Integer.parseInt(tokens[2]), Long.parseLong(tokens[3]), BooleanStrings.parseFlag(tokens[4]), BooleanStrings.parseFlag(tokens[5]), tokens[6], Integer.parseInt(tokens[7]), tokens[8], BooleanStrings.parseFlag(tokens[9]));

						// Layers 22 and 23 go straight to the renderer; other decals go to
						// GameWorld as looping or one-shot.
						if (layer == 22) {
							gameView.renderer.addDecal(decal);
						} else if (layer == 23) {
							gameView.renderer.addDecal(decal);

						} else if (loop) {
							GameWorld.getInstance().addLoopingDecal(decal);

						} else {
							GameWorld.getInstance().addDecal(decal);
						}

					} else if (command == 114) {
						Actor actor = findCharacter(Long.parseLong(tokens[0]));
						boolean fade = BooleanStrings.parseFlag(tokens[6]);
						boolean trash = BooleanStrings.parseFlag(tokens[8]);
						TileSprite sprite = new TileSprite(BooleanStrings.parseFlag(tokens[7]), tokens[2], tokens[3], Long.parseLong(tokens[4]), Long.parseLong(tokens[5]));
						if (trash) {
							actor.removeSprite((sprite));
						} else if (actor != null) {
							actor.addSprite((sprite));
							// Non-fading sprites also show their text with duration 3, white for
							// heals and red otherwise, plus a particle burst one unit right of the
							// actor.
							if (!fade) {
								try {
									Entity entity = new Entity(sprite.getText(), sprite.isHeal() ? Color.WHITE : Color.RED);
									entity.setDuration(3);
									actor.addFloatingText((entity));
									ParticleBursts.spawn(sprite, (float) actor.getX() + 1.0F, (float) actor.getY());
								} catch (Throwable t) {
									DebugLog.logError(t);
								}
							}
						}
					} else if (command == 96) {

						Group clan = new Group();
						clan.x = Integer.parseInt(tokens[0]);
						clan.y = Integer.parseInt(tokens[1]);
						clan.width = Integer.parseInt(tokens[2]);
						clan.height = Integer.parseInt(tokens[3]);
						clan.loggedOn = BooleanStrings.parseFlag(tokens[5]);
						Vector<Member> members = new Vector<Member>();
						for (int i = 5; i < tokens.length;) {
							Member member = new Member();
							member.x = Integer.parseInt(tokens[i++]);
							member.y = Integer.parseInt(tokens[i++]);
							member.value = Integer.parseInt(tokens[i++]);
							member.group = clan;

							members.add(member);
						}
						clan.members = members.toArray(new Member[members.size()]);
						GameWorld.getInstance().addGroup(clan);
					} else if (command == 103) {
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

						String key = tokens[0];
						boolean logged_on_status = BooleanStrings.parseFlag(tokens[1]);
						String full_name = tokens[2];
						for (Group c : GameWorld.getInstance().getGroups()) {
							// Groups are matched by an "x,y" key such as "12,40".
							if ((c.x + "," + c.y).equals(key)) {
								c.loggedOn = logged_on_status;
							}

						}

						game.getMapView().layers[3].buffer.invalidate();
						game.getMapView().refresh();
					} else if (command == 100) {
						try {
							findCharacter(Long.parseLong(tokens[0])).addFloatingText(new Entity(tokens[3], Color.parseColor(tokens[2])));
						} catch (Throwable t) {
							DebugLog.logError(t);
						}
					} else if (command == 128) {
						WinterSun.getInstance().showNotice(tokens[0]);
					} else if (command == 98) { // Weather changes
						if (player.getMapName().equals(tokens[0])) {
							gameView.setWeather(Integer.parseInt(tokens[1]));
						}
					} else if (command == 101) {

						WinterSun.getInstance().dismissDialog2();
						// Codes 25, 87, 35 and 37 refresh item views; every code dismisses the
						// dialog first.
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

						int i = 0;
						// Pairs of label and delay.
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
						// The inventory is rebuilt while holding the map's lock. Each entry is 9
						// tokens, and the map is keyed by item key.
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
									// An empty origin field means no origin hash; a non-empty one
									// must parse as a long.
									if (noteKey != null && noteKey.length() > 0) {
										originStartingMapHash = Long.parseLong(noteKey);
									}
									final Item item = new Item();
									item.setQuantity(quantity);
									item.setName(name);
									item.setKey(key);
									item.setType(type);
									item.setSubType(subType);
									item.setLevel(level);
									item.setRarity(rarity);
									item.setPreferred(itemPreference);
									item.setOriginHash(originStartingMapHash);
									UiListener listener = new UiListener() {
										@Override
										public void handle(Item item2) {
											item.setDefinition(item2);
										}
									};
									// A known definition is attached now. Otherwise it is
									// requested, and the listener attaches it when command 69
									// delivers it.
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
						EventBus.getDefault().post(new ItemEvent());
					} else if (command == 116) {
						player.setAway(true);
						WinterSun.getInstance().showAwayState();
					} else if (command == 117) {
						player.setAway(false);
						WinterSun.getInstance().hideAwayState();
					} else if (command == 70) { // recipes
						NPC npc = (NPC) findCharacter(Long.parseLong(tokens[0]));
						npc.clearRecipes();
						npc.setHasRecipes(false);
						// Recipe items start at token 2, six tokens each. hasRecipes ends true
						// only if at least one arrived.
						for (int i = 2; i < tokens.length;) {
							String hashKey = tokens[i++];
							int type = Integer.parseInt(tokens[i++]);
							String itemName = tokens[i++];
							int quantity = Integer.parseInt(tokens[i++]);
							int subType = Integer.parseInt(tokens[i++]);
							int level = Integer.parseInt(tokens[i++]);
							Item a = new Item();
							a.setQuantity(quantity);
							a.setName(itemName);
							a.setType(type);
							a.setKey(hashKey);
							a.setSubType(subType);
							a.setLevel(level);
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

						int type = Integer.parseInt(tokens[2]);
						Item item = itemsByName.get(tokens[3]);
						if (item == null) {
							item = new Item();
							item.setName(tokens[5]);
							item.setKey(tokens[3]);
							item.setType(type);
							item.setSubType(Integer.parseInt(tokens[6]));
							item.setLevel(Integer.parseInt(tokens[7]));
							itemsByName.put(tokens[3], item);
						}
						// Token 4 is a signed change added to the held quantity. A new entry
						// starts at 0, so a change of 3 gives 3.
						item.setQuantity(item.getQuantity() + Integer.parseInt(tokens[4]));
						EventBus.getDefault().post(new ItemEvent(item));
					} else if (command == 74) { // Item details

						ItemGroup temp = new ItemGroup();
						temp.setKey(tokens[0]);
						temp.setName(tokens[1]);
						temp.setDescription(tokens[2]);
						temp.setCategory(tokens[3]);
						Item next = new Item();
						next.setKey(tokens[4]);
						next.setName(tokens[5]);
						next.setQuantity(Integer.parseInt(tokens[6]));
						next.setType(Integer.parseInt(tokens[7]));
						next.setSubType(Integer.parseInt(tokens[8]));
						temp.setBaseItem(next);
						temp.setMinLevel(Integer.parseInt(tokens[9]));
						temp.setMaxLevel(Integer.parseInt(tokens[10]));
						temp.setMinDamage(Integer.parseInt(tokens[11]));
						temp.setMaxDamage(Integer.parseInt(tokens[12]));
						temp.setIcon(tokens[13]);
						temp.setPrice(Integer.parseInt(tokens[14]));
						temp.setStock(Integer.parseInt(tokens[15]));
						ArrayList<Item> affixes = new ArrayList<Item>();
						// Affixes follow from token 16, five tokens each.
						for (int i = 16; i < tokens.length;) {
							next = new Item();
							next.setKey(tokens[i++]);
							next.setName(tokens[i++]);
							next.setQuantity(Integer.parseInt(tokens[i++]));
							next.setType(Integer.parseInt(tokens[i++]));
							next.setSubType(Integer.parseInt(tokens[i++]));

							affixes.add(next);
						}
						temp.setAffixes(affixes);

						npcDataByKey.put(temp.getKey(), temp);

						// Clearing itemListCache forces the list to be rebuilt with this record.
						itemListCache = null;
						Runnable callback = itemCallbacks.get(temp.getKey());
						if (callback != null) {
							try {
								callback.run();
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}

					} else if (command == 79) {
						ignoredNames.clear();
						if (tokens != null) {
							// Names without a cached record are requested with command 27.
							for (int i = 0; i < tokens.length;) {
								String name = tokens[i++];
								ignoredNames.add(name);
								if (npcDataByKey.get(name) == null) {
									enqueue(27, name);
								}
							}
						}
						itemListCache = null;
					} else if (command == 87) {
						Runnable callback = pendingCallbacks2.get(tokens[0]);
						Item temp = itemsByName.get(tokens[0]);
						// Each message takes one from the stack; at 0 or below, the entry is
						// removed.
						temp.setQuantity(temp.getQuantity() - 1);
						if (temp.getQuantity() <= 0) {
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
						player.attack = SuffixNumberParser.parse(tokens[0]);
						player.defence = SuffixNumberParser.parse(tokens[1]);
						player.strength = SuffixNumberParser.parse(tokens[2]);
						player.agility = SuffixNumberParser.parse(tokens[3]);
						player.magic = SuffixNumberParser.parse(tokens[4]);
						player.ranged = SuffixNumberParser.parse(tokens[5]);
						player.stamina = SuffixNumberParser.parse(tokens[6]);
						player.luck = SuffixNumberParser.parse(tokens[7]);
						player.wisdom = SuffixNumberParser.parse(tokens[8]);
						player.charisma = SuffixNumberParser.parse(tokens[9]);
						player.speed = SuffixNumberParser.parse(tokens[10]);

						// The login task starts on its own thread the first time stats arrive. It
						// is then cleared so later stats packets don't run it again.
						if (loginTask != null) {
							new Thread(loginTask).start();
							loginTask = null;
						}

					} else if (command == 122) {
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.setConnected(BooleanStrings.parseFlag(tokens[1]));
						}
						EventBus.getDefault().post(new PlayerJoinEvent(entity));
					} else if (command == 141) {
						Player entity = (Player) findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							entity.moved = (BooleanStrings.parseFlag(tokens[1]));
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
					} else if (command == EVENT_CODE_323) { // trade request
						currentCharacter = findCharacter(Long.parseLong(tokens[0]));
						game.showTradeRequest(currentCharacter);
					} else if (command == 324) {
						currentCharacter = findCharacter(Long.parseLong(tokens[0]));
						game.dismissDialog2();
						if (BooleanStrings.parseFlag(tokens[1])) {

							game.openTrade(currentCharacter);

						} else {
							game.showToast("Other player cancelled trade");
							currentCharacter = null;
						}
					} else if (command == 325) {
						Item src = getItem(tokens[1]);
						Item item = new Item();
						item.copyFrom(src);
						item.setQuantity(Integer.parseInt(tokens[2]));
						game.addTradeOffer(item);

					} else if (command == 326) {
						game.setTradeAccepted(BooleanStrings.parseFlag(tokens[1]));
					} else if (command == 88) {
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
						entity.setConnected(BooleanStrings.parseFlag(tokens[5]));
						entity.setSubtype(Integer.parseInt(tokens[6]));
						entity.setSpawned(BooleanStrings.parseFlag(tokens[7]));
						if (created) {
							GameWorld.getInstance().addPlayer(entity);
						}
						entity.setLastUpdate(0);
						EventBus.getDefault().post(new PlayerDeathEvent(entity));
					} else if (command == 138) {
						EventBus.getDefault().post(new KeyValueEvent(tokens[0], tokens[1]));
					} else if (command == 121) {
						Player entity = GameWorld.getInstance().findPlayer(Long.parseLong(tokens[0]));
						if (entity != null) {
							EventBus.getDefault().post(new PlayerChatEvent(entity));
							GameWorld.getInstance().removePlayer(entity);
						}
					} else if (command == 75) { // shop items

						NPC obj = (NPC) findCharacter(Long.parseLong(tokens[0]));
						if (obj != null) {
							obj.clearShop();
							// Three tokens per shop item: key, price, stock. Details for each key
							// are requested with command 27.
							for (int i = 1; i < tokens.length;) {
								ItemGroup temp = new ItemGroup();
								temp.setKey(tokens[i++]);

								temp.setPrice(Integer.parseInt(tokens[i++]));
								temp.setStock(Integer.parseInt(tokens[i++]));

								obj.addShopItem(temp);
								enqueue(27, temp.getKey());

								npcDataByKey.put(temp.getKey(), temp);
								itemListCache = null;
							}
						}

					} else if (command == 81) {

						NPC obj = (NPC) findCharacter(Long.parseLong(tokens[0]));
						if (obj != null) {
							obj.clearInventory();
							// Seven tokens per inventory item.
							for (int i = 1; i < tokens.length;) {
								Item temp = new Item();
								temp.setKey(tokens[i++]);
								temp.setName(tokens[i++]);
								temp.setCost(Integer.parseInt(tokens[i++]));
								temp.setType(Integer.parseInt(tokens[i++]));
								temp.setSubType(Integer.parseInt(tokens[i++]));
								temp.setLevel(Integer.parseInt(tokens[i++]));
								temp.setPreferred(BooleanStrings.parseFlag(tokens[i++]));
								obj.addInventoryItem(temp);
							}

						}
						// Entity callbacks are one-shot and removed after running. The NPC and
						// character callbacks stay registered.
						Runnable callback = entityCallbacks.get(Long.parseLong(tokens[0]));
						if (callback != null) {
							callback.run();
							entityCallbacks.remove(Long.parseLong(tokens[0]));
						}
					} else if (command == 134) {
						WinterSun.getInstance().logout();
					} else if (command == 124) { // layer map change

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
						// guid is compared with wall clock milliseconds, so a layer change whose
						// value is already in the past is dropped instead of applied.
						if (System.currentTimeMillis() < guid) {
							GameWorld.getInstance().addLayerChange(data);
						}

					} else if (command == 125) {

						WinterSun.getInstance().setTargetingState(BooleanStrings.parseFlag(tokens[0]), BooleanStrings.parseFlag(tokens[1]));

					} else if (command == 90) {
						itemsById.clear();
						if (tokens != null) {
							// Pairs of name and id. For names without a definition, the id is
							// filled in later by the listener, after the icon refresh below has
							// already run.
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

						WinterSun.getInstance().showToast(tokens[0]);

					} else if (command == 76) {

						ItemGroup temp = getRecord(tokens[0]);
						if (temp != null) {
							temp.setNote(tokens[1]);
						}
					} else if (command == 78) { // Update players

						synchronized (playerList) {
							playerList.clear();
							if (tokens.length > 0) {
								// Seven tokens per player. A player already known is reused as is;
								// its fields are not updated from the packet.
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

						// Waiters queued before this player list arrived run once under the list
						// lock and are then cleared.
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

						synchronized (timeWindows) {
							timeWindows.clear();
							if (tokens != null) {
								// Eight tokens per time window.
								for (int i = 0; i < tokens.length;) {
									final TimeWindow timeWindow = new TimeWindow(Long.parseLong(tokens[i++]), Long.parseLong(tokens[i++]));
									timeWindow.setTitle(tokens[i++]);
									timeWindow.setMessage(tokens[i++]);
									timeWindow.setX(SuffixNumberParser.parse(tokens[i++]));
									timeWindow.setY(SuffixNumberParser.parse(tokens[i++]));
									timeWindow.setActive(BooleanStrings.parseFlag(tokens[i++]));
									timeWindow.setRepeating(BooleanStrings.parseFlag(tokens[i++]));

									timeWindows.add(timeWindow);

								}

							}
						}
						// Waiters for the time window list run once and are then cleared.
						synchronized (timeWindowCallbacks) {
							int s = timeWindowCallbacks.size();
							for (int i = 0; i < s; i++) {
								Runnable r = timeWindowCallbacks.get(i);
								try {
									r.run();
								} catch (final Throwable t) {
									DebugLog.logError(t);
								}

							}

							timeWindowCallbacks.clear();

						}

					} else if (command == 127) {
						listedPlayers.clear();
						int i = 0;
						// Five tokens per listed player; null tokens leave the list empty.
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
							listedPlayers.add(player);
						}
					} else if (command == 130) {

						((Player) findCharacter(Long.parseLong(tokens[0]))).markActive();

					} else if (command == 129) {

						((Player) findCharacter(Long.parseLong(tokens[0]))).markActive();

					} else if (command == 0) {
						// Completed a task we earlier sent to the server
						synchronized (STATE_LOCK) {
							pendingCommands--;
						}
					} else if (command == 83) { // Friend connect

						WinterSun.getInstance().showToast("Your friend '" + SwearFilter.filterProfanity(tokens[1], false) + "' has connected");
					} else if (command == 84) { // Friend quit

						WinterSun.getInstance().showToast("Your friend '" + SwearFilter.filterProfanity(tokens[1], false) + "' has quit");
					} else if (command == 69) { // Item definition

						// The definition updates the cached Item in place when one exists, so
						// objects already holding it see the new fields. The key is token 14, and
						// token 4 is not read.
						Item itm = itemsByKey.get(tokens[14]);
						if (itm == null) {
							itm = new Item();
							itm.setKey(tokens[14]);
						}
						final Item item = itm;
						item.setName(tokens[0]);
						item.setType(Integer.parseInt(tokens[1]));
						item.setDescription(tokens[2]);
						item.setSubType(Integer.parseInt(tokens[3]));
						item.setWeight(SuffixNumberParser.parse(tokens[5]));
						item.setCost(Integer.parseInt(tokens[6]));
						item.setAttackBonus(SuffixNumberParser.parse(tokens[7]));
						item.setDefenceBonus(SuffixNumberParser.parse(tokens[8]));
						item.setStrengthBonus(SuffixNumberParser.parse(tokens[9]));
						item.setAgilityBonus(SuffixNumberParser.parse(tokens[10]));
						item.setMagicBonus(SuffixNumberParser.parse(tokens[11]));
						item.setRangedBonus(SuffixNumberParser.parse(tokens[12]));
						item.setSpeedBonus(SuffixNumberParser.parse(tokens[13]));
						item.setLevel(Integer.parseInt(tokens[15]));
						item.setRequiredLevel(Integer.parseInt(tokens[16]));
						item.setSlot(Integer.parseInt(tokens[17]));
						item.setDurability(Integer.parseInt(tokens[18]));
						item.setRarity(Integer.parseInt(tokens[19]));
						item.setPreferred(BooleanStrings.parseFlag(tokens[20]));
						if (tokens[21] != null && tokens[21].length() > 0) {
							item.setOriginHash(Long.parseLong(tokens[21]));
						}
						itemsByKey.put(tokens[14], item);

						synchronized (listenersByKey) {
							Set<UiListener> listeners = listenersByKey.get(item.getKey());
							if (listeners != null) {
								// Listeners are removed before being called, so each one waits for
								// a single definition. A failing listener is logged and the rest
								// still run.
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

						String text = tokens[0];
						int x = Integer.parseInt(tokens[1]);
						int y = Integer.parseInt(tokens[2]);
						// The sign cache is dropped wholesale once it holds more than 20 texts.
						// Keys look like "sign3,7".
						if (signTexts.size() > 20) {
							signTexts.clear();
						}
						signTexts.put("sign" + x + "," + y, text);
					} else if (command == COMMAND_115) {
						// The friend list cache is cleared past 10 entries. The packet is an id, a
						// count, then that many names.
						if (friendLists.size() > 10) {
							friendLists.clear();
						}
						int len = Integer.parseInt(tokens[1]);
						List<String> list = new ArrayList<String>();
						Long tile = Long.parseLong(tokens[0]);
						for (int i = 0; i < len; i++) {
							list.add(tokens[i + 2]);
						}

						friendLists.put(tile, list);

					} else if (command == 66) {
						// The offset is local elapsed time minus the server value: 50000 local and
						// 20000 from the server give 30000.
						GameWorld.getInstance().setServerTimeOffset(SystemClock.elapsedRealtime() - Long.parseLong(tokens[0]));
					} else if (command == 86) {
						EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, tokens[0], "@%^-_ tabCurrent", Color.YELLOW, false));
					} else if (command == 102) {
						EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, "Admin message:" + tokens[0], "@%^-_ tabCurrent", Color.RED, false));
					} else if (command == 64) {
						// server ping response
						long rtt = SystemClock.elapsedRealtime() - Long.parseLong(tokens[0]);
						GameWorld.getInstance().setLatency(rtt);
						WinterSun.getInstance().updateStatusBar();

						// Clearing closing lets the loop above queue the next ping once
						// lastPacketTime has passed.
						synchronized (STATE_LOCK) {
							closing = false;
						}
						// Replies under 300 ms wind lagCounter back towards 0; it never drops
						// below 0 here.
						if (rtt < 300) {
							if (lagCounter > 0) {
								lagCounter--;
							}
						}

						// The measured round trip goes back with command 337, along with the
						// second token of the reply.
						enqueue(337, rtt, tokens[1]);

					} else if (command == 2) {
						GameWorld.getInstance().addNpc(Long.parseLong(tokens[7]), tokens[0], tokens[1], SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), SuffixNumberParser.parseWithDefault(tokens[6], 0.1));

					} else if (command == 1) {
						GameWorld.getInstance().addGroundItem(Long.parseLong(tokens[0]), tokens[7], tokens[1], SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), SuffixNumberParser.parse(tokens[6]));

					} else if (command == 77) { // movement

						Actor entity = findCharacter(Long.parseLong(tokens[0]));
						if (entity != null) {
							synchronized (entity) {
								double x = SuffixNumberParser.parse(tokens[2]);
								double y = SuffixNumberParser.parse(tokens[3]);
								float plotDistance = AppUtils.distance(entity.getX(), entity.getY(), x, y);

								// && binds tighter than ||. So this snaps when the jump is over 3
								// units, or when the entity is the local player standing still; a
								// small move by anyone else glides through the target instead.
								if (plotDistance > 3 || entity.getId() == player.getId() && !player.isMoving()) {
									entity.setX(x);
									entity.setY(y);
									// A target of -1 means no pending glide.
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
						player.setClanName(tokens[0]);
						EventBus.getDefault().post(new TextEvent(tokens[0]));
					} else if (command == 95) {
						player.setClanName(null);
						EventBus.getDefault().post(new TextEvent(null));
					} else if (command == 104) { // combat result
						boolean hit = BooleanStrings.parseFlag(tokens[9]);
						double damage = SuffixNumberParser.parse(tokens[4]);
						boolean showHit;
						// A zero-damage result aimed at the local player's identifier is never
						// shown as a hit.
						if (damage == 0.0) {
							if (tokens[10].equals(getPlayer().getIdentifier())) {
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
						// A self-hit needs the flag, the local identifier and a token 2 value of
						// at least 1.
						boolean selfHit = checkSelf && getPlayer().getIdentifier().equals(tokens[10]) && SuffixNumberParser.parse(tokens[2]) >= 1.0;
						GameWorld.getInstance().applyCombat(Long.parseLong(tokens[0]), BooleanStrings.parseFlag(tokens[1]), SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), Long.parseLong(tokens[6]), SuffixNumberParser.parse(tokens[7]), SuffixNumberParser.parse(tokens[8]), showHit, tokens[10], BooleanStrings.parseFlag(tokens[11]), BooleanStrings.parseFlag(tokens[12]), BooleanStrings.parseFlag(tokens[13]), BooleanStrings.parseFlag(tokens[14]), tokens[15], selfHit, SuffixNumberParser.parse(tokens[17]), critical, effect, SuffixNumberParser.parse(tokens[20]), blocked);
					} else if (command == 89) {
						if (player.getId() == Long.parseLong(tokens[0])) {
							WinterSun.getInstance().resetPrimarySlot();
						}
					} else if (command == 126) { // recipes
						int count = Integer.parseInt(tokens[0]);
						for (int i = 0; i < count; i++) {
							// Each recipe takes 33 tokens after the leading count: 6 fixed fields
							// plus 9 ingredient slots of 3 tokens each. So base is 1 + 33 * i, and
							// recipe 2 starts at token 67.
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
								// An empty ingredient slot arrives as the literal text "null" and
								// leaves a null entry in the array.
								if (!ingredientKey.equals("null")) {
									ingredient = new Item();
									ingredient.setKey(ingredientKey);
									ingredient.setType(Integer.parseInt(tokens[base + 7 + offset]));
									ingredient.setName(tokens[base + 8 + offset]);
								} else {
									ingredient = null;
								}
								ingredients[j] = ingredient;
							}
							DebugLog.logInfo("Makes:" + key + "  " + ingredients[0] + "  " + ingredients[1]);
							// An existing item is reused as the recipe result; otherwise a stub is
							// built from the packet fields.
							Item result = getItem(key);
							if (result == null) {
								result = new Item();
								result.setName(name);
								result.setKey(key);
								result.setType(type);
							}
							TreeNode recipe = new TreeNode(ingredients, result, skillLevel, experience, skillName);
							craftRecipes.put(key, recipe);
						}
						ItemListCallback callback = this.recipeCallback;
						if (callback != null) {
							callback.onRecipes(craftRecipes.values());
						}
					} else if (command == 123) { // item description
						Item item = getItemDefinition(tokens[0]);
						// An empty key with no definition leaves item null, and the callback
						// receives null.
						if (item == null && tokens[0].length() > 0) {
							item = new Item();
							item.setKey(tokens[0]);
							item.setType(Integer.parseInt(tokens[1]));
							item.setDescription(tokens[2]);
							item.setName(tokens[3]);
							item.setQuantity(Integer.parseInt(tokens[4]));
						}
						ItemDescriptionCallback callback = this.itemDescriptionCallback;
						if (callback != null) {
							callback.onItem(item);
						}
					} else if (command == 57) {
						// A delay of 0 applies the attack now. Otherwise the thrower animates, and
						// a one-off Timer applies the attack after delay milliseconds, then
						// cancels itself so its thread ends.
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
								String[] eventTokens = tokens;
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										try {
											GameWorld.getInstance().handleAttack(Long.parseLong(eventTokens[0]), BooleanStrings.parseFlag(eventTokens[1]), SuffixNumberParser.parse(eventTokens[2]), SuffixNumberParser.parse(eventTokens[3]), Long.parseLong(eventTokens[4]), BooleanStrings.parseFlag(eventTokens[5]), SuffixNumberParser.parse(eventTokens[6]), SuffixNumberParser.parse(eventTokens[7]), SuffixNumberParser.parse(eventTokens[8]), false, true);
											timer.cancel();
										} catch (Throwable t) {
											DebugLog.logError(t);
										}
									}
								}, delay);

							}
						}
					} else if (command == 56) { // GLOBAL QUIT

						Log.d("WinterSun", "Player quit: " + tokens[0]);
						// A global quit also makes GameWorld forget the player; command 121 only
						// removes them.
						Player player_ = GameWorld.getInstance().findPlayer(Long.parseLong(tokens[0]));
						if (player_ != null) {
							EventBus.getDefault().post(new PlayerChatEvent(player_));
							GameWorld.getInstance().removePlayer(player_);
							GameWorld.getInstance().forgetPlayer(player_);
						}
					} else if (command == 135) { // Remove NPC

						DebugLog.logInfo("NPC Quit:" + tokens[0]);
						NPC player_ = GameWorld.getInstance().findNpc(Long.parseLong(tokens[0]));
						if (player_ != null) {
							WinterSun.getInstance().onNpcRemoved(player_);
							GameWorld.getInstance().removeNpc(player_);
						}
					} else if (command == 132) { // global chat history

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
						DebugLog.logInfo("Starting Map changed:" + tokens[2]);
						Player player_ = GameWorld.getInstance().getLocalPlayer();
						if (player_.getId() == Long.parseLong(tokens[0])) {
							String mapname = tokens[6];
							String healthColour = tokens[7];
							String tile = tokens[8];
							String button = tokens[9];
							String[] tiles = new String[] { mapname, healthColour, tile, button, tokens[10], tokens[11], tokens[12] };
							// The destination is cleared under the player's lock, the same lock
							// the movement handler holds.
							synchronized (player_) {
								player_.destX = -1.0;
								player_.destY = -1.0;
							}
							int type = Integer.parseInt(tokens[5]);
							GameWorld.getInstance().stopAllChannels();
							SoundManager.getInstance().playEnvironment(null);
							GameView.getGameView().releaseResources();
							try {
								Thread.sleep(300);
							} catch (Throwable t) {

							}
							String key = tokens[2];
							pendingIds.clear();
							GameWorld.getInstance().loadMap(tiles, tokens[2], Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]), type);
							game.finishMapChange();

							game.updateInstanceButton(tokens[2]);
							// busy is cleared once the map has changed; hotbar updates (145) are
							// ignored while it is set.
							busy = false;
						} else {
							// Another player changed map
							if (!player_.getMapName().equals(tokens[2])) {
								Player other = GameWorld.getInstance().findPlayer(Long.parseLong(tokens[0]));
								if (other != null) {
									GameWorld.getInstance().removePlayer(other);
								}
							}
						}

					} else if (command == 105) {

						Player player_ = GameWorld.getInstance().getLocalPlayer();
						Actor actor = findCharacter(Long.parseLong(tokens[0]));
						if (!player_.getMapName().equals(tokens[2]) && actor != null) {
							GameWorld.getInstance().removeNpc((NPC) actor);
						}
					} else if (command == 106) {

						GameWorld.getInstance().getLocalPlayer();
						boolean here_ = BooleanStrings.parseFlag(tokens[1]);
						if (here_) {

							GameWorld.getInstance().addNpc(Long.parseLong(tokens[0]), tokens[2], tokens[6], SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), 0.0, 0.0, 0.0);

							Actor actor = findCharacter(Long.parseLong(tokens[0]));
							GameWorld.getInstance().playSoundFor(actor, SoundManager.SOUND_SPAWN);
						} else {
							Actor actor = findCharacter(Long.parseLong(tokens[0]));
							if (actor != null) {
								GameWorld.getInstance().removeNpc((NPC) actor);
							}
						}
					} else if (command == 108) { // High score information

						List<ScoreEntry> entries = new ArrayList<ScoreEntry>();
						// The first ten tokens are summary values; entries follow, seven tokens
						// each.
						for (int i = 10; i < tokens.length;) {
							entries.add(new ScoreEntry(tokens[i++], tokens[i++], tokens[i++], Integer.parseInt(tokens[i++]), Integer.parseInt(tokens[i++]), tokens[i++], Integer.parseInt(tokens[i++])));
						}
						WinterSun.getInstance().showHiscores(SuffixNumberParser.parse(tokens[0]), SuffixNumberParser.parse(tokens[1]), SuffixNumberParser.parse(tokens[2]), SuffixNumberParser.parse(tokens[3]), SuffixNumberParser.parse(tokens[4]), SuffixNumberParser.parse(tokens[5]), SuffixNumberParser.parse(tokens[6]), SuffixNumberParser.parse(tokens[7]), SuffixNumberParser.parse(tokens[8]), SuffixNumberParser.parse(tokens[9]), entries);

					} else if (command == 109) { // Add player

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
						int packetLength = Integer.parseInt(tokens[0]);
						int slot = Integer.parseInt(tokens[1]);
						// Tokens 2 to 7 fill hotbars 0 to 5.
						for (int i = 2; i < 8; i++) {
							short action = Short.parseShort(tokens[i]);
							if (!busy) {
								GameView.getGameView().getHotbar(i - 2).setSlot(packetLength, slot, action);
							}
						}
						GameView.getGameView().invalidateHotbar();
					} else if (command == 146) {

						String name = tokens[0];
						String suffix = tokens[1];
						String content = tokens[2];
						// Both the bare name and the name plus suffix must be single file names,
						// so neither part can add a path. "map" with ".tmx" passes; "../map" does
						// not.
						if (isPlainFileName(name) && suffix != null && isPlainFileName(name + suffix)) {
							AppUtils.writeString(GameView.getGameView().getCacheFile(name, suffix), content);
						} else {
							DebugLog.logInfo("Ignoring cache file with invalid name:" + name);
						}
					} else if (command == 147) { // map atlas image

						String fileName = tokens[0];
						byte[] data = Base64.decode(tokens[1], Base64.NO_PADDING);
						System.out.println(data.length + "   :" + tokens[1]);
						// Empty data is ignored whatever the name. Otherwise the name is checked
						// before the PNG is written beside the cache file of that name.
						if (data.length > 0 && !isPlainFileName(fileName)) {
							DebugLog.logInfo("Ignoring atlas file with invalid name:" + fileName);
						} else if (data.length > 0) {
							final File targetFile = GameView.getGameView().getCacheFile(fileName, "");
							File parentDir = targetFile.getParentFile();
							final File atlasFile = new File(parentDir, fileName + ".png");
							AppUtils.writeBytes(atlasFile, data);
						}
					} else {
						DebugLog.logInfo("Unknown command:" + (int) command);
					}
				} catch (Throwable t) {
					// Only an IOException ends the session. Any other failure while handling one
					// packet is dropped here: a missing token, a bad number, null tokens after a
					// timeout, or a wrong cast. The loop then reads the next packet.
					if (t instanceof IOException) {
						throw (IOException) t;
					}
				}
			}
		} catch (IOException e) {
			Log.e("WinterSun", e.getMessage(), e);
			player = null;
			// Reconnect only if the session got past the handshake. Each login that passes the
			// version check sets loginRetries back to 5, so the count only runs down across
			// consecutive attempts that fail before that point.
			if (ready && loginRetries-- > 0) {
				try {
					// Waits 1345 ms before starting a new login thread.
					Thread.sleep(1345);
				} catch (Throwable t) {
				}
				startLoginThread();
			} else {
				game.dismissDialog();
				game.showLoginDialog("Internet connection issues! Check your network / signal");
			}
		} catch (Throwable e) {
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
		// Null, empty, "." and ".." name no file inside the folder, so they are rejected up front.
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		// File.getName() returns only the last path element, so a name that still holds a
		// separator differs from it. "a/b" yields "b" and is rejected.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && name.equals(new File(name).getName());
	}

}
