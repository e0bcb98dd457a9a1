// Stands in for the game's server: listens on the loopback address (127.0.0.1) and keeps accounts, characters and the world in memory.
package org.soltetec.wintersunrpg.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The game-server stand-in. {@code new GameServerStandIn(0).start()} listens on a free port of
 * 127.0.0.1 ({@link #getPort()}); {@link #stop()} closes it and every connection. All answers are
 * computed from what clients send and the state kept here.
 */
public class GameServerStandIn {

    /** One account: login details and the flags that refuse a login. */
    public static class Account {
        public final String username;
        public String password;
        public String email;
        public boolean activated = true;
        public boolean suspended;
        public boolean banned;
        public boolean guest;
        public final List<Hero> heroes = new ArrayList<>();

        Account(String username, String password, String email) {
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }

    /** One character and everything the server keeps for it. */
    public static class Hero {
        public final long id;
        public final String name;
        public final Account account;
        public String playerClass;
        public String identifier = "";
        public String appearance = "";
        public String map;
        public double x, y;
        public int direction;
        public boolean running;
        public int level = 1;
        public double experience;
        public int attributePoints;
        public double health = 100, maxHealth = 100, mana = 50, maxMana = 50, energy = 100;
        public int gold = 100;
        public String clan = "";
        public boolean afk, pvp, fighting, resting;
        public int rating;
        public long targetId = -1;
        public boolean targetNpc;
        public final Map<String, Integer> inventory = new LinkedHashMap<>();
        /** slot -> item key */
        public final Map<Integer, String> equipment = new LinkedHashMap<>();
        /** item key -> id of the character it is bound to (bindable items, once worn) */
        public final Map<String, Long> boundTo = new LinkedHashMap<>();
        public final List<String> quests = new ArrayList<>();
        public final Set<String> questsDone = new HashSet<>();
        public final Set<String> friends = new HashSet<>();
        public final Set<String> ignored = new HashSet<>();
        /** id of the team owner this hero belongs to, or -1 */
        public long team = -1;

        Hero(long id, String name, Account account, String playerClass) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.playerClass = playerClass;
        }

        public boolean isDead() {
            return health <= 0;
        }
    }

    private final int requestedPort;
    private final File assetsDir;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    final long startedAt = System.currentTimeMillis();

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Hero> heroesByName = new LinkedHashMap<>();
    final Set<String> reservedNames = new HashSet<>();
    final List<StandInSession> sessions = new CopyOnWriteArrayList<>();
    final Map<String, List<String[]>> chatHistory = new LinkedHashMap<>();
    final Map<String, Set<String>> clans = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);
    final StandInWorld world;

    volatile String protocolVersion = "2.0.2";
    volatile String xorKey = "KEY_MATERIAL_PLACEHOLDER";
    volatile String cryptKey = "REPLACE_WITH_KEY";
    volatile boolean requireActivation;
    volatile boolean accountCreationBroken;
    volatile String startMap;

    /** A server on the given port (0 = any free one) that reads maps from src/main/assets. */
    public GameServerStandIn(int port) {
        this(port, new File("src/main/assets"));
    }

    /** A server on the given port (0 = any free one) that reads maps from assetsDir/maps. */
    public GameServerStandIn(int port, File assetsDir) {
        this.requestedPort = port;
        this.assetsDir = assetsDir;
        this.world = new StandInWorld(this, new File(assetsDir, "maps"));
        reservedNames.add("admin");
        reservedNames.add("server");
        reservedNames.add("moderator");
    }

    public synchronized GameServerStandIn start() throws IOException {
        if (running) {
            return this;
        }
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        acceptThread = new Thread(this::acceptLoop, "standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        world.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        world.stop();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (StandInSession s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    /** The bound port (valid after start). */
    public int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    public File getAssetsDir() {
        return assetsDir;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                StandInSession session = new StandInSession(this, socket);
                sessions.add(session);
                Thread t = new Thread(session, "standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    // ---- state a test can set ----

    /** The version line sent first; anything but "2.0.2" makes the client report it is out of date. */
    public void setProtocolVersion(String version) {
        this.protocolVersion = version;
    }

    /** The XOR key of the streams and the AES key of the password (must equal the client's). */
    public void setKeys(String xorKey, String cryptKey) {
        this.xorKey = xorKey;
        this.cryptKey = cryptKey;
    }

    /** New accounts start not activated (login answers 99 until {@link #setActivated}). */
    public void setRequireActivation(boolean require) {
        this.requireActivation = require;
    }

    /** Account creation answers 6 (server problem) while set. */
    public void setAccountCreationBroken(boolean broken) {
        this.accountCreationBroken = broken;
    }

    /** The map new characters start on (default: the first shipped map with a properties file). */
    public void setStartMap(String map) {
        this.startMap = map;
    }

    /** How long a slain NPC lies as a corpse and when it comes back (defaults 15 s and 30 s). */
    public void setNpcTimes(long corpseMillis, long respawnMillis) {
        world.corpseMillis = corpseMillis;
        world.respawnMillis = respawnMillis;
    }

    public synchronized Account addAccount(String username, String password, String email) {
        Account a = new Account(username, password, email);
        accounts.put(username.toLowerCase(), a);
        return a;
    }

    /** The account of this name, or of this email (the client's login takes either). */
    public synchronized Account getAccount(String username) {
        if (username == null) {
            return null;
        }
        Account a = accounts.get(username.toLowerCase());
        for (Account e : accounts.values()) {
            a = a == null && username.equalsIgnoreCase(e.email) ? e : a;
        }
        return a;
    }

    public synchronized void setSuspended(String username, boolean suspended) {
        getAccount(username).suspended = suspended;
    }

    public synchronized void setActivated(String username, boolean activated) {
        getAccount(username).activated = activated;
    }

    public synchronized void setBanned(String username, boolean banned) {
        getAccount(username).banned = banned;
    }

    /** Makes a character name unavailable for new characters (creation answers 66). */
    public synchronized void reserveName(String name) {
        reservedNames.add(name.toLowerCase());
    }

    public synchronized Hero addHero(String username, String name, String playerClass) {
        return createHero(getAccount(username), name, playerClass);
    }

    public synchronized Hero getHero(String name) {
        return heroesByName.get(name.toLowerCase());
    }

    /** Gives (or with a negative count takes) items to a character; "gold.txt" is its gold. Seen by the client at its next login or inventory refresh. */
    public void giveItem(String heroName, String key, int count) {
        Hero h = getHero(heroName);
        synchronized (world.npcs) {
            if (key.equals(StandInWorld.GOLD)) {
                h.gold += count;
            } else {
                h.inventory.merge(key, count, Integer::sum);
                if (h.inventory.get(key) <= 0) {
                    h.inventory.remove(key);
                }
            }
            StandInSession s = sessionOf(h.id);
            if (s != null) {
                world.sendInventory(s);
            }
        }
    }

    /** Puts a character at x, y of its map; one in the game gets the server's position correction (77), as do the others there. */
    public void moveHero(String heroName, double x, double y) {
        Hero h = getHero(heroName);
        h.x = x;
        h.y = y;
        StandInSession s = sessionOf(h.id);
        if (s != null) {
            broadcast(h.map, null, 77, h.id, 0, x, y);
        }
    }

    /**
     * Sends a character in the game into a new instance of a map (as a dungeon entrance would): its own map named
     * "instance-&lt;map&gt;-&lt;n&gt;" with that map's tiles and properties; leaving it (328) brings them back. Returns its name.
     */
    public String enterInstance(String heroName, String map) {
        return sessionOf(heroName).enterInstance(map);
    }

    /** Ends a character's session as a login elsewhere does: 134 (kicked), then the connection closes. */
    public void kick(String heroName) {
        StandInSession s = sessionOf(heroName);
        s.send(134);
        s.leave();
        s.close();
    }

    /** The screen size a character's client last reported (53 at the start, 338 after a resize), fields joined by ",". */
    public String getScreen(String heroName) {
        StandInSession s = sessionOf(heroName);
        return s == null ? null : s.screen;
    }

    /** Names of the characters now in the game. */
    public List<String> getOnlineNames() {
        List<String> names = new ArrayList<>();
        for (StandInSession s : sessions) {
            if (s.inGame()) {
                names.add(s.hero.name);
            }
        }
        return names;
    }

    // ---- rules ----

    /** Account creation: 1 created, 2 email taken, 3 username taken, 4 bad email, 5 bad username, 6 server problem. */
    synchronized int createAccount(String username, String password, String email) {
        if (accountCreationBroken || password == null) {
            return 6;
        }
        if (username == null || !username.matches("[A-Za-z0-9_]{3,16}")) {
            return 5;
        }
        if (accounts.containsKey(username.toLowerCase())) {
            return 3;
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return 4;
        }
        for (Account a : accounts.values()) {
            if (email.equalsIgnoreCase(a.email)) {
                return 2;
            }
        }
        Account a = addAccount(username, password, email);
        a.activated = !requireActivation;
        return 1;
    }

    /** Login check: 1 ok, 97 suspended, 99 not activated, 39 banned, 0 wrong details. */
    synchronized int checkLogin(Account a, String password) {
        if (a == null || password == null || !password.equals(a.password)) {
            return 0;
        }
        if (a.suspended) {
            return 97;
        }
        if (!a.activated) {
            return 99;
        }
        if (a.banned) {
            return 39;
        }
        return 1;
    }

    /** A guest account is made on first use of a "Guest-" name with the password "Guest". */
    synchronized Account findOrCreateGuest(String username, String password) {
        Account a = getAccount(username);
        if (a == null && username.startsWith("Guest-") && "Guest".equals(password)) {
            a = addAccount(username, password, "");
            a.guest = true;
        }
        return a;
    }

    synchronized boolean nameAvailable(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_ -]{1,19}") && !name.startsWith("Guest-")
                && !heroesByName.containsKey(name.toLowerCase()) && !reservedNames.contains(name.toLowerCase());
    }

    synchronized Hero createHero(Account a, String name, String playerClass) {
        Hero h = new Hero(nextId.getAndIncrement(), name, a, playerClass);
        h.map = startMap != null ? startMap : world.defaultMap();
        double[] spawn = world.spawnPoint(h.map);
        h.x = spawn[0];
        h.y = spawn[1];
        world.starterKit(h);
        a.heroes.add(h);
        heroesByName.put(name.toLowerCase(), h);
        return h;
    }

    synchronized void deleteHero(Account a, String name) {
        Hero h = heroesByName.get(name.toLowerCase());
        if (h != null && h.account == a) {
            a.heroes.remove(h);
            heroesByName.remove(name.toLowerCase());
        }
    }

    long newId() {
        return nextId.getAndIncrement();
    }

    StandInSession sessionOf(String heroName) {
        for (StandInSession s : sessions) {
            if (s.inGame() && s.hero.name.equalsIgnoreCase(heroName)) {
                return s;
            }
        }
        return null;
    }

    StandInSession sessionOf(long heroId) {
        for (StandInSession s : sessions) {
            if (s.inGame() && s.hero.id == heroId) {
                return s;
            }
        }
        return null;
    }

    int playersOnline() {
        return getOnlineNames().size();
    }

    /** Sends a packet to every session in the game (on the given map when map is not null), except skip. */
    void broadcast(String map, StandInSession skip, int code, Object... fields) {
        for (StandInSession s : sessions) {
            if (s != skip && s.inGame() && (map == null || map.equals(s.hero.map))) {
                s.send(code, fields);
            }
        }
    }

    /** java GameServerStandIn [port [assetsDir]]: runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 15135;
        File assets = new File(args.length > 1 ? args[1] : "src/main/assets");
        GameServerStandIn server = new GameServerStandIn(port, assets).start();
        System.out.println("game server stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + ", maps " + server.world.mapNames());
        Thread.currentThread().join();
    }
}
