package org.soltetec.wintersunrpg.communications;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.Groups.Group;
import org.soltetec.wintersunrpg.communications.ItemGroups.ItemGroup;
import org.soltetec.wintersunrpg.communications.Items.Item;
import org.soltetec.wintersunrpg.communications.TimeWindows.TimeWindow;
import org.soltetec.wintersunrpg.communications.callback.ItemDescriptionCallback;
import org.soltetec.wintersunrpg.communications.callback.ItemListCallback;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;

public final class ServerConnection implements Runnable {



	private static final int OPCODE_TRADE = 17;
	private static final int COMMAND_32 = 32;
	private static final int COMMAND_33 = 33;
	private static final int COMMAND_45 = 45;
	private static final int COMMAND_46 = 46;
	private static final int EVENT_CODE_47 = 47;
	private static final int COMMAND_48 = 48;
	private static final int COMMAND_49 = 49;
	private static final int OPCODE_RESERVED_J = 50;
	private static final int EVENT_CODE_51 = 51;
	private static final int EVENT_CODE_52 = 52;
	private static final int EVENT_CODE_300 = 300;
	private static final int EVENT_CODE_0 = 0;
	private static final int OPCODE_POSITION = 301;
	private static final int OPCODE_RESERVED_O = 53;
	private static final int COMMAND_302 = 302;
	private static final int OPCODE_RESERVED_P0 = 4;
	private static final int OPCODE_RESERVED_P = 303;
	private static final int OPCODE_RESERVED_Q0 = 5;
	private static final int COMMAND_304 = 304;
	private static final int OPCODE_CHARACTER_STATE = 6;
	private static final int OPCODE_KEEP_ALIVE = 7;
	private static final int OPCODE_LEAVE = 8;
	private static final int COMMAND_16 = 16;
	private static final int OPCODE_RESERVED_V = 10;

	private boolean connected = false;
	private int pendingCommands = 0;
	private int lagCounter = 0;
	private boolean paused = false;
	private EntryComparator commandQueue2 = new EntryComparator();
	private volatile boolean closing = false;
	private boolean allowGuestLogin = true;
	private long lastSendTime2 = 0;
	private int loginRetries = 8;
	private boolean reconnecting = false;
	private String characterName = null;
	private volatile boolean loginSucceeded = false;
	private ConcurrentHashMap<String, Item> itemsByName = new ConcurrentHashMap<>();
	private ConcurrentHashMap<Integer, Item> itemsById = new ConcurrentHashMap<>();
	boolean connectedOnce = false;
	private Player player = null;
	private Player[] nearbyPlayers = new Player[0];
	private ArrayList<TimeWindow> timeWindows = new ArrayList<TimeWindow>();
	private ArrayList<Actor> characterList = new ArrayList<>();
	private ArrayList<String> ignoredNames = new ArrayList<>();
	private boolean busy = false;

	private ItemGroup[] cachedRecords = null;
	private WinterSun game;

	private static final ConcurrentHashMap<String, Runnable> pendingCallbacks2 = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Runnable> pendingErrorCallbacks = new ConcurrentHashMap<>();

	// generic byte- and stringbuffers
	final Vector<String> messageBuffer = new Vector<>();


	boolean endOfMessage;

	final StringBuilder buffer = new StringBuilder();

	int pendingCount;

	private Timer timer;

	private long lastSendTime = 0;
	private Object lock = new Object();
	private long lastMoveTime = 0;
	private int lastMove;
	private String lastLocation = "";


	private Deflater compressor = new Deflater();
	private Inflater decompressor = new Inflater();
	private byte[] inflateBuffer = new byte[2000];
	private Actor currentCharacter;
	private Runnable loginTask;

	private ItemDescriptionCallback callback;

	private ItemListCallback commandCallback;
	private SharedPreferences preferences;

	public class EntryComparator implements Comparator<Item> {

		@Override
		public int compare(Item entry1, Item entry2) {
			// Sorts by price from high to low, and equal prices by display name from A to Z.
			int d = entry2.getPrice() - entry1.getPrice();
			return d != 0 ? d : entry1.getDisplayName().compareTo(entry2.getDisplayName());

		}

	}


	public class Packet {
		Object[] args;
		int i;

		public Packet(int i, Object... args) {
			this.args = args;
			this.i = i;
		}
	}






	public void sendChat(String message) {
		try {
			enqueue(38, message);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * The dictionary must be set on both sides before real traffic flows. Any change to the string
	 * changes the bytes each end of the stream must share.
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

			// The inflater accepts a dictionary only after it has read a stream header that asks
			// for one. So inflate must run before setDictionary, and that order must stay.
			decompressor.setInput(outBuffer, 0, outputLength);
			decompressor.inflate(rawBytes2);
			decompressor.setDictionary(sendDictionary.getBytes());
		} catch (DataFormatException e1) {
			DebugLog.logError(e1);
		}
	}

	public void sendFlag2(boolean b) {
		try {
			enqueue(334, b);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void sendNameOn(String name) {
		try {
			enqueue(333, name, Boolean.TRUE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendCommand(String command2) {
		try {
			enqueue(EVENT_CODE_52, command2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void startLoginThread() {
		busy = true;
		connectedOnce = false;
		Thread t = new Thread(this);
		t.setName(DebugLog.describe("Start login thread"));
		t.start();
	}

	/**
	 * Stop, start and rest share one opcode and differ only in the last argument: 0, 1 or 2.
	 */
	public final void sendCharacterStop(Actor character) {
		try {
			enqueue(OPCODE_CHARACTER_STATE, character.getId(), character.getKind(), 0);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public void sendRemark(String command2) {
		try {
			enqueue(308, command2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void sendMove(int direction, boolean running) {
		if (player != null) {
			try {
				synchronized (player) {
					if (player.getHealth() == 0 && !player.isImmortal()) {
						// The death toast appears only on the first blocked move while paused is
						// false.
						if (!paused) {
							game.showToast("You cannot move when you are dead, you will be resurrected in a few minutes");
						}
						paused = true;
					} else {

						// A move is sent only when the direction changes or the last send was more
						// than 2000 ms ago. This keeps a held direction from flooding the queue.
						if (direction != lastMove || player.getLastMoveSent() < (SystemClock.elapsedRealtime() - 2000)) {
							// A position sync (18) is sent before a turn only between two nonzero
							// directions and only while the location is unchanged since the last
							// send.
							if (direction != lastMove && direction != 0 && lastMove != 0 && player.getLocation().equals(lastLocation)) {
								enqueue(18, player.x, player.y, player.getLocation());
							}
							lastLocation = player.getLocation();
							enqueue(15, direction, running);
							player.setLastMoveSent(SystemClock.elapsedRealtime());
						}
						player.running = running;

						// Directions: 1000 means +x, 2000 means -x, 3000 means -y, 4000 means +y,
						// and 0 stops. Each sets a target 100 units away, so from (50,50) a 3000
						// aims at (50,-50).
						if (direction == 3000) {
							player.targetY = player.y - 100;
							player.targetX = player.x;
						} else if (direction == 4000) {
							player.targetY = player.y + 100;
							player.targetX = player.x;
						} else if (direction == 2000) {
							player.targetX = player.x - 100;
							player.targetY = player.y;
						} else if (direction == 1000) {
							player.targetY = player.y;
							player.targetX = player.x + 100;
						} else if (direction == 0) {
							player.targetX = player.x;
							player.targetY = player.y;
							player.running = false;
							if (player.getLocation().equals(lastLocation)) {
								enqueue(18, player.x, player.y, player.getLocation());
							}
						}
					}
					// These update even when the move was blocked by death.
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
			enqueue(OPCODE_CHARACTER_STATE, character.getId(), character.getKind(), 1);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isLoggingIn() {
		return busy;
	}

	public final void sendCharacterRest(Actor character) {
		try {
			enqueue(OPCODE_CHARACTER_STATE, character.getId(), character.getKind(), 2);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public boolean containsPlayerEntry(Actor actor) {
		for (TimeWindow tm : timeWindows) {
			// A window matches when its end equals the actor id.
			if (tm.getEnd() == actor.getId()) {
				return true;
			}
		}
		return false;
	}

	public final void sendLogout() {
		try {
			enqueueCommand(OPCODE_KEEP_ALIVE);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public final void sendPurchase(Actor character, Item entry) {
		// Check purchase price
		try {
			// The item keyed "gold.txt" stores the gold amount in its tier, and the price is the
			// entry's level requirement. With 10 gold and a price of 3, the item is bought and 7
			// remain. If no gold item exists, the exception is caught and nothing is sent.
			Item goldPiece = itemsByName.get("gold.txt");
			if (goldPiece.getTier() >= entry.getLevelRequired()) {
				enqueue(35, character.getId(), entry.getKey());

				// Subtract purchase price
				goldPiece.setTier(goldPiece.getTier() - entry.getLevelRequired());
				Item existingitem = itemsByName.get(entry.getKey());
				if (existingitem == null) {
					addItem(entry);
				} else {
					existingitem.setTier(existingitem.getTier() + 1);
				}
			}
		} catch (Throwable e1) {
			DebugLog.logError(e1);
		}
	}

	public boolean containsCharacter(Actor character) {
		for (Actor c : characterList) {
			if (c.getId() == character.getId()) {
				return true;
			}
		}
		return false;
	}


	public final void sendUseItem(Actor character, Item item) {
		try {
			enqueue(25, character.getId(), character.getKind(), item.getKey());
		} catch (IOException e) {
			DebugLog.logError(e);
		}

	}

	public final void sendCharacterDetails() {
		try {
			enqueue(327, currentCharacter.getId());
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public boolean isStopped() {
		return loginSucceeded;
	}

	public final void sendGiveItem(Actor character, ItemGroup record) {
		try {
			enqueue(28, character.getId(), character.getKind(), record.getCode());
		} catch (IOException e) {
			DebugLog.logError(e);
		}

	}

	public void sendStringArray(String[] array, ItemDescriptionCallback callback) {
		this.callback = callback;
		try {
			enqueue(329, array);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendRefresh2() {
		try {
			enqueueCommand(OPCODE_RESERVED_J);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendPosition(Group row) {
		try {
			// Sent as a single "count,limit" string.
			enqueue(OPCODE_POSITION, row.count + "," + row.limit);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}


	public void sendNpcTalk(ItemGroup npc2, NPC npc) {
		try {
			// The order is select (31), stop action (22), then talk (30). Cached records are
			// cleared even if sending fails.
			enqueue(31, npc2.getCode());
			ignoredNames.remove(npc2.getCode());
			enqueueCommand(22);
			enqueue(30, npc.getId());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		cachedRecords = null;
	}

	public void sendTimestamp(long timestamp) {
		try {
			enqueue(309, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendRemoveItem(Item item, int id) {
		try {
			// The removal is queued before local state changes. If queuing throws, the item maps
			// stay as they were.
			enqueue(46, id);
			itemsById.remove(id);
			addItem(item);
			WinterSun.getInstance().refreshEquipmentIcon();
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	public final void startCreateAccountThread() {
		connectedOnce = true;
		Thread t = new Thread(this);
		t.setName(DebugLog.describe("Create Account Thread(start login thread)"));
		t.start();
	}

	public void sendPing() {
		try {
			enqueueCommand(COMMAND_32);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void sendNotice(String sneer) {
		try {
			enqueue(42, sneer);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	public void sendLogin(String login) {
		try {
			enqueue(EVENT_CODE_300, login);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendSave() {
		try {
			enqueueCommand(EVENT_CODE_51);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendStopAction() {
		try {
			enqueueCommand(22);
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	public void sendNameOff(String name) {
		try {
			enqueue(333, name, Boolean.FALSE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendQuit2() {
		try {
			enqueueCommand(328);
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}


	public final boolean requestBuy(Item itemRecord, Runnable callback, Runnable errorCallback) {
		// getMaxStack is compared with the player's level. A null player throws here, and this
		// line is outside the try.
		if (itemRecord.getMaxStack() > player.getLevel()) {
			WinterSun.getInstance().showToast("Your level is too low");
			return false;
		} else {
			try {
				// Callbacks are keyed by item key in static maps shared by all connections. A
				// second request for the same key replaces the first.
				pendingCallbacks2.put(itemRecord.getKey(), callback);
				pendingErrorCallbacks.put(itemRecord.getKey(), errorCallback);
				Actor target = game.getSelectedCharacter();
				if (target == null) {
					// With no selected character, the player is the target.
					target = getPlayer();
				}
				enqueue(43, itemRecord.getKey(), target.getId(), target.getKind());
			} catch (Throwable e) {
				DebugLog.logError(e);
			}

			// The event is posted even if queuing failed.
			EventBus.getDefault().post(new ItemEvent(itemRecord));
			return true;
		}
	}

	public void sendHeartbeat(long timestamp) {
		try {
			enqueue(313, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendSeed(long timestamp) {
		try {
			enqueue(310, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		// Polls every 100 ms until the game reports a connection, then waits another 500 ms.
		// Interrupts are ignored.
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
		// connectedOnce picks the path: startLoginThread clears it to log in, and
		// startCreateAccountThread sets it to create an account.
		if (!connectedOnce) {
			login();
		} else {
			createAccount();
		}
	}

	public void sendKeepAlive() {
		try {
			enqueue(312, "");
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * The output buffer holds twice the char count. Deflate without finish may keep input inside
	 * the deflater and return zero, and this method then returns null. An empty string also gives
	 * null.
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

	public void sendLeave() {
		try {
			enqueue(44, "");
		} catch (IOException e) {
			Log.e("wintersun", e.getMessage(), e);
		}
	}

	/**
	 * Reads one message: fields are split by tab (0x09) and the message ends at a zero byte. For
	 * example "a\tb\0" gives {"a","b"} and "a\t\0" gives {"a",""}. A zero byte with no field
	 * before it gives null. This method reuses instance buffers, so calls must not overlap.
	 */
	public final String[] readTokens(final DataInputStream in) throws IOException {

		messageBuffer.clear();
		buffer.delete(0, buffer.length());
		endOfMessage = false;
		boolean validChar = false;
		while (!endOfMessage) {
			pendingCount = in.read();
			// At end of stream any partial field still in the buffer is dropped. Fields already
			// collected are returned.
			if (pendingCount == -1) {
				break;
			}

			if (pendingCount == 0x09) {
				validChar = true;
			}
			if (pendingCount == 0x09 || pendingCount == 0) {
				if (validChar) {
					String value = unescape(buffer.toString());
					// Only strings of 1 to 99 chars are interned, so large payloads never enter
					// the intern pool.
					if (value.length() < 100 && value.length() > 0) {
						// Permit pushing strings to the Perm heap only if they are small.
						value = value.intern();
					}
					messageBuffer.add(value);
					buffer.delete(0, buffer.length());
				}
			} else {
				// Each byte becomes one char with no charset decoding. Any further decoding is
				// left to unescape.
				buffer.append((char) pendingCount);
				validChar = true;
				// An oversized field is thrown away, but reading goes on. The rest of the message
				// still arrives as later fields.
				if (buffer.length() > 500000) {
					// Bad data.
					Log.d("WinterSun", "Communications buffer overrun - discarding data:" + buffer.toString());
					buffer.delete(0, buffer.length());
				}
			}
			if (pendingCount == 0) {
				endOfMessage = true;
			}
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


}
