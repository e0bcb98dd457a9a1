package org.soltetec.wintersunrpg.communications;

import android.graphics.Point;
import android.util.Log;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import app.group.ItemGroup;
import app.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.callback.ItemDescriptionCallback;
import org.soltetec.wintersunrpg.communications.callback.ItemListCallback;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.layers.BlockedTile;
import org.soltetec.wintersunrpg.layers.LayerType;
import org.soltetec.wintersunrpg.layers.MapLink;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.TreeNode;
import org.soltetec.wintersunrpg.utils.UiListener;
import org.soltetec.wintersunrpg.views.GameView;

public final class ServerConnection implements Runnable {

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
    private static final int COMMAND_38 = 38;
    private static final int COMMAND_39 = 39;
    private static final int COMMAND_40 = 40;
    private static final int COMMAND_41 = 41;
    private static final int COMMAND_42 = 42;
    private static final int COMMAND_43 = 43;
    private static final int COMMAND_44 = 44;
    private static final int COMMAND_45 = 45;
    private static final int COMMAND_48 = 48;
    private static final int COMMAND_49 = 49;
    private static final int COMMAND_62 = 62;
    private static final int COMMAND_115 = 115;
    private static final int COMMAND_302 = 302;

    private static final ConcurrentHashMap<Actor, Runnable> characterCallbacks = new ConcurrentHashMap<Actor, Runnable>();
    private static final ConcurrentHashMap<String, Runnable> itemCallbacks = new ConcurrentHashMap<String, Runnable>();

    private static final ConcurrentHashMap<Long, Runnable> entityCallbacks = new ConcurrentHashMap<Long, Runnable>();
    private static final ConcurrentHashMap<String, Set<UiListener>> listenersByKey = new ConcurrentHashMap<String, Set<UiListener>>();

    private DataOutputStream out;

    private Socket socket;
    private String cryptKey = "YOUR_CRYPT_KEY";

    private boolean connected = false;

    private int counter = 0;

    private boolean allowGuestLogin = true;

    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

    private volatile boolean loginSucceeded = false;
    private boolean disconnecting = false;

    private ItemListCallback commandCallback;
    private ConcurrentHashMap<String, String> signTexts = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, Item> itemsByName = new ConcurrentHashMap<String, Item>();
    private ConcurrentHashMap<String, Item> itemsByKey = new ConcurrentHashMap<String, Item>();

    private ConcurrentHashMap<String, TreeNode> craftRecipes = new ConcurrentHashMap<String, TreeNode>();
    private ConcurrentHashMap<String, ItemGroup> npcDataByKey = new ConcurrentHashMap<String, ItemGroup>();

    private ConcurrentHashMap<Integer, Item> itemsById = new ConcurrentHashMap<Integer, Item>();
    private ConcurrentHashMap<Long, List<String>> friendLists = new ConcurrentHashMap<Long, List<String>>();
    private HashSet<Integer> pendingIds = new HashSet<Integer>();
    boolean connectedOnce = false;

    private ItemDescriptionCallback callback;
    private Player player = null;

    private Player[] nearbyPlayers = new Player[0];

    private BlockedTile[] blockedTiles = new BlockedTile[0];
    private ArrayList<Runnable> pendingCallbacks = new ArrayList<Runnable>();
    private ArrayList<Runnable> deferredTasks = new ArrayList<Runnable>();

    private Actor currentCharacter;
    private ArrayList<Player> playerList = new ArrayList<Player>();
    private ArrayList<Actor> characterList = new ArrayList<Actor>();
    private ArrayList<String> ignoredNames = new ArrayList<String>();

    private boolean inGame = false;
    private Runnable loginTask;

    String currentTarget = null;

    private ItemGroup[] cachedRecords = null;
    int pendingCount;
    final Vector<String> messageBuffer = new Vector<String>();
    final StringBuilder buffer = new StringBuilder();
    boolean busy;

    private boolean closed = false;
    private String disconnectReason = "Unknown";
    private final LinkedList<Packet> commandQueue = new LinkedList<Packet>();
    private Object lock = new Object();

    private WinterSun game;

    /**
     * One queued outgoing command. args is null for commands sent through enqueueCommand.
     */
    public class Packet {
        int code;
        Object[] args;

        public Packet(int code, Object... args) {
            this.args = args;
            this.code = code;
        }
    }

    public void sendPlayerText(String text) {
        try {
            enqueue(303, text);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }
    }

    /**
     * The tier of the "gold.txt" item is the gold amount, and it is 0 when no such item is held.
     */
    public int getGold() {
        Item gold = itemsByName.get("gold.txt");
        if (gold != null) {
            return gold.getTier();
        }
        return 0;
    }

    /**
     * Higher quantity first, and equal quantities fall back to display name in ascending order:
     * quantities 5 and 2 put the 5 first.
     */
    public class EntryComparator implements Comparator<Item> {

        @Override
        public int compare(Item object1, Item object2) {
            int r = object2.getQuantity() - object1.getQuantity();
            if (r != 0) {
                return r;
            }
            return object1.getDisplayName().compareTo(object2.getDisplayName());
        }
    }

    private EntryComparator commandQueue2 = new EntryComparator();

    public void sendText2(String text) {
        try {
            enqueue(COMMAND_302, text);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public final void sendQuit() {
        try {
            enqueueCommand(306);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public void sendRequestById(long id) {
        try {
            enqueue(COMMAND_48, id);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public Item getItem(String name) {
        return itemsByName.get(name);
    }

    public void sendStrings(String[] variables) {
        try {
            enqueue(330, variables);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public Item getItemByKey(String key) {
        return itemsByKey.get(key);
    }

    final public void sendChangeMap(MapLink where) {
        try {
            System.out.println("Change map request:" + where.name);
            // A null map name only logs a trace, and the request is still sent.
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
        Item item = itemsByKey.get(key);

        if (item != null && listener != null) {
            listener.handle(item);
            return;
        } else if (listener != null) {
            // Locking on the map makes get, add and put one step, so two callers for the same key
            // cannot lose each other's listener. The set ignores a listener added twice.
            synchronized (listenersByKey) {
                Set<UiListener> listeners = listenersByKey.get(key);
                if (listeners == null) {
                    listeners = new HashSet<UiListener>();
                }
                listeners.add(listener);
                listenersByKey.put(key, listeners);
            }
        }

        // The request is sent again even when listeners for this key are already waiting, and also
        // when the item is known but no listener was given.
        try {
            enqueue(COMMAND_23, key);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized because pendingIds is a plain HashSet.
     */
    public synchronized void requestMapArea(int x, int y, LayerType size) {
        if (!size.equals(LayerType.IS_CACHED) && connected) {
            return;
        }
        if (player != null && GameView.getGameView() != null
                && GameView.getGameView().getLayers() != null) {
            // Each area is requested only once, keyed by its position on the map
            int key = GameView.getGameView().getLayers()[0].width * y + x;
            if (size.getSize() == 0) {
                key = (int) player.getX() + (int) player.getY() * GameView.getGameView().getLayers()[0].width;
            }
            if (!pendingIds.contains(key)) {
                // pendingIds is capped at 10000 entries. Once cleared, any area may be requested
                // again.
                if (pendingIds.size() > 10000) {
                    pendingIds.clear();
                    DebugLog.logInfo("Clearing request cache");
                }
                pendingIds.add(key);
                DebugLog.logInfo("REquesting map: x=" + x + "   y=" + y + "   size:" + size.getSize());
                try {
                    enqueue(339, x, y, size.getSize());
                } catch (IOException e) {
                    DebugLog.logError(e);
                }
            }
        }
    }

    /**
     * The map values are copied to a fresh array, so sorting leaves itemsByName untouched.
     */
    public Item[] getSortedItems() {
        Item[] items = itemsByName.values().toArray(new Item[0]);
        Arrays.sort(items, commandQueue2);
        return items;
    }

    private Inflater decompressor = new Inflater();
    private byte[] inflateBuffer = new byte[2000];

    /**
     * The Inflater and the 2000-byte buffer are shared, so calls must not overlap. One inflate
     * call is made per input, and its bytes become the string.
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
        }
        return new String(b1);
    }

    public BlockedTile[] getVisibleLayers() {
        return blockedTiles;
    }

    public void sendRequest(String text) {
        try {
            enqueue(COMMAND_41, text);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }


    /**
     * currentCharacter must be set. A null one throws past the IOException handler.
     */
    public void sendFlag(boolean flag) {
        try {
            enqueue(326, currentCharacter.getId(), flag);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public final void sendRequestLong(long code) {
        try {
            enqueue(320, code);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }


    /**
     * The fixed slash commands come first, followed by the name of every player GameWorld
     * currently returns.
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
     * Only the latest callback is kept. With recipes already cached it is called at once on the
     * calling thread.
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

    public ItemGroup getRecord(String code) {
        return npcDataByKey.get(code);
    }

    public final void sendMove(int x, int y) {
        try {
            enqueue(COMMAND_21, x, y);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public final Player getPlayer() {
        return player;
    }


    public final void sendPlayerRequest(Player target) {
        try {
            enqueue(323, target.getId());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public List<String> getNamesForKey(long key) {
        return friendLists.get(key);
    }

    /**
     * Clears the buffered message state only, and leaves queued outgoing commands in place.
     */
    public void reset() {
        messageBuffer.clear();
        buffer.delete(0, buffer.length());
        busy = false;
        pendingCount = 0;
    }

    /**
     * The second command follows the first in queue order and is sent only for active characters.
     */
    public final void sendCharacterState(Actor character) {
        try {
            enqueue(8, character.getId(), character.isActive());
            if (character.isActive()) {
                enqueue(COMMAND_30, character.getId());
            }
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    public void requestDisconnect() {
        try {
            enqueueCommand(321);
        } catch (Throwable e) {
            DebugLog.logError(e);
        }

    }

    /**
     * The server is asked only when the record is absent or has no tag. Otherwise onLoaded runs at
     * once on this thread. A later call for the same code replaces the stored callback.
     */
    public final void requestRecord(ItemGroup group, Runnable onLoaded) {
        ItemGroup existing = npcDataByKey.get(group.getCode());
        if (existing == null || existing.getTag() == null) {
            if (onLoaded != null) {
                itemCallbacks.put(group.getCode(), onLoaded);
            }

            try {
                enqueue(COMMAND_27, group.getCode());
            } catch (IOException e) {
                Log.e("wintersun", e.getMessage(), e);
            }

        } else if (onLoaded != null) {
            onLoaded.run();
        }

    }

    public void sendAction(String action) {
        try {
            enqueue(COMMAND_39, action);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    final public boolean tradeItem(Actor npc, Item item) {
        try {
            Item placeholder = itemsByName.get(item.getKey());

            if (placeholder.getTier() > 0) {
                enqueue(37, npc.getId(), item.getKey());
                Item gold = itemsByName.get("gold.txt");
                // Sale refund is levelRequired / 1.5, truncated, with a minimum of 1. Level 10
                // gives 6 gold, and level 1 gives 0, which is raised to 1.
                int returnGold = (int) (WinterSun.getInstance().getConnection().getItemByKey(item.getKey()).getLevelRequired()
                        / 1.5);
                if (returnGold == 0) {
                    returnGold = 1;
                }

                gold.setTier(gold.getTier() + returnGold);
                // getTier() serves as the held count here. When it reaches 0 the item is dropped
                // and false is returned, with no ItemEvent posted. Every other path returns true.
                placeholder.setTier(placeholder.getTier() - 1);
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
     * Unlike enqueue, this queues even before login. It is used for commands with no arguments, so
     * Packet.args is null.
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

        synchronized (commandQueue) {
            commandQueue.addLast(new Packet(code, args));
        }

        // The queue and the wake-up signal use separate monitors, so the packet is already queued
        // when waiters on lock are woken.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Only one callback is kept per character id, and a newer request replaces it.
     */
    public final void requestCharacter(Actor character, Runnable callback) {
        entityCallbacks.put(character.getId(), callback);

        try {
            enqueue(COMMAND_36, character.getId());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Same framing as writePacket, but the values are neither escaped nor checked for tabs, use
     * the platform default charset, and no closed check is made. Callers must pass non-null values
     * free of tab and NUL.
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

    public String getStringValue(String key) {
        return signTexts.get(key);
    }

    /**
     * Fields go out as text after a two-byte command id and are separated by tab (9), and the
     * packet ends with a 0 byte. A null element fails at toString(). Locking on out keeps packets
     * written from different threads from interleaving.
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
                // mark is always '.' and large values are grouped: 1234.5678 becomes "1,234.568".
                if (thing instanceof Double) {
                    str = numberFormat.format((Double) thing);
                } else if (thing instanceof Float) {
                    str = numberFormat.format((Float) thing);
                }
                // An empty value is sent as a single space, so no field is ever empty between
                // separators.
                if (str.length() == 0) {
                    str = " ";
                }
                // Tab is the field separator, so any tab left in a value is turned into a space
                // rather than starting a new field.
                if (str.contains("\t")) {
                    System.err.println("Warning, \t found in data segment for command: " + commandId + " - correcting");
                    str = str.replace("\t", " ");
                }
                // Characters outside Latin-1 cannot be encoded and reach the server as '?'.
                out.write(str.getBytes("ISO-8859-1"));
                first = false;
            }
            out.write((int) 0);
            out.flush();
        }
    }

    /**
     * Only one callback is kept per character, and a newer request replaces it.
     */
    final public void requestCharacterInfo(Actor character, Runnable callback) {
        characterCallbacks.put(character, callback);

        try {
            enqueue(304, character.getId());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * Only the command id and the 0 terminator are written. There is no closed check.
     */
    public final void writeEmptyPacket(int commandId) throws IOException {
        synchronized (out) {
            out.writeShort(commandId);
            out.write((int) 0);
            out.flush();
        }

    }

    public final void requestMapRefresh(final Runnable loginTask) {
        try {
            enqueueCommand(322);
            this.loginTask = loginTask;
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * The task is stored before its command is queued.
     */
    final public void queueTask(Runnable task) {
        pendingCallbacks.add(task);
        try {
            enqueueCommand(COMMAND_33);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendStringArray(String[] strings) {
        try {
            enqueue(307, strings);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }


    }

    /**
     * Returns a copy, so callers cannot change playerList.
     */
    public Player[] getPlayers() {
        return playerList.toArray(new Player[playerList.size()]);
    }

    public void sendScreenSize() {
        try {
            GameView view = game.getMapView();
            if (view != null && isStopped()) {
                enqueue(338,
                        view.getScreenWidthBlocks(),
                        view.getScreenHeightBlocks()
                );

            }
        } catch (Throwable e) {
            DebugLog.logError(e);
        }

    }

    public void sendRefresh() {
        try {
            enqueueCommand(336);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendItemAt(Item item, Point point, boolean flag) {
        try {
            enqueue(331, BooleanStrings.formatFlag(flag), point.x, point.y, item.getKey());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the first matching entry is removed. cachedRecords is always cleared, even if the send
     * failed.
     */
    public void removeFromList(ItemGroup group) {
        try {
            enqueue(COMMAND_29, group.getCode());
            ignoredNames.remove(group.getCode());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        cachedRecords = null;
    }

    public boolean isIgnored(String name) {
        return ignoredNames.contains(name);
    }

    /**
     * currentCharacter must be set. A null one throws past the IOException handler.
     */
    public final void sendItemCount(Item item) {
        try {
            enqueue(325, currentCharacter.getId(), item.getKey(), item.getTier());
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * The local list changes only if enqueue did not throw. Before login nothing is sent, yet the
     * list is still updated. cachedRecords is always cleared.
     */
    public void addToList(ItemGroup group) {
        try {
            enqueue(COMMAND_28, group.getCode());
            if (!ignoredNames.contains(group.getCode())) {
                ignoredNames.add(group.getCode());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        cachedRecords = null;
    }

    public boolean isReady() {
        return disconnecting;
    }

    /**
     * currentCharacter must be set. A null one throws past the IOException handler.
     */
    public final void sendBoolFlag(boolean flag) {
        try {
            enqueue(324, currentCharacter.getId(), flag);
        } catch (IOException e) {
            Log.e("wintersun", e.getMessage(), e);
        }

    }

    /**
     * When going idle, the direction command is queued before the idle flag, so it reaches the
     * server first.
     */
    public void setAfk(boolean afk) {
        try {
            if (afk) {
                sendDirection(0, false);
            }
            enqueue(47, afk);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void setUpdatesEnabled(boolean enabled) {
        this.allowGuestLogin = enabled;
    }
}
