/*
 * Keeps the live state of one game map: static registries of players, NPCs, decals, looping
 * decals, layer effects and map chunks, plus a singleton that applies server updates to them. Each
 * registry pairs a locked collection with a cached array snapshot. Mutators change the collection
 * and null the snapshot, and getters rebuild it on demand. Instance methods take server messages
 * for positions, combat, speech and chat, turn them into actor changes, event-bus posts,
 * notifications and stereo sound, and reload the map. setLocalPlayer must run before most instance
 * methods, because they read localPlayer or getLocalPlayer() without a null test.
 */
package org.soltetec.wintersunrpg.gamestate;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import effects.Decal;
import effects.Leaf;
import effects.Snowflake;
import effects.Sparkle;

import app.group2.Group;
import app.group2.Member;
import objects.Toggle;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.CharacterRelations;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.characters.npcs.UnknownNPC;
import org.soltetec.wintersunrpg.characters.players.UnknownPlayer;
import org.soltetec.wintersunrpg.eventbus.CharacterUpdateEvent;
import org.soltetec.wintersunrpg.eventbus.TimedTextEvent;
import org.soltetec.wintersunrpg.layers.LayerData;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.utils.IntegerCache;
import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.views.gl.GameRenderer;

public final class GameWorld {

    /**
     * Players on the current map, keyed by id; getPlayers copies its values into cachedPlayers.
     */
    private static final Map<Long, Player> playersById = new ConcurrentHashMap<Long, Player>();

    /**
     * Every player passed to addPlayer stays here after removePlayer and after loadMap clears
     * playersById, so findPlayer can still resolve the id; only forgetPlayer and reset drop
     * entries.
     */
    private static final Map<Long, Player> recentPlayersById = new ConcurrentHashMap<Long, Player>();
    private static final Map<Long, NPC> npcsById = new ConcurrentHashMap<Long, NPC>();

    /**
     * Holds the same NPCs as npcsById, in snapshot order: addNpc(NPC) puts fleeing, invulnerable
     * or dead NPCs at the front and the rest at the back.
     */
    private static final LinkedList<NPC> npcList = new LinkedList();
    /**
     * Newest first. addDecal keeps it at no more than 246 entries.
     */
    private static final LinkedList<Decal> decalList = new LinkedList();

    /**
     * Newest first, like decalList; addLoopingDecal caps it at 151 entries.
     */
    private static final LinkedList<Decal> loopingDecalList = new LinkedList();

    /**
     * Chunks in insertion order; findChunk returns the first match in this order.
     */
    private static final ArrayList<Group> chunkList = new ArrayList<Group>(10);
    /**
     * Oldest first: addLayerChange appends at the end and trims from index 0.
     */
    private static final ArrayList<LayerData> effectList = new ArrayList<LayerData>(10);
    // lookup of tiles and the tile models
    private static Hashtable<Integer, Member> tileIndex = new Hashtable<Integer, Member>();
    /**
     * Each cached array is a snapshot built by its getter and handed to every caller until a
     * mutator sets it to null, so callers share it and must not write into it.
     */
    private static LayerData[] cachedEffects;
    private static NPC[] cachedNpcs;
    private static Player[] cachedPlayers;
    private static Group[] cachedChunks;
    private static Decal[] cachedDecals;
    private static Decal[] cachedLoopingDecals;

    private static GameWorld instance = null;

    /**
     * Actor registration in addNpc and addGroundItem and the snapshot copy in getPlayers each hold
     * this lock, so they run one at a time.
     */
    public final static Object stateLock = new Object();

    /**
     * The three particle pools are sized here, filled once by the constructor, and reset together
     * by onWeatherChanged and stopAllChannels.
     */
    public final static Sparkle[] sparkles = new Sparkle[50];

    public final static Snowflake[] snowflakes = new Snowflake[40];

    public final static Leaf[] leaves = new Leaf[38];

    /**
     * Sorts decals by ascending tile value.
     */
    final static TileComparator comparator = new TileComparator();

    /**
     * Map switches drawn by the renderer. Nothing sends any, so there are none.
     */
    private static final Toggle[] toggles = new Toggle[0];

    public Player localPlayer;
    public Actor selectedTarget;

    private final WinterSun game;
    /**
     * Set by setServerTimeOffset and returned unchanged by getServerTime.
     */
    public long serverTime = 0L;

    /**
     * elapsedRealtime when a pause began; 0 means no pause is running. setLatency clears it and
     * getIdleTime reads it.
     */
    private long pauseStartedAt = 0L;
    private long idleMillis;

    String lastText = "";

    /**
     * Formats whole numbers in the local player's own attack log, for example 7.6 becomes "8".
     */
    private NumberFormat integerFormat = NumberFormat.getInstance();
    private NumberFormat decimalFormat;

    private WorldTickThread timerThread;
    private GameLoopThread gameThread;


    /**
     * Needs GameView.getGameView() to exist already. getInstance calls this at most once, so the
     * two background threads start only once through it.
     */
    public GameWorld() {
        this.game = GameView.getGameView().getWinterSun();

        integerFormat.setMaximumFractionDigits(0);

        decimalFormat = NumberFormat.getInstance();
        // Up to one decimal and no forced zeros: 12.34 prints "12.3", 12.0 prints "12". Used for
        // damage taken by the local player.
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setMinimumFractionDigits(0);


        for (int a = 0; a < sparkles.length; a++) {
            sparkles[a] = new Sparkle();
        }
        for (int a = 0; a < snowflakes.length; a++) {
            snowflakes[a] = new Snowflake();
        }

        for (int a = 0; a < leaves.length; a++) {
            // Each leaf gets its own index and the pool size, 38.
            leaves[a] = new Leaf(a,leaves.length);
        }



        // The threads start only after every pool slot has been filled.
        timerThread = new WorldTickThread();
        timerThread.setName("Main timer thread");
        timerThread.start();
        gameThread = new GameLoopThread();
        gameThread.start();
    }


    /**
     * Returns the cached snapshot when one exists. Otherwise it copies chunkList under its lock
     * and stores the copy for later callers. addGroup, loadMap and reset null it.
     */
    public static final Group[] getGroups() {
        Group[] chunks = cachedChunks;
        if (chunks != null) {
            return chunks;
        }
        // The copy is taken under the list lock, so it never sees a half-finished add; the store
        // happens after the lock is released.
        synchronized (chunkList) {
            chunks = chunkList.toArray(new Group[chunkList.size()]);
        }
        cachedChunks = chunks;
        return chunks;
    }

    public static final Decal[] getLoopingDecals() {
        Decal[] decals = cachedLoopingDecals;
        if (decals != null) {
            return decals;
        }
        synchronized (loopingDecalList) {
            decals = loopingDecalList.toArray(new Decal[loopingDecalList.size()]);
        }
        cachedLoopingDecals = decals;
        return decals;
    }

    /**
     * Clears actors, decals and effects and drops every snapshot. chunkList and tileIndex are
     * kept, so getChunks() rebuilds the same chunks.
     */
    public static final void reset() {

        recentPlayersById.clear();
        playersById.clear();
        npcsById.clear();
        synchronized(npcList) {
            npcList.clear();
        }
        synchronized (decalList) {
            decalList.clear();
        }
        synchronized (loopingDecalList) {
            loopingDecalList.clear();
        }
        synchronized (effectList) {
            effectList.clear();
        }

        cachedDecals = null;
        cachedLoopingDecals = null;
        cachedEffects = null;
        cachedNpcs = null;
        cachedPlayers = null;
        cachedChunks = null;
    }

    public static final void forgetPlayer(Player player) {
        // Drops only the recent-player entry that findPlayer falls back to; playersById is left as
        // it is.
        recentPlayersById.remove(Long.valueOf(player.id));
    }

    public static final void removeDecal(Decal decal) {
        synchronized (decalList) {
            decalList.remove(decal);
            cachedDecals = null;
        }
    }

    public static final void removeNpc(NPC npc) {
        synchronized (npcsById) {
            // Removes the id from the map first and uses the stored instance to remove it from
            // npcList. That way the list loses the registered object even when npc is a different
            // instance with the same id.
            Object existingNpc = npcsById.remove(Long.valueOf(npc.getId()));
            if (existingNpc != null) {
                synchronized (npcList) {
                    npcList.remove(existingNpc);
                }
            }
            cachedNpcs = null;
        }
    }

    public static final void removeEffect(LayerData effect) {
        synchronized (effectList) {
            effectList.remove(effect);
            cachedEffects = null;
        }
    }

    public static final void removePlayer(Player player) {
        // recentPlayersById is kept, so findPlayer still returns this player until forgetPlayer or
        // reset.
        synchronized (playersById) {
            playersById.remove(Long.valueOf(player.id));
            cachedPlayers = null;
        }
    }

    public static final void removeLoopingDecal(Decal decal) {
        synchronized (loopingDecalList) {
            loopingDecalList.remove(decal);
            cachedLoopingDecals = null;
        }
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, 2.49 gives 2. A null value fails on
     * unboxing, and NaN or infinity make the BigDecimal constructor throw.
     */
    public static final int roundToInt(Double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
        return bd.intValue();
    }

    public static final void addDecal(Decal decal) {
        synchronized (decalList) {
            // A decal already in the list is ignored. Otherwise the oldest entry is dropped before
            // the new one goes to the front, so 246 entries become 245 plus the new one.
            if (!decalList.contains(decal)) {
                if (decalList.size() > 245) {
                    decalList.removeLast();
                }
                decalList.addFirst(decal);
                cachedDecals = null;
            }
        }
    }

    public static final void addLayerChange(LayerData effect) {
        synchronized (effectList) {
            if (!effectList.contains(effect)) {

                // With more than 550 entries the oldest one is removed before appending, so the
                // list holds at most 551 before the cleanup below.
                if (effectList.size() > 550) {
                    effectList.remove(0);
                }
                effectList.add(effect);
                try {

                    // Do some cleanup
                    if (cachedEffects != null) {
                        // Only effects in the last snapshot are checked, and seed is used as an
                        // expiry time in epoch milliseconds: an effect whose seed is earlier than
                        // now is removed. If no getter has run since the previous change,
                        // cachedEffects is null and nothing is pruned.
                        for (LayerData data : cachedEffects) {
                            if (System.currentTimeMillis() > data.seed) {
                                effectList.remove(data);
                            }
                        }
                    }

                } catch (Throwable t) {
                    // A failure during cleanup is logged and the new effect stays added.
                    DebugLog.logError(t);
                }

                cachedEffects = null;
            }
        }
    }

    /**
     * The player goes into both maps, so it stays findable through recentPlayersById after a later
     * removePlayer.
     */
    public static final void addPlayer(Player player) {
        synchronized (playersById) {
            playersById.put(player.getId(), player);
            recentPlayersById.put(player.getId(), player);
            cachedPlayers = null;
        }
    }

    public static final void addGroup(Group group) {
        synchronized (chunkList) {
            chunkList.add(group);

            // index the chunk's tiles by their position

            for (Member model : group.members) {
                // The key is index plus layer 4's baseId times weight. getTile builds the same key
                // from x + y * scrollMask, so lookups match only when scrollMask equals that
                // baseId. For example, index 3, weight 2 and baseId 100 give key 203, and
                // getTile(3, 2, 100) finds it.
                int xc = model.index;
                int yc = WinterSun.getInstance().getMapView().getLayers()[4].baseId * model.weight;
                // A second member with the same key replaces the first in the index.
                tileIndex.put(xc + yc, model);
            }
            cachedChunks = null;
        }
    }

    public static final void addLoopingDecal(Decal decal) {
        synchronized (loopingDecalList) {
            // A decal already present is ignored; the oldest is dropped from the back before the
            // new one goes to the front.
            if (!loopingDecalList.contains(decal)) {
                // Same bound as addDecal, at a smaller size: at most 151 entries.
                if (loopingDecalList.size() > 150) {
                    loopingDecalList.removeLast();
                }
                loopingDecalList.addFirst(decal);
                cachedLoopingDecals = null;
            }
        }
    }

    public static final Decal[] getDecals() {
        Decal[] decals = cachedDecals;
        if (decals != null) {
            return decals;
        }
        synchronized (decalList) {
            decals = decalList.toArray(new Decal[decalList.size()]);
        }
        cachedDecals = decals;
        return decals;
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still build a single instance and
     * start its threads once.
     */
    public static final synchronized GameWorld getInstance() {
        if (instance == null) {
            instance = new GameWorld();
        }
        return instance;
    }

    public static final Toggle[] getToggles() {
        return toggles;
    }

    /**
     * A new weather starts its particles from fresh spots.
     */
    public final void onWeatherChanged() {
        for (Sparkle sparkle : sparkles) {
            sparkle.reset();
        }
        for (Snowflake snowflake : snowflakes) {
            snowflake.reset();
        }
        for (Leaf leaf : leaves) {
            leaf.reset();
        }
    }

    public static final NPC[] getNpcs() {
        NPC[] npcs = cachedNpcs;
        if (npcs != null) {
            return npcs;
        }
        if (npcs == null) {
            synchronized (npcList) {
                // Copies under the list lock and stores the snapshot before leaving it. removeNpc,
                // addNpc and loadMap null it.
                npcs = npcList.toArray(new NPC[0]);
                cachedNpcs = npcs;
            }
        }
        return npcs;
    }

    public static final Player[] getPlayers() {
        Player[] players = cachedPlayers;
        if (players != null) {
            return players;
        }

        if (players == null) {
            // The copy and the store are made under the same locks the mutators hold, so a
            // snapshot cannot be stored after a mutator has cleared it. The array grows if the
            // map grew after size() was read.
            synchronized (stateLock) {
                synchronized (playersById) {
                    players = playersById.values().toArray(new Player[ playersById.size() ]);
                    cachedPlayers = players;
                }
            }
        }
        return players;
    }

    public static final Player getPlayerById(long id) {
        // Reads the concurrent map without a lock; the long id is boxed for the lookup.
        return playersById.get(id);
    }

    public static final NPC getNpcById(long id) {
        return npcsById.get(id);
    }

    public static final LayerData[] getEffects() {
        LayerData[] effects = cachedEffects;
        if (effects != null) {
            return effects;
        }
        synchronized (effectList) {
            effects = effectList.toArray(new LayerData[effectList.size()]);
        }
        cachedEffects = effects;
        return effects;
    }

    /**
     * Checks current players first, then players remembered by addPlayer, so a player removed from
     * the map can still be named in chat or combat messages.
     */
    public static final Player findPlayer(long id) {
        Player p = playersById.get(id);
        if (p == null) {
            return recentPlayersById.get(id);
        }
        return p;
    }

    /**
     * The x argument is compared with getX() and y with getY(). Actors with difficulty above
     * 1.1 are offset by one tile (x and y are in tiles) toward lower y on that second axis, where
     * they are drawn taller. Keep this pairing and the offset the same in every test below.
     */
    public static final Actor findEntityAt(double x, double y) {
        // Find the nearest NPC or player close to this point.

        NPC[] npcs = getNpcs();
        Player[] players = getPlayers();

        // An NPC can be added twice, once by each test below; a duplicate does not change which
        // actor is nearest.
        ArrayList<Actor> entries = new ArrayList<Actor>();
        synchronized (npcsById) {
            for (NPC n : npcs) {
                double offset = 0;
                if (n.getSpeedScale() > 1.1) {
                    offset = 1;
                }
                // A living NPC (health 1 or more) or a zero-health ghost or invulnerable NPC
                // qualifies within 1.2 tiles on each axis of its offset position.
                if ((n.getHealth() >= 1.0 || (n.getHealth() == 0 && (n.isGhost() || n.isInvulnerable()))) && Math.abs(n.getX() - x) < 1.2 && Math.abs(n.getY() - offset - y) < 1.2) {
                    entries.add(n);
                }
                // This test uses the raw position and ignores health, so a dead NPC standing right
                // on the point is still a candidate.
                if (Math.abs(n.getX() - x) < 0.7 && Math.abs(n.getY() - y) < 0.7) {
                    // Is within 0.7 tiles, just include it
                    entries.add(n);
                }
            }
        }

        synchronized (playersById) {
            for (Player p : players) {
                double offset = 0;
                if (p.getSpeedScale() > 1.1) {
                    offset = 1;
                }
                // Players have no health filter; only the 1.2-tile box around the offset position
                // is tested.
                if (Math.abs(p.getX() - x) < 1.2 && Math.abs(p.getY() - offset - y) < 1.2) {
                    entries.add(p);
                }
            }
        }

        // Three passes follow: nearest actor with health 0 or below, then nearest ghost among
        // those, then nearest living actor. Each pass must beat the distance left by the previous
        // one, and the bumps between passes let later passes win by up to one extra tile.
        double shortestDist = Double.MAX_VALUE;
        Actor match = null;



        // Favour Actors that have a health of 0 that can't be interacted with (dead)

        for (Actor e : entries) {
            double offset = 0;
            if (e.getSpeedScale() > 1.1) {
                offset = 1;
            }

            // Pass one takes the nearest candidate with health 0 or below.
            double dist = AppUtils.distance(e.getX(), e.getY() - offset, x, y);
            if (dist < shortestDist) {
                if (e.getHealth() <= 0.0) {
                    shortestDist = dist;
                    match = e;
                }
            }
        }

        // A zero-health match that is not a ghost, or any zero-health match when the local player
        // is a moderator, raises the bar by one tile. Later passes can then replace it with an
        // actor up to one tile farther away.
        if (match != null && match.getHealth() == 0.0) {
            if (match.isGhost() == false || WinterSun.getInstance().getConnection().getPlayer().isModerator() == true) {
                shortestDist++;
            }
        }

        // Pass two replaces the match only with a closer-than-bar dead ghost.
        for (Actor e : entries) {
            double offset = 0;
            if (e.getSpeedScale() > 1.1) {
                offset = 1;
            }

            double dist = AppUtils.distance(e.getX(), e.getY() - offset, x, y);
            if (dist < shortestDist) {
                if (e.getHealth() <= 0.0 && e.isGhost()) {
                    shortestDist = dist;
                    match = e;
                }
            }
        }

        // If the match is still a zero-health non-ghost, the bar rises a second time: a dead NPC
        // at 0.5 leaves 2.5 for pass three.
        if (match != null && match.getHealth() == 0.0) {
            if (match.isGhost() == false || WinterSun.getInstance().getConnection().getPlayer().isModerator() == true) {
                shortestDist++;
            }
        }

        // Pass three prefers a living actor under the bar. With a dead NPC at 0.5, the bar is 1.5
        // after the first bump, so a living player at 1.0 wins.
        for (Actor e : entries) {
            double offset = 0;
            if (e.getSpeedScale() > 1.1) {
                offset = 1;
            }

            double dist = AppUtils.distance(e.getX(), e.getY() - offset, x, y);
            if (dist < shortestDist) {
                if (e.getHealth() > 0.0) {
                    shortestDist = dist;
                    match = e;
                }
            }
        }

        if (match != null) {
            return match;
        }

        return null;
    }

    /**
     * Builds the same key shape as addGroup and returns null when no tile was indexed there.
     */
    public final Member getTile(int x, int y, int scrollMask) {
        int key = IntegerCache.cachedInteger(x + (y * scrollMask));
        return tileIndex.get(key);
    }

    /**
     * Loads a class named playerType from the players package and calls its public String
     * constructor. Any failure, such as a missing class, a wrong constructor or a failing
     * constructor, yields an UnknownPlayer with the same name.
     */
    public final Player createPlayer(String playerType, String name) {
        try {
            Class cls = Class.forName("org.soltetec.wintersunrpg.characters.players." + playerType);
            return (Player) cls.getConstructor(String.class).newInstance(name);
        } catch (Exception e) {
            return new UnknownPlayer(name);
        }
    }

    /**
     * The yPos argument is stored as npc.locX and xPos as npc.locY: the server's first coordinate
     * is the horizontal one, as for players.
     */
    public final void addNpc(long id, String name, String type, double yPos, double xPos, double xDelta, double yDelta, double extraSpeed) {
        // Get the npc model
        NPC npc = npcsById.get(id);

        boolean newlyCreated = false;

        // The create branch tests the untrimmed length, so only an empty type reaches the removal
        // branch below for an unknown id.
        if (npc == null && type.length() > 0) {
            // Create it
            try {
                Class cls = Class.forName("org.soltetec.wintersunrpg.characters.npcs." + type);
                npc = (NPC) cls.getConstructor(String.class).newInstance(name);
            } catch (Throwable eex) {
                Log.e("wintersun", eex.getMessage(), eex);
                npc = new UnknownNPC(name);
            }
            // A new NPC starts at health 2 until applyCombat or handleAttack sends real values.
            npc.setNpcId(id);
            npc.setHealth(2);
            // The map entry, the list entry and the snapshot reset happen together under
            // stateLock.
            synchronized (stateLock) {
                npcsById.put(id, npc);
                addNpc(npc);
                cachedNpcs = null;
            }
            npc.setName(name);
            game.getConnection().notifyActorAdded(npc);
            newlyCreated = true;

        } else if (npc != null && type.trim().length() > 0 && !npc.getClass().getName().endsWith(type)) {
            // Replace it
            Object existingNpc = npcsById.remove(Long.valueOf(id));
            if (existingNpc != null) {
                synchronized (npcList) {
                    npcList.remove(existingNpc);
                }
            }

            // A known NPC whose class name does not end with type is rebuilt as the new class. It
            // keeps its health and damage, but other state starts fresh.
            NPC newNPC;
            try {
                Class cls = Class.forName("org.soltetec.wintersunrpg.characters.npcs." + type);
                newNPC = (NPC) cls.getConstructor(String.class).newInstance(name);
            } catch (Throwable eex) {
                Log.e("wintersun", eex.getMessage(), eex);
                newNPC = new UnknownNPC(name);
            }
            newNPC.setNpcId(id);
            newNPC.setHealth(npc.getHealth());
            newNPC.setDamage(npc.getDamage());
            synchronized (stateLock) {
                npcsById.put(id, newNPC);
                addNpc(newNPC);
                cachedNpcs = null;
                npc = newNPC;
            }

        } else if (npc == null && type.trim().length() == 0) {
            // An unknown id with a blank type is reported as removed and nothing is created.
            game.getConnection().notifyNpcRemoved(id);
            return;
        }

        // Set values
        long now = SystemClock.elapsedRealtime();
        // A known NPC with an empty type skips all three branches and only gets its position and
        // motion updated here.
        synchronized (npc) {
            npc.lastUpdate = (now);
            npc.lastAttackTime = (now);

            // A known, living NPC that is not moving and is close by walks to the new position, otherwise it is placed there
            if (!newlyCreated && xDelta == 0 && yDelta == 0 && (Math.abs(xPos - npc.locY) < 5 || Math.abs(yPos - npc.locX) < 5) && npc.health >= 1.0) {
                // Example: not new, deltas 0, locX 10, locY 20, yPos 12, xPos 40. The horizontal
                // gap is 2, which is below 5, so the NPC walks there even though it is 20 away on
                // the other axis.
                npc.setTargetX(yPos);
                npc.setTargetY(xPos);
            } else {
                npc.locX = yPos;
                npc.locY = xPos;
            }
            // Motion values are stored in both branches, so a placed NPC keeps moving with the
            // given deltas.
            npc.xDelta = xDelta;
            npc.yDelta = yDelta;
            npc.extraSpeed = extraSpeed;
        }

    }

    /**
     * Updates or registers a player from a position message. It looks first in current players,
     * then in recent players, and creates one from type only when neither knows the id.
     */
    public final void addGroundItem(long id, String name, String type, double x, double y, double targetX, double targetY, double extraSpeed) {
        Player player = getPlayerById(id);

        if (player == null) {
            player = findPlayer(id);
            if (player == null) {
                player = createPlayer(type, name);
            }
            // Health 2 and the notification apply only to players newly put back into playersById.
            player.setHealth(2);

            synchronized (stateLock) {
                playersById.put(id, player);
                cachedPlayers = null;
            }

            // The id is set after the map put, so the new player's own id field is filled only
            // from here on.
            player.setId(id);
            game.getConnection().notifyActorAdded(player);
        }
        long now = SystemClock.elapsedRealtime();
        synchronized (player) {
            player.setLastUpdate(now);
            player.setLastSeen(now);

            // Example: the player is at (10, 10) and the message says (14, 10). The distance 4 is
            // above 3, so the player jumps to (14, 10); at (12, 10) it would keep its place and
            // walk.
            if (AppUtils.distance(x, y, player.posX, player.posY) > 3f) {
                // Too far away from the location, snap it to the location
                player.setX(x);
                player.setY(y);
            }

            // Use the target position when one is given
            if (targetY != -1) {
                // -1 means no target for that axis, and the message position is used instead.
                y = targetY;
            }
            if (targetX != -1) {
                x = targetX;
            }

            player.setTargetX(x);
            player.setTargetY(y);

            // The local player's extra speed comes from applyCombat as compSpeed / 10, so this
            // message does not override it.
            if (player.getId() != getLocalPlayer().getId()) {
                player.setExtraSpeed(extraSpeed);
            }
        }

        // Identity comparison: only the registered local player object recenters the camera.
        if (player == getLocalPlayer()) {
            game.getMapView().setCameraCentered(localPlayer.posX, localPlayer.posY);
        }

    }

    /**
     * The first argument is compared with the listener's posX and the second with posY, so the
     * first is the horizontal coordinate; the Actor overload passes getX() first.
     */
    public final void playSoundAt(final float yPos, final float xPos, int soundId) {

        // Determine the difference between us and the target player
        Player p = WinterSun.getInstance().getConnection().getPlayer();
        if (p != null) {
            float distY = (float) (p.posY - xPos);
            float distX = (float) (p.posX - yPos);
            float dist = (float) Math.abs(Math.sqrt((distX * distX) + (distY * distY)));

            // Sounds more than 16 tiles away are skipped.
            if (dist > 16) {
                return;
            }

            float delta = (dist / 10f);
            if (delta < 0) {
                delta = 0;
            }

            // Each ear is treated as 2 tiles to one side. Example: a sound 2 tiles right of the
            // listener gives distance 2 and delta 0.2, so right = 1 - 0 - 0.2 = 0.8 and left = 1 -
            // 4/5 - 0.2 = 0. A sound on the listener gives 0.6 on both ears.
            float right = 1 - ((float) Math.abs(p.posX + 2 - yPos) / 5f) - delta;
            float left = 1 - ((float) Math.abs(p.posX - 2 - yPos) / 5f) - delta;

            if (left < 0) {
                left = 0;
            }
            if (right < 0) {
                right = 0;
            }

            SoundManager.getInstance().playSound(soundId, left, right);

        }


    }

    /**
     * Posts the text as a timed message and alerts the user; the system notification appears only
     * while the game is not idle.
     */
    public final void updateCast(long id, boolean npc, final String text, String nickname) {

        EventBus.getDefault().post(new TimedTextEvent(id, text, nickname));
        game.wiggleMenuButton();
        if (!game.isIdle()) {
            game.showNotification("Message from " + nickname, text, R.drawable.notificationnormal, true, true, Color.BLUE, 1);
        }

    }

    public final void startCasting(final long id, boolean npc, final String text) {
        Actor actor = null;

        if (npc) {
            actor = getNpcById(id);
        } else {
            actor = findPlayer(id);
        }

        if (actor != null) {
            actor.setSpeech(text);
            actor.setLastUpdate(SystemClock.elapsedRealtime());
            // The spoken text also floats above the speaker with these fixed sizes and state 1.
            Entity decal = new Entity(text);
            decal.setBaseSize(256);
            decal.setTileSize(64);
            decal.setState(1);
            actor.addFloatingText(decal);

            if (npc) {
                // NPC speech reaches the chat log only when the preference allows it, which it
                // does by default; player speech is always posted.
                if (WinterSun.getInstance().getBoolPref("showLocalNPCChat", true)) {
                    EventBus.getDefault().post(new CharacterUpdateEvent("* " + actor.getName(), id,null, text, "@%^-_ tabLocal", 0, false));
                }

            } else {
                EventBus.getDefault().post(new CharacterUpdateEvent(actor.getName(), id,null,  text, "@%^-_ tabLocal", 0, false));
            }

            // Case-insensitive substring test, so a name that appears inside another word also
            // triggers the menu wiggle.
            if (text.toLowerCase().contains(getLocalPlayer().getName().toLowerCase())) {
                game.wiggleMenuButton();
            }

        } else {
            Log.d("WinterSun", "Could not find player entity for id:" + id + "  for text" + text);
        }
    }

    /**
     * Posts the text to a different chat tab than addBuff; neither touches actor state.
     */
    public final void setBuff(long id, final String text, final String nickname) {
        EventBus.getDefault().post(new CharacterUpdateEvent(nickname, id,null, text, "@%^-_ tabClan", 0, false));
    }

    public final void addBuff(long id, final String text, final String nickname) {
        EventBus.getDefault().post(new CharacterUpdateEvent(nickname, id, null,text, "@%^-_ tabGlobal", 0, false));
    }

    /**
     * Hides every particle before resetting it.
     */
    public final void stopAllChannels() {
        for (int a = 0; a < sparkles.length; a++) {
            sparkles[a].setAlpha(0);
            sparkles[a].reset();
        }
        for (int a = 0; a < snowflakes.length; a++) {
            snowflakes[a].setAlpha(0);
            snowflakes[a].reset();
        }

        for (int a = 0; a < leaves.length; a++) {
            leaves[a].setAlpha(0);
            leaves[a].reset();
        }

    }

    /**
     * The -1 coordinates tell loadMap to leave the local player and the camera where they are.
     */
    public final void changeMap(String[] checksums, String mapName, int mapType) {
        loadMap(checksums, mapName, -1, -1, mapType);
    }

    public final void loadMap(String[] checksums, String mapName, int xPos, int yPos, int mapType) {
        // The render lock is held for the whole reload, so drawing never sees half-cleared
        // registries. It is released in finally even if a step throws.
        GameRenderer.glLock.lock();
        try {
            // local player needs to be set
            boolean sameMap = mapName.equals(GameView.getGameView().mapName);
            // Both flags compare map names, so inside the sameMap == false branch below
            // rebuildLayout receives true.
            boolean differentChecksums = !GameView.getGameView().mapName.equals(mapName);

            synchronized (localPlayer) {
                if (localPlayer != null) {
                    localPlayer.setMapName(mapName);
                }
                if (xPos != -1) {
                    // Adding 0.5 places the player at the middle of the tile horizontally; the
                    // cleared targets stop any walk from the old map.
                    localPlayer.setX(((double) xPos + 0.5f));
                    localPlayer.setY(yPos);

                    localPlayer.setTargetX(-1);
                    localPlayer.setTargetY(-1);
                }
            }

            // Unlike reset, this also empties chunkList and tileIndex. recentPlayersById is kept,
            // so findPlayer still knows players from the previous map.
            synchronized (playersById) {
                playersById.clear();
                cachedPlayers = null;
            }

            synchronized (npcsById) {
                cachedNpcs = null;
                npcsById.clear();
                synchronized (npcList) {
                    npcList.clear();
                }
            }

            synchronized (decalList) {
                cachedDecals = null;
                decalList.clear();
            }

            synchronized (loopingDecalList) {
                cachedLoopingDecals = null;
                loopingDecalList.clear();
            }

            synchronized (chunkList) {
                cachedChunks = null;
                chunkList.clear();
                tileIndex.clear();
            }

            synchronized (effectList) {
                effectList.clear();
                cachedEffects = null;
            }

            // The local player is put back after the wipe, so it stays in getPlayers and
            // findPlayer.
            addPlayer(localPlayer);

            // Reloading the same map keeps the loaded layout. Only actors, decals, effects and
            // chunks are reset.
            if (sameMap == false) {
                GameView.getGameView().setChecksums(checksums);
                GameView.getGameView().setMap(mapName, mapType);
                GameView.getGameView().rebuildLayout(differentChecksums);
            }
            GameView.getGameView().startPositionTimer();

            SoundManager.getInstance().stopAllSounds();

            // Sounds stop first and then the tick thread's fades are reset, so nothing from the
            // old map keeps playing or fading.
            timerThread.resetFades();

            if (xPos != -1 && yPos != -1) {
                GameView.getGameView().centerOn(xPos, yPos);
            }
        } finally {
            GameRenderer.glLock.unlock();
        }

    }


    public final void setSelectedTarget(Actor entity) {
        this.selectedTarget = entity;
    }

    public final void setPauseStartedAt(long p) {
        this.pauseStartedAt = p;
    }

    /**
     * Order matters: localPlayer must be set before changeMap, because loadMap synchronizes on it
     * and adds it back after clearing playersById.
     */
    public final void setLocalPlayer(Player p, int mapType, String[] checksums) {
        DebugLog.logInfo("Setting player:" + p + "   " + p.getId());
        this.localPlayer = p;
        addPlayer(p);
        changeMap(checksums, p.getMapName(), mapType);
    }

    /**
     * Stores the new idle base and ends any running pause, so getIdleTime returns this value until
     * setPauseStartedAt is called again.
     */
    public final void setLatency(long idleMillis) {
        this.idleMillis = idleMillis;
        this.pauseStartedAt = 0;
    }

    public final void setServerTimeOffset(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Only the list order is set here; callers also update npcsById and cachedNpcs.
     */
    public void addNpc(NPC npc) {
        if (npc.fleeing || npc.isInvulnerable() || npc.dead) {
            synchronized (npcList) {
                npcList.addFirst(npc);
            }
        } else {
            synchronized (npcList) {
                npcList.addLast(npc);
            }
        }
    }

    /**
     * For NPCs, the combat flag is set only when the server reports combat and health is exactly
     * 0. For players, difficulty becomes the speed scale that findEntityAt uses for its one-tile
     * offset.
     */
    public final void applyCombat(long id, boolean npc, double health, double damage, double maxHealth, double maxDamage, long faction, double extraSpeed, double scale, boolean inCombat, String attitude, boolean isBusy, boolean isFighting, boolean afk, boolean isHostile, String clanTag, boolean canTrade, double compSpeed, boolean isInvisible, String title, double difficulty, boolean canFly) {
        if (npc) {
            NPC entity = getNpcById(id);
            if (entity != null) {
                entity.setHealth(health);
                entity.setDamage(damage);
                entity.setMaxHealth(maxHealth);
                entity.setMaxDamage(maxDamage);
                entity.setLastUpdate(SystemClock.elapsedRealtime());
                entity.setExtraSpeed(extraSpeed);
                entity.setScale(scale);
                entity.setInCombat(inCombat && health == 0);
                entity.setAttitude(attitude);
                entity.setBusy(isBusy);
                entity.setHostile(isHostile);
                entity.setCanTrade(canTrade);
                entity.setDifficulty(difficulty);
                game.refreshCharacter(entity);
            }
        } else {
            Player entity = findPlayer(id);
            if (entity != null) {
                entity.setHealth(health);
                entity.setDamage(damage);
                entity.setMaxHealth(maxHealth);
                entity.setMaxDamage(maxDamage);
                entity.setInvisible(isInvisible);
                entity.setLastUpdate(SystemClock.elapsedRealtime());
                entity.away = afk;
                entity.setInCombat(inCombat);
                entity.setFighting(isFighting);
                entity.setHostile(isHostile);
                entity.setClanName(clanTag);
                if (entity.getId() == getLocalPlayer().getId()) {
                    // Example: compSpeed 15 gives the local player an extra speed of 1.5; other
                    // players take extraSpeed as sent.
                    entity.setExtraSpeed(compSpeed / 10.0);
                } else {
                    entity.setExtraSpeed(extraSpeed);
                }
                entity.setScale(scale);
                entity.setFaction(attitude);
                entity.setTitle(title);
                entity.setSpeedScale(difficulty);

                // Rival players get a light red name. Players who are not rivals keep whatever
                // color they had.
                if (CharacterRelations.areRivals(entity.getFaction(), getLocalPlayer().faction)) {
                    entity.setNameColor(Color.rgb(255, 128, 128));
                }

                game.refreshCharacter(entity);
            }
        }
    }

    /**
     * The sign of damage selects the case: positive is a hit, zero a miss, negative a heal of
     * -damage. Both actors are looked up by kind, and missing ones simply skip their part.
     */
    public final void handleAttack(long sourceId, boolean sourceNpc, double sourceX, double sourceY, long targetId, boolean targetNpc, double targetHealth, double targetDamage, double damage, boolean adjustTargetDamage, boolean silent) {
        // Find source and target
        Actor sourceActor = null;
        Actor targetActor = null;

        if (sourceNpc) {
            sourceActor = getNpcById(sourceId);
        } else {
            sourceActor = findPlayer(sourceId);
        }

        if (targetNpc) {
            targetActor = getNpcById(targetId);
        } else {
            targetActor = findPlayer(targetId);
        }


        if (targetActor != null) {
            targetActor.setHealth(targetHealth);
            targetActor.setDamage(targetDamage);

            // Add text effect
            if (damage > 0) {
                // The cast truncates, so 7.6 shows "-7" above the target, while the local player's
                // log below rounds it to "8".
                targetActor.addFloatingText(new Entity("-" + (int) (damage), Color.RED));
            } else if (damage == 0) {
                targetActor.addFloatingText(new Entity("Miss", Color.WHITE));
            } else {
                targetActor.addFloatingText(new Entity("Heal +" + (int) (-damage), Color.GREEN));
            }
            targetActor.setLastUpdate(SystemClock.elapsedRealtime());
            game.refreshCharacter(targetActor);
        }

        if (sourceActor != null) {
            sourceActor.setLastUpdate(SystemClock.elapsedRealtime());
            // The source starts its throw only when the flag is set; the view is refreshed either
            // way.
            if (adjustTargetDamage) {
                sourceActor.beginThrow();
            }
            game.refreshView();
        }

        // Only the local player's own attacks play a sword sound and log a line; heals and silent
        // attacks play no sound.
        if (!sourceNpc && sourceActor != null && targetActor != null && sourceActor.getId() == localPlayer.getId()) {
            if (damage >= 0 && !silent) {
                SoundManager.getInstance().playRandomSound(SoundManager.swordHitIds, 0.5f, 0.5f);
            }
            // Create text messages
            if (damage == 0) {
                EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null,"You miss " + targetActor.getName(), "@%^-_ tabBattle", Color.YELLOW, false));
            } else {
                String operation = "hit";
                String appendText = "damage";
                int color = Color.YELLOW;

                if (damage < 0) {
                    operation = "heal";
                    appendText = "health";
                    color = Color.GREEN;
                } else {
                    localPlayer.setAttackTarget(targetActor);
                }

                // Only hits make the target the local player's attack target; heals leave the
                // target unchanged.
                EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null,"You " + operation + " " + targetActor.getName() + " for " + integerFormat.format(Math.abs(damage)) + " " + appendText, "@%^-_ tabBattle", color, false));
            }
        }


        // The local player was the target
        if (!targetNpc && targetActor != null && targetActor.getId() == localPlayer.getId()) {

            // Health exactly 0 after this update counts as death: the camera shakes, the player is
            // marked dead and a pain sound plays.
            if (localPlayer.getHealth() == 0) {
                // Just died !
                game.getMapView().shakeCamera(0.5f, 10);
                localPlayer.setDead(true);
                SoundManager.getInstance().playRandomSound(SoundManager.painIds, 0.6f, 0.6f);
                if (sourceActor != null) {
                    EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null,"You were killed by " + (sourceActor).getName(), "@%^-_ tabBattle", Color.RED, false));
                }

            } else {
                if (sourceActor != null) {

                    if (damage > 0) {
                        SoundManager.getInstance().playRandomSound(SoundManager.hitIds, 0.5f, 0.5f);
                        SoundManager.getInstance().playRandomSound(SoundManager.gruntIds, 0.5f, 0.5f);
                    } else if (damage == 0) {
                        SoundManager.getInstance().playRandomSound(SoundManager.missIds, 0.5f, 0.5f);
                    }

                    // Hits and misses turn the local player toward the attacker; heals do not.
                    if (damage >= 0) {
                        localPlayer.setAttackTarget(sourceActor);
                    }

                    if (game.isIdle() == false && damage >= 0) {
                        game.showNotification("WinterSun", "You are being attacked", R.drawable.notificationbattle, true, true, Color.YELLOW, 0);
                    }

                    // Create text messages
                    if (damage == 0) {
                        EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null,(sourceActor).getName() + " misses you", "@%^-_ tabBattle", Color.YELLOW, false));
                    } else {
                        // Heavy hits shake the camera. Example: with max health 120 the threshold
                        // is 20, so 21 damage shakes and 20 does not.
                        if (damage > localPlayer.getMaxHealth() / 6.0) {
                            game.getMapView().shakeCamera(0.5f, 10);
                        }

                        if (damage > 0) {
                            EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null, (sourceActor).getName() + " hits you for " + decimalFormat.format(damage) + " damage", "@%^-_ tabBattle", Color.YELLOW, false));
                        } else {
                            EventBus.getDefault().post(new CharacterUpdateEvent(null, null, null,(sourceActor).getName() + " heals you for " + decimalFormat.format(-damage) + " health", "@%^-_ tabBattle", Color.GREEN, false));
                        }
                    }


                }
            }
        }

        // Others are fighting each other; play the sound near the target
        if (sourceActor != null && targetActor != null && targetActor.getId() != localPlayer.getId() && sourceActor.getId() != localPlayer.getId()) {
            // Dangerous and wildlife targets get plain hit sounds; all others get sword sounds.
            if ("Dangerous".equals(targetActor.getFaction()) || targetActor.getFaction().equalsIgnoreCase("wildlife")) {
                playSoundNear(targetActor, SoundManager.hitIds);
            } else {
                playSoundNear(targetActor, SoundManager.swordHitIds);
            }
        }

    }

    /**
     * Posts the message to the global tab with a fixed source label.
     */
    public final void setProperty(String id, String message) {

        EventBus.getDefault().post(new CharacterUpdateEvent(id,null, "discord", message, "@%^-_ tabGlobal", 0, false));
    }

    /**
     * Same distance cut-off and stereo math as playSoundAt, taken from the actor's position, but
     * it plays one of several ids in sequence.
     */
    public final void playSoundNear(Actor actor, int[] ids) {
        // Determine the difference between us and the target player
        Player p = WinterSun.getInstance().getConnection().getPlayer();
        if (p != null) {
            float distY = (float) (p.posY - actor.getY());
            float distX = (float) (p.posX - actor.getX());
            float dist = (float) Math.abs(Math.sqrt((distY * distY) + (distX * distX)));

            if (dist > 16) {
                return;
            }

            float delta = (dist / 10);
            if (delta < 0) {
                delta = 0;
            }

            float right =  1 - ((float) Math.abs(p.posX + 2 - actor.getX()) / 5f) - delta;
            float left = 1 - ((float) Math.abs(p.posX - 2 - actor.getX()) / 5f) - delta;

            if (left < 0) {
                left = 0;
            }
            if (right < 0) {
                right = 0;
            }

            SoundManager.getInstance().playSequentialSound(ids, left, right);

        }


    }

    /**
     * The actor's x goes in as the first argument, which playSoundAt treats as horizontal.
     */
    public final void playSoundAt(Actor actor, int id) {
        playSoundAt((float) actor.getX(), (float) actor.getY(), id);
    }

    public final Player getLocalPlayer() {
        return this.localPlayer;
    }

    public final Actor getSelectedTarget() {
        return this.selectedTarget;
    }

    public final void requestNpcList(NPC npc) {
        game.getConnection().requestNpcList(npc.getId());
    }

    public final long getIdleTime() {
        // While paused, the larger of the stored idle time and the pause length is returned.
        // Example: with idleMillis 5000, a pause of 8000 ms returns 8000 and a pause of 2000 ms
        // returns 5000.
        if (pauseStartedAt != 0) {
            long delta = SystemClock.elapsedRealtime() - pauseStartedAt;
            if (delta > idleMillis) {
                return delta;
            }
        }
        return idleMillis;
    }

    public long getServerTime() {
        return serverTime;
    }

    public final void requestSignText(int x, int y) {
        game.getConnection().requestSignText(x, y);
    }

    /**
     * Matches "xx,yy" against each group's count and limit, and also against limit + 1. A group
     * with count 4 and limit 7 therefore answers both (4, 7) and (4, 8).
     */
    public Group findChunk(int xx, int yy) {

        String search = xx + "," + yy;
        synchronized (chunkList) {
            for (Group group : chunkList) {
                String area = group.count + "," + group.limit;
                if (area.equals(search)) {
                    return group;
                }
                area = group.count + "," + (group.limit + 1);
                if (area.equals(search)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Orders decals by ascending tile number.
     */
    public static final class TileComparator implements Comparator<Decal> {
        @Override
        public final int compare(Decal a, Decal b) {
            return a.tile - b.tile;
        }
    }


}
