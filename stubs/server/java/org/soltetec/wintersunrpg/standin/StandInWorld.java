// Stands in for the game's server: the world (shipped maps, a few NPCs, items, one quest, one recipe) and its services.
package org.soltetec.wintersunrpg.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import org.soltetec.wintersunrpg.standin.GameServerStandIn.Hero;

/**
 * Maps are read from the client's assets (maps/&lt;map&gt;.properties.&lt;checksum&gt;, maps/&lt;map&gt;.&lt;layer&gt;.&lt;checksum&gt;);
 * every map gets the same small cast of NPCs around its spawn point.
 */
class StandInWorld {

    /** An item definition; icon is its tile id, sent where the client reads an item's subtype. */
    static final class ItemDef {
        final String key, name, description;
        final int type, slot, price, heal, icon;
        final double attack, defence;
        /** the level needed to use or wear it; bindable = bound to whoever first wears it */
        int level = 1;
        boolean bindable;

        ItemDef(String key, String name, int type, int slot, int price, double attack, double defence, int heal, int icon, String description) {
            this.icon = icon;
            this.key = key;
            this.name = name;
            this.type = type;
            this.slot = slot;
            this.price = price;
            this.attack = attack;
            this.defence = defence;
            this.heal = heal;
            this.description = description;
        }
    }

    /** One NPC on one map. */
    static final class Npc {
        final long id;
        final String name, type, role, map;
        final double homeX, homeY;
        double x, y, dx, dy;
        double health, maxHealth;
        final double attack;
        final boolean hostile, wanders;
        long respawnAt;
        long corpseUntil;
        final Map<String, Integer> loot = new LinkedHashMap<>();

        Npc(long id, String name, String type, String role, String map, double x, double y, double maxHealth, double attack, boolean hostile, boolean wanders) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.role = role;
            this.map = map;
            this.homeX = this.x = x;
            this.homeY = this.y = y;
            this.maxHealth = this.health = maxHealth;
            this.attack = attack;
            this.hostile = hostile;
            this.wanders = wanders;
        }

        boolean alive() {
            return health > 0;
        }
    }

    static final String GOLD = "gold.txt";
    static final String HIDE = "hide.txt";
    static final String QUEST = "boarTrouble";
    static final String RECIPE = "boots.txt";
    static final String MONSTER = "Boar";

    /**
     * The stand-in's own data for the shipped maps (see the maps' description by their author):
     * map -> start x, start y, weather, then NPCs as name, type, role, x, y.
     */
    private static final Object[][] SHIPPED = {
        {"snow1", 8, 8, 2,
            "Elder Rowan", "Villager", "quest", 11, 11,
            "Trader Mira", "Villager", "shop", 16, 16,
            "Oracle", "OracleGemBlue", "oracle", 9, 15,
            "Ferryman", "Teleport", "teleport", 14, 18,
            "Wild Boar", MONSTER, "monster", 22, 22,
            "Wild Boar", MONSTER, "monster", 24, 20,
            "Pig", "Pig", "critter", 28, 28},
        {"inn1", 4, 10, 0,
            "Innkeeper Bram", "Villager", "shop", 8, 6,
            "Guard Osric", "Guard", "talk", 6, 8,
            "Pig", "Pig", "critter", 10, 10},
    };
    /** Sign texts: map, x, y, text. */
    private static final Object[][] SIGNS = {
        {"snow1", 10, 6, "Frostvale. The Frozen Tankard is just east of here."},
    };

    /**
     * Switches: map, x, y, width, height, name, then the tiles it shows on layer 3 while on (x, y, tile id). The
     * client finds a switch at x,y and the cell below it and sends 301 "x,y"; the server flips it and tells the map (97).
     */
    private static final Object[][] SWITCHES = {
        {"snow1", 4, 10, 1, 2, "gate lever", 4, 10, 40, 5, 10, 30},
    };
    /** "map:x,y" of the switches that are on */
    private final java.util.Set<String> switchesOn = new java.util.HashSet<>();

    final Map<String, ItemDef> items = new LinkedHashMap<>();
    private final GameServerStandIn server;
    private final File mapsDir;
    /** map -> [propertiesChecksum, layer0..layer5 checksums] */
    private final Map<String, String[]> maps = new TreeMap<>();
    private final Map<String, Properties> mapProperties = new LinkedHashMap<>();
    private final Map<String, Integer> mapSizes = new LinkedHashMap<>();
    final Map<Long, Npc> npcs = new LinkedHashMap<>();
    /** instance name -> the map whose tiles and properties it has */
    final Map<String, String> instances = new java.util.concurrent.ConcurrentHashMap<>();
    /** map -> its six layers' tile ids (as the client's MapFile reads them: file value - 1) */
    private final Map<String, short[][]> tiles = new java.util.concurrent.ConcurrentHashMap<>();
    private final Random random = new Random(7);
    /** How long a slain NPC stays as a corpse (then 135) and when it comes back (106). */
    long corpseMillis = 15000, respawnMillis = 30000;
    private Thread ticker;
    private volatile boolean running;

    StandInWorld(GameServerStandIn server, File mapsDir) {
        this.server = server;
        this.mapsDir = mapsDir;
        item(GOLD, "Gold Piece", 0, -1, 1, 0, 0, 0, 6001, "Coins of the realm");
        item("potion.txt", "Healing Potion", 2, -1, 5, 0, 0, 30, 6002, "Restores 30 health");
        item("sword.txt", "Wooden Sword", 1, 9, 20, 3, 0, 0, 6003, "A practice sword");
        item("chest.txt", "Leather Chest", 5, 5, 25, 0, 3, 0, 6004, "Light chest armour");
        item(HIDE, "Boar Hide", 6, -1, 2, 0, 0, 0, 6005, "Tough hide from a wild boar");
        item(RECIPE, "Hide Boots", 5, 12, 8, 0, 2, 0, 6006, "Warm boots sewn from boar hide");
        item("helmet.txt", "Iron Helmet", 5, 0, 40, 0, 5, 0, 6007, "A heavy helmet for seasoned fighters");
        items.get("helmet.txt").level = 3;
        item("campfire.txt", "Campfire", 11, -1, 10, 0, 0, 0, 6008, "Set it down on the ground to keep warm");
        items.get("sword.txt").bindable = true;
        items.get("chest.txt").bindable = true;
        item("mail.txt", "Chain Mail Chest", 5, 5, 60, 0, 4, 0, 6004, "Heavy chest armour");
        items.get("mail.txt").bindable = true;
        scanMaps();
    }

    private void item(String key, String name, int type, int slot, int price, double attack, double defence, int heal, int icon, String desc) {
        items.put(key, new ItemDef(key, name, type, slot, price, attack, defence, heal, icon, desc));
    }

    // ---- maps ----

    private void scanMaps() {
        String[] files = mapsDir.list();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (String f : files) {
            int p = f.indexOf(".properties.");
            if (p > 0) {
                String map = f.substring(0, p);
                cs(map)[0] = f.substring(p + ".properties.".length());
                Properties props = new Properties();
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(mapsDir, f)), StandardCharsets.ISO_8859_1)) {
                    props.load(r);
                } catch (IOException ignored) {
                }
                mapProperties.put(map, props);
                continue;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)\\.([0-5])\\.([^.]+)").matcher(f);
            if (m.matches()) {
                cs(m.group(1))[1 + Integer.parseInt(m.group(2))] = m.group(3);
                if (m.group(2).equals("0")) {
                    long bytes = new File(mapsDir, f).length();
                    mapSizes.put(m.group(1), (int) Math.sqrt(bytes / 2.0));
                }
            }
        }
        for (String map : maps.keySet()) {
            spawnCast(map);
        }
    }

    private String[] cs(String map) {
        return maps.computeIfAbsent(map, k -> new String[] {"default", "0", "0", "0", "0", "0", "0"});
    }

    List<String> mapNames() {
        return new ArrayList<>(maps.keySet());
    }

    /** The map an instance is made from; any other map is itself. */
    String base(String map) {
        String b = map == null ? null : instances.get(map);
        return b != null ? b : map;
    }

    boolean hasMap(String map) {
        return map != null && maps.containsKey(base(map));
    }

    /** The map's properties file as text. */
    String propertiesText(String map) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(mapsDir, base(map) + ".properties." + checksums(map)[0]).toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    /** The tile id at x, y of a layer (0-5) of a map, -1 when none. */
    int tile(String map, int layer, int x, int y) {
        short[][] all = tiles.computeIfAbsent(base(map), m -> {
            short[][] l = new short[6][];
            for (int i = 0; i < 6; i++) {
                try {
                    byte[] b = java.nio.file.Files.readAllBytes(new File(mapsDir, m + "." + i + "." + checksums(m)[1 + i]).toPath());
                    l[i] = new short[b.length / 2];
                    for (int j = 0; j < l[i].length; j++) {
                        l[i][j] = (short) (((b[2 * j] & 0xff) | ((b[2 * j + 1] & 0xff) << 8)) - 1);
                    }
                } catch (IOException e) {
                    l[i] = new short[0];
                }
            }
            return l;
        });
        int size = mapSize(map);
        int at = y * size + x;
        return x < 0 || y < 0 || x >= size || at >= all[layer].length ? -1 : all[layer][at];
    }

    String defaultMap() {
        for (Object[] own : SHIPPED) {
            if (maps.containsKey(own[0])) {
                return (String) own[0];
            }
        }
        for (String map : maps.keySet()) {
            if (mapProperties.containsKey(map)) {
                return map;
            }
        }
        return maps.isEmpty() ? "start" : maps.keySet().iterator().next();
    }

    String[] checksums(String map) {
        map = base(map);
        return maps.containsKey(map) ? maps.get(map).clone() : new String[] {"default", "0", "0", "0", "0", "0", "0"};
    }

    int mapSize(String map) {
        Integer s = mapSizes.get(base(map));
        return s == null ? 0 : s;
    }

    private String prop(String map, String key) {
        Properties p = mapProperties.get(base(map));
        return p == null ? null : p.getProperty(key);
    }

    int mapType(String map) {
        String t = prop(map, "mapType");
        try {
            return t == null ? mapSize(map) * mapSize(map) : Integer.parseInt(t.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The spawn point: property "spawn" or "start" (x,y), else where a link into the map lands, else the map's middle. */
    double[] spawnPoint(String map) {
        map = base(map);
        Object[] own = shipped(map);
        if (own != null) {
            return new double[] {(Integer) own[1], (Integer) own[2]};
        }
        for (String key : new String[] {"spawn", "start", "startPosition"}) {
            double[] p = pair(prop(map, key));
            if (p != null) {
                return p;
            }
        }
        for (Map.Entry<String, Properties> e : mapProperties.entrySet()) {
            for (int i = 0; e.getValue().getProperty("mapChange" + i) != null; i++) {
                String[] link = e.getValue().getProperty("mapChange" + i).split(":");
                if (link.length == 3 && link[1].equals(map)) {
                    double[] p = pair(link[2]);
                    if (p != null) {
                        return p;
                    }
                }
            }
        }
        int size = mapSize(map);
        return new double[] {size > 0 ? size / 2 : 10, size > 0 ? size / 2 : 10};
    }

    private static double[] pair(String s) {
        if (s == null || !s.contains(",")) {
            return null;
        }
        String[] p = s.trim().split(",");
        try {
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True when the map's properties hold mapChange&lt;n&gt;=sx,sy:target:tx,ty for this walk (or the map has no links listed). */
    boolean hasLink(String fromMap, int sx, int sy, String toMap, int tx, int ty) {
        Properties p = mapProperties.get(base(fromMap));
        if (p == null) {
            return true;
        }
        String want = sx + "," + sy + ":" + toMap + ":" + tx + "," + ty;
        for (int i = 0; p.getProperty("mapChange" + i) != null; i++) {
            if (p.getProperty("mapChange" + i).trim().replace(" ", "").equals(want)) {
                return true;
            }
        }
        return false;
    }

    String healthColour(Hero h) {
        double f = h.maxHealth <= 0 ? 0 : h.health / h.maxHealth;
        return f > 0.6 ? "#00ff00" : f > 0.3 ? "#ffff00" : "#ff0000";
    }

    // ---- NPCs ----

    private static Object[] shipped(String map) {
        for (Object[] own : SHIPPED) {
            if (own[0].equals(map)) {
                return own;
            }
        }
        return null;
    }

    private void spawnCast(String map) {
        Object[] own = shipped(map);
        if (own != null) {
            for (int i = 4; i + 4 < own.length; i += 5) {
                String role = (String) own[i + 2];
                boolean monster = role.equals("monster");
                add(map, (String) own[i], (String) own[i + 1], role, new double[] {(Integer) own[i + 3], (Integer) own[i + 4]}, 0, 0,
                        monster ? 20 : role.equals("critter") ? 5 : 30, monster ? 3 : 0, monster, monster || role.equals("critter"));
            }
            return;
        }
        double[] s = spawnPoint(map);
        int size = mapSize(map);
        add(map, "Elder Rowan", "Villager", "quest", s, 2, 0, 30, 0, false, false);
        add(map, "Trader Mira", "Villager1", "shop", s, -2, 0, 30, 0, false, false);
        add(map, "Oracle", "OracleGemBlue", "oracle", s, 0, -2, 30, 0, false, false);
        add(map, "Ferryman", "Teleport", "teleport", s, 0, 2, 30, 0, false, false);
        add(map, "Wild Boar", MONSTER, "monster", s, 4, 3, 20, 3, true, true);
        add(map, "Wild Boar", MONSTER, "monster", s, -4, 3, 20, 3, true, true);
        add(map, "Pig", "Pig", "critter", s, 3, -3, 5, 0, false, true);
        if (size > 0) {
            for (Npc n : npcs.values()) {
                n.x = Math.max(0, Math.min(size - 1, n.x));
                n.y = Math.max(0, Math.min(size - 1, n.y));
            }
        }
    }

    private void add(String map, String name, String type, String role, double[] s, double ox, double oy, double hp, double attack, boolean hostile, boolean wanders) {
        long id = -server.newId(); // NPC ids are negative: the client looks negative ids up as NPCs (findCharacter)
        npcs.put(id, new Npc(id, name, type, role, map, s[0] + ox, s[1] + oy, hp, attack, hostile, wanders));
    }

    Npc npc(String id) {
        try {
            return npcs.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Npc npcNear(StandInSession s, String id, String role) {
        Npc n = npc(id);
        if (n == null || !n.map.equals(s.hero.map) || (role != null && !n.role.equals(role))) {
            return null;
        }
        return n;
    }

    static Object[] npcUpdate(Npc n) {
        return new Object[] {n.name, n.type, n.x, n.y, n.dx, n.dy, 0.1, n.id};
    }

    void sendNpcs(StandInSession s) {
        synchronized (npcs) {
            for (Npc n : npcs.values()) {
                if (n.map.equals(s.hero.map) && (n.alive() || n.corpseUntil > System.currentTimeMillis())) {
                    s.send(2, npcUpdate(n));
                    s.send(104, entity(n));
                }
            }
        }
    }

    /**
     * The faction (104 token 10) as the client's CharacterRelations names them: rivals are two factions of its group
     * (Monster, Druid, Protectorate, Bandit, Dangerous); villagers and guards are Protectorate, the ferryman Teleport,
     * critters Wildlife.
     */
    static String faction(Npc n) {
        return n.role.equals("monster") ? "Monster" : n.role.equals("teleport") ? "Teleport" : n.role.equals("critter") ? "Wildlife" : "Protectorate";
    }

    /** A player's faction by class: the druid classes are Druid, the monster classes Monster, the others Protectorate. */
    static String faction(String playerClass) {
        return playerClass.startsWith("Druid") ? "Druid" : playerClass.startsWith("Monster") || playerClass.equals("Troll") ? "Monster" : "Protectorate";
    }

    /** The 22 fields of message 104 for an NPC. */
    static Object[] entity(Npc n) {
        return new Object[] {n.id, 1, n.health, n.maxHealth - n.health, n.maxHealth, n.maxHealth, 0, 0, 1, !n.alive(), faction(n),
            n.role.matches("shop|teleport"), false, false, n.hostile, "", n.role.matches("shop|quest|talk"), 0, false, n.role, 1, false};
    }

    /** The 22 fields of message 104 for a player. */
    Object[] entity(Hero h, boolean fighting) {
        return new Object[] {h.id, 0, h.health, h.maxHealth - h.health, h.maxHealth, h.maxHealth, 0, h.running ? 0.5 : 0.3, 1, fighting, faction(h.playerClass),
            false, fighting, h.afk, h.pvp, h.clan, true, h.running ? 5 : 3, false, "Level " + h.level, 1, false};
    }

    void start() {
        running = true;
        ticker = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(1000);
                    tick();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // keep ticking
                }
            }
        }, "standin-world");
        ticker.setDaemon(true);
        ticker.start();
    }

    void stop() {
        running = false;
        if (ticker != null) {
            ticker.interrupt();
        }
    }

    /** Once a second: wanderers step, fights exchange blows, corpses go and the dead come back. */
    private void tick() {
        long now = System.currentTimeMillis();
        synchronized (npcs) {
            for (Npc n : npcs.values()) {
                if (!n.alive()) {
                    if (n.corpseUntil != 0 && now > n.corpseUntil) {
                        n.corpseUntil = 0;
                        server.broadcast(n.map, null, 135, n.id);
                    }
                    if (now > n.respawnAt) {
                        n.health = n.maxHealth;
                        n.x = n.homeX;
                        n.y = n.homeY;
                        n.loot.clear();
                        server.broadcast(n.map, null, 106, n.id, 1, n.name, 0, n.x, n.y, n.type);
                        server.broadcast(n.map, null, 2, npcUpdate(n));
                        server.broadcast(n.map, null, 104, entity(n));
                    }
                } else if (n.wanders && random.nextInt(3) == 0 && !inFight(n)) {
                    n.dx = random.nextInt(3) - 1;
                    n.dy = n.dx == 0 ? random.nextInt(3) - 1 : 0;
                    double nx = n.x + n.dx, ny = n.y + n.dy;
                    if (Math.abs(nx - n.homeX) <= 3 && Math.abs(ny - n.homeY) <= 3 && nx >= 0 && ny >= 0) {
                        n.x = nx;
                        n.y = ny;
                    }
                    n.dx = 0;
                    n.dy = 0;
                    server.broadcast(n.map, null, 2, npcUpdate(n));
                }
            }
            for (StandInSession s : server.sessions) {
                if (s.inGame() && s.hero.targetId != -1 && s.hero.fighting) {
                    fightRound(s);
                }
                if (s.inGame() && s.hero.resting && !s.hero.isDead()) {
                    rest(s);
                }
            }
        }
    }

    private boolean inFight(Npc n) {
        for (StandInSession s : server.sessions) {
            if (s.inGame() && s.hero.fighting && s.hero.targetId == n.id) {
                return true;
            }
        }
        return false;
    }

    // ---- combat ----

    private static double weapon(Hero h, StandInWorld w, boolean attack) {
        double sum = 0;
        for (String key : h.equipment.values()) {
            ItemDef d = w.items.get(key);
            if (d != null) {
                sum += attack ? d.attack : d.defence;
            }
        }
        return sum;
    }

    /** One blow between two players who both have PvP on. */
    private void pvpRound(StandInSession s) {
        Hero h = s.hero;
        StandInSession o = server.sessionOf(h.targetId);
        if (o == null || !o.hero.map.equals(h.map) || o.hero.isDead() || h.isDead() || !h.pvp || !o.hero.pvp) {
            h.fighting = false;
            return;
        }
        Hero v = o.hero;
        double dmg = Math.min(v.health, Math.max(1, 4 + h.level + weapon(h, this, true) - weapon(v, this, false) / 2));
        v.health -= dmg;
        server.broadcast(h.map, null, 57, h.id, 0, h.x, h.y, v.id, 0, v.health, v.maxHealth - v.health, dmg, 0);
        server.broadcast(h.map, null, 104, entity(v, true));
        s.send(144, 1000, 0, 0);
        if (v.isDead()) {
            h.fighting = false;
            v.fighting = false;
            server.broadcast(v.map, null, 120, v.id, v.name, v.playerClass, "", 0, 1, 0, 0);
            o.send(118, 1);
            s.send(86, "You defeated " + v.name);
        }
    }

    private void fightRound(StandInSession s) {
        Hero h = s.hero;
        if (!h.targetNpc) {
            pvpRound(s);
            return;
        }
        Npc n = npcs.get(h.targetId);
        if (n == null || !n.alive() || h.isDead() || !n.map.equals(h.map)) {
            h.fighting = false;
            return;
        }
        double weapon = 0;
        for (String key : h.equipment.values()) {
            ItemDef d = items.get(key);
            if (d != null) {
                weapon += d.attack;
            }
        }
        double dmg = Math.min(n.health, 4 + h.level + weapon);
        n.health -= dmg;
        server.broadcast(n.map, null, 57, h.id, 0, h.x, h.y, n.id, 1, n.health, n.maxHealth - n.health, dmg, 0);
        server.broadcast(n.map, null, 104, entity(n));
        s.send(144, 1000, 0, 0);
        if (!n.alive()) {
            killed(s, n);
            return;
        }
        if (n.hostile && n.attack > 0) {
            double armour = 0;
            for (String key : h.equipment.values()) {
                ItemDef d = items.get(key);
                if (d != null) {
                    armour += d.defence;
                }
            }
            double back = Math.max(1, n.attack - armour / 2);
            h.health = Math.max(0, h.health - back);
            server.broadcast(h.map, null, 57, n.id, 1, n.x, n.y, h.id, 0, h.health, h.maxHealth - h.health, back, 0);
            server.broadcast(h.map, null, 104, entity(h, true));
            if (h.isDead()) {
                h.fighting = false;
                server.broadcast(h.map, null, 120, h.id, h.name, h.playerClass, "", 0, 1, 0, 0);
                s.send(118, 1);
            }
        }
    }

    private void killed(StandInSession s, Npc n) {
        Hero h = s.hero;
        h.fighting = false;
        h.targetId = -1;
        n.corpseUntil = System.currentTimeMillis() + corpseMillis;
        n.respawnAt = System.currentTimeMillis() + respawnMillis;
        n.loot.clear();
        if (n.type.equals(MONSTER)) {
            n.loot.put(HIDE, 1);
        }
        n.loot.put(GOLD, 3);
        sendLoot(s, n);
        server.broadcast(h.map, null, 104, entity(h, false)); // out of the fight
        s.send(100, h.id, 0, "#ffff00", "+" + (int) n.maxHealth + " exp");
        h.experience += n.maxHealth;
        if (h.experience >= h.level * 100) {
            h.level++;
            h.attributePoints += 2;
            s.send(86, "You reached level " + h.level);
        }
    }

    /** The corpse's loot list (70); the client shows the loot button while it is not empty. */
    private void sendLoot(StandInSession s, Npc n) {
        List<Object> f = new ArrayList<>(Arrays.asList(n.id, ""));
        for (Map.Entry<String, Integer> e : n.loot.entrySet()) {
            ItemDef d = items.get(e.getKey());
            f.addAll(Arrays.asList(d.key, d.type, d.name, e.getValue(), d.icon, d.level));
        }
        s.send(70, f.toArray());
    }

    private void rest(StandInSession s) {
        Hero h = s.hero;
        if (h.health >= h.maxHealth) {
            h.resting = false;
            return;
        }
        h.health = Math.min(h.maxHealth, h.health + 10);
        s.send(100, h.id, 0, "#00ff00", "+10");
        server.broadcast(h.map, null, 104, entity(h, false));
    }

    // ---- items ----

    Object[] definition(ItemDef d) {
        return new Object[] {d.name, d.type, d.description, d.icon, 0, 1, d.price, d.attack, d.defence, 0, 0, 0, 0, 0, d.key, d.level, d.level, d.slot, 1, 1, d.bindable, ""};
    }

    void sendInventory(StandInSession s) {
        Hero h = s.hero;
        List<Object> f = new ArrayList<>();
        add(f, h, GOLD, h.gold);
        for (Map.Entry<String, Integer> e : h.inventory.entrySet()) {
            if (e.getValue() > 0) {
                add(f, h, e.getKey(), e.getValue());
            }
        }
        s.send(68, f.toArray());
    }

    private void add(List<Object> f, Hero h, String key, int qty) {
        ItemDef d = items.get(key);
        Long owner = h.boundTo.get(key);
        f.addAll(Arrays.asList(key, d == null ? 0 : d.type, d == null ? key : d.name, qty, d == null ? 0 : d.icon, d == null ? 1 : d.level, 1,
                d != null && d.bindable, owner == null ? "" : owner));
    }

    /** Inventory change: message 71 [owner, 0, type, key, delta, name, subtype, level]. */
    void give(StandInSession s, String key, int delta) {
        Hero h = s.hero;
        if (key.equals(GOLD)) {
            h.gold += delta;
        } else {
            int now = h.inventory.getOrDefault(key, 0) + delta;
            if (now > 0) {
                h.inventory.put(key, now);
            } else {
                h.inventory.remove(key);
                h.equipment.values().remove(key);
            }
        }
        ItemDef d = items.get(key);
        s.send(71, h.id, 0, d == null ? 0 : d.type, key, delta, d == null ? key : d.name, d == null ? 0 : d.icon, 1);
        if (key.equals(HIDE) && h.quests.contains(QUEST)) {
            s.send(76, QUEST, questNote(h));
        }
    }

    int count(Hero h, String key) {
        return key.equals(GOLD) ? h.gold : h.inventory.getOrDefault(key, 0);
    }

    void starterKit(Hero h) {
        h.inventory.put("potion.txt", 2);
    }

    void sendEquipment(StandInSession s) {
        List<Object> f = new ArrayList<>();
        for (Map.Entry<Integer, String> e : s.hero.equipment.entrySet()) {
            f.add(e.getValue());
            f.add(e.getKey());
        }
        s.send(90, f.toArray());
    }

    void sendStats(StandInSession s) {
        Hero h = s.hero;
        double atk = h.level * 2, def = h.level * 2;
        for (String key : h.equipment.values()) {
            ItemDef d = items.get(key);
            if (d != null) {
                atk += d.attack;
                def += d.defence;
            }
        }
        s.send(119, atk, def, 5 + h.level, 5, 5, 5, 5 + h.level, 1, 1, 1, 1);
    }

    // ---- quests ----

    void sendQuests(StandInSession s) {
        s.send(79, s.hero.quests.toArray());
        for (String q : s.hero.quests) {
            s.send(76, q, questNote(s.hero));
        }
    }

    /** The quest asks for two Boar Hides (its base item); the note counts those held. */
    private String questNote(Hero h) {
        int k = Math.min(2, count(h, HIDE));
        return k >= 2 ? "Boar hides: 2 of 2 - return to Elder Rowan" : "Boar hides: " + k + " of 2";
    }

    /** The quest's map and place (3, 11, 12: the minimap marker) are where the first boar lives. */
    private Object[] questRecord() {
        Npc boar = null;
        for (Npc n : npcs.values()) {
            if (boar == null && n.type.equals(MONSTER)) {
                boar = n;
            }
        }
        return new Object[] {QUEST, "Boar Trouble", "Wild boars have been causing a nuisance for some time now... bring two boar hides to Elder Rowan.", boar == null ? defaultMap() : boar.map,
            HIDE, "Boar Hide", 2, 6, 6005, 1, 10, boar == null ? 0 : (int) boar.homeX, boar == null ? 0 : (int) boar.homeY, "6005", 1, 1, GOLD, "Gold Piece", 25, 0, 6001};
    }

    private void sendMarkers(StandInSession s) {
        List<Object> f = new ArrayList<>();
        synchronized (npcs) {
            for (Npc n : npcs.values()) {
                if (n.map.equals(s.hero.map) && n.type.equals(MONSTER)) {
                    f.addAll(Arrays.asList((int) n.homeX, (int) n.homeY, 0));
                }
            }
        }
        s.send(131, f.toArray());
    }

    // ---- messages ----

    void handle(StandInSession s, int code, String[] t) {
        Hero h = s.hero;
        synchronized (npcs) {
            switch (code) {
                case 304: { // talk to an NPC
                    Npc n = npcNear(s, t[0], null);
                    if (n != null) {
                        s.send(103, n.id, dialogue(h, n));
                        s.send(101, 304); // done: the client's wait dialog closes
                        if (n.role.equals("quest")) {
                            s.send(75, n.id, QUEST, 1, h.quests.contains(QUEST) || h.questsDone.contains(QUEST) ? 0 : 1);
                        } else if (n.role.equals("oracle") || n.role.equals("teleport")) {
                            sendList(s, n);
                        }
                    }
                    break;
                }
                case 48:
                case 320: { // named list of an oracle or teleport NPC
                    Npc n = npcNear(s, t[0], null);
                    if (n != null) {
                        sendList(s, n);
                    }
                    break;
                }
                case 6: { // action: id, kind, 0 stop / 1 start / 2 rest
                    int action = t.length > 2 ? (int) StandInSession.num(t[2]) : 1;
                    if (action == 2) {
                        h.fighting = false;
                        h.resting = true;
                        s.send(144, 0, 5000, 0);
                        break;
                    }
                    Npc n = npcNear(s, t[0], "monster");
                    if (n == null) {
                        n = npcNear(s, t[0], "critter");
                    }
                    StandInSession foe = n == null ? server.sessionOf((long) StandInSession.num(t[0])) : null;
                    if (foe != null && (foe == s || !foe.hero.map.equals(h.map) || !h.pvp || !foe.hero.pvp || foe.hero.isDead())) {
                        if (action == 1 && foe != s) {
                            s.send(86, "You can only fight players when both of you have PvP on");
                        }
                        foe = null;
                    }
                    if (action == 0 || (n == null && foe == null) || (n != null && !n.alive()) || h.isDead()) {
                        h.fighting = false;
                        break;
                    }
                    h.targetId = n != null ? n.id : foe.hero.id;
                    h.targetNpc = n != null;
                    h.fighting = true;
                    h.resting = false;
                    fightRound(s);
                    break;
                }
                case 1: { // details of an actor the client does not know: id, isNpc
                    Npc n = npcNear(s, t[0], null);
                    if (n != null && (n.alive() || n.corpseUntil > System.currentTimeMillis())) {
                        s.send(2, npcUpdate(n));
                        s.send(104, entity(n));
                    }
                    StandInSession o = n == null ? server.sessionOf((long) StandInSession.num(t[0])) : null;
                    if (o != null && o.hero.map.equals(h.map)) {
                        s.send(1, StandInSession.playerUpdate(o.hero, -1, -1));
                        s.send(104, entity(o.hero, false));
                    }
                    break;
                }
                case 30: // target, second part of 8
                case 8: { // target: id, active
                    Npc n = npcNear(s, t[0], null);
                    StandInSession o = n == null ? server.sessionOf((long) StandInSession.num(t[0])) : null;
                    h.targetId = n != null ? n.id : o != null ? o.hero.id : -1;
                    h.targetNpc = n != null;
                    break;
                }
                case 22: // stop action; a target held is dropped (89 tells the client)
                    h.fighting = false;
                    if (h.targetId != -1) {
                        h.targetId = -1;
                        s.send(89, h.id);
                    }
                    break;
                case 321: // revive
                    if (h.isDead()) {
                        h.health = h.maxHealth / 2;
                        double[] p = spawnPoint(h.map);
                        h.x = p[0];
                        h.y = p[1];
                        server.broadcast(h.map, null, 120, h.id, h.name, h.playerClass, "", h.health, 1, 0, 1);
                        server.broadcast(h.map, null, 104, entity(h, false));
                        server.broadcast(h.map, null, 77, h.id, 0, h.x, h.y);
                    }
                    break;
                case 32: // /die
                    h.health = 0;
                    h.fighting = false;
                    server.broadcast(h.map, null, 120, h.id, h.name, h.playerClass, "", 0, 1, 0, 0);
                    s.send(118, 1);
                    break;
                case 23: { // item definition
                    ItemDef d = items.get(t[0]);
                    if (d != null) {
                        s.send(69, definition(d));
                    }
                    break;
                }
                case 43: { // use: key, targetId, targetKind
                    ItemDef d = items.get(t[0]);
                    if (d == null || count(h, d.key) <= 0) {
                        s.send(88, t[0], "You don't have that item");
                    } else if (d.heal <= 0) {
                        s.send(88, d.key, "The " + d.name + " can't be used");
                    } else if (h.isDead()) {
                        s.send(88, d.key, "You cannot use items while dead");
                    } else {
                        h.inventory.merge(d.key, -1, Integer::sum);
                        if (h.inventory.get(d.key) <= 0) {
                            h.inventory.remove(d.key);
                        }
                        h.health = Math.min(h.maxHealth, h.health + d.heal);
                        s.send(87, d.key);
                        s.send(100, h.id, 0, "#00ff00", "+" + d.heal);
                        server.broadcast(h.map, null, 104, entity(h, false));
                    }
                    s.send(101, 87); // ack: the client's "Using item..." wait ends
                    break;
                }
                case 45: { // equip: key, slot
                    ItemDef d = items.get(t[0]);
                    int slot = (int) StandInSession.num(t[1]);
                    Long owner = d == null ? null : h.boundTo.get(d.key);
                    if (d != null && count(h, d.key) > 0 && d.slot >= 0 && fits(d, slot) && h.level >= d.level && (owner == null || owner == h.id)) {
                        boolean armoured = armoured(h);
                        h.equipment.put(slot, d.key);
                        armourCast(s, armoured);
                        if (d.bindable && owner == null) {
                            h.boundTo.put(d.key, h.id);
                            sendInventory(s);
                        }
                    } else {
                        s.send(99, "That can't be worn there");
                    }
                    sendEquipment(s);
                    s.send(101, code);
                    break;
                }
                case 46: { // unequip: slot
                    boolean armoured = armoured(h);
                    h.equipment.remove((int) StandInSession.num(t[0]));
                    armourCast(s, armoured);
                    sendEquipment(s);
                    s.send(101, code);
                    break;
                }
                case 322:
                    sendStats(s);
                    break;
                case 24: { // loot list: id, name
                    Npc n = npcNear(s, t[0], null);
                    if (n != null && !n.alive() && n.corpseUntil > System.currentTimeMillis()) {
                        sendLoot(s, n);
                    }
                    break;
                }
                case 25: { // take loot: id, kind, key
                    Npc n = npcNear(s, t[0], null);
                    String key = t.length > 2 ? t[2] : "";
                    Integer q = n == null || n.alive() ? null : n.loot.remove(key);
                    if (q != null) {
                        give(s, key, q);
                    }
                    s.send(101, 25);
                    break;
                }
                case 36: { // shop list
                    Npc n = npcNear(s, t[0], "shop");
                    if (n != null) {
                        List<Object> f = new ArrayList<>();
                        f.add(n.id);
                        for (String key : new String[] {"potion.txt", "sword.txt", "chest.txt"}) {
                            ItemDef d = items.get(key);
                            f.addAll(Arrays.asList(d.key, d.name, d.price, d.type, d.icon, d.level, d.bindable));
                        }
                        s.send(81, f.toArray());
                    }
                    break;
                }
                case 35: { // buy: npcId, key
                    Npc n = npcNear(s, t[0], "shop");
                    ItemDef d = items.get(t[1]);
                    if (n != null && d != null && !d.key.equals(GOLD) && h.gold >= d.price) {
                        h.gold -= d.price;
                        h.inventory.merge(d.key, 1, Integer::sum);
                    } else {
                        s.send(99, "You can't buy that");
                    }
                    sendInventory(s);
                    s.send(101, 35);
                    break;
                }
                case 37: { // sell: npcId, key
                    Npc n = npcNear(s, t[0], "shop");
                    ItemDef d = items.get(t[1]);
                    if (n != null && d != null && !d.key.equals(GOLD) && count(h, d.key) > 0) {
                        h.gold += Math.max(1, (int) (d.price / 1.5));
                        int left = h.inventory.merge(d.key, -1, Integer::sum);
                        if (left <= 0) {
                            h.inventory.remove(d.key);
                            h.equipment.values().remove(d.key);
                        }
                    }
                    sendInventory(s);
                    s.send(101, 37);
                    break;
                }
                case 27: // quest record
                    if (t[0].equals(QUEST)) {
                        s.send(74, questRecord());
                    }
                    break;
                case 28: { // accept quest
                    String q = t[t.length == 3 ? 2 : 0];
                    if (q.equals(QUEST) && !h.quests.contains(q) && !h.questsDone.contains(q)) {
                        h.quests.add(q);
                        s.send(86, "Quest accepted: Boar Trouble");
                    }
                    sendQuests(s);
                    sendMarkers(s);
                    break;
                }
                case 29: // abandon quest
                    if (h.quests.remove(t[0])) {
                        s.send(86, "Quest abandoned: Boar Trouble");
                        s.send(131);
                    }
                    sendQuests(s);
                    break;
                case 31: // complete quest
                    if (h.quests.contains(t[0]) && count(h, HIDE) >= 2) {
                        h.quests.remove(t[0]);
                        h.questsDone.add(t[0]);
                        give(s, HIDE, -2);
                        give(s, GOLD, 25);
                        h.experience += 50;
                        s.send(86, "Quest complete: Boar Trouble (+25 gold, +50 exp)");
                        s.send(131);
                    } else {
                        s.send(86, "The quest is not finished yet");
                    }
                    sendQuests(s);
                    break;
                case 331: { // an item put on the map: dropped ("1") or only pointed at, x, y, key
                    String key = t.length > 3 ? t[3] : "";
                    ItemDef d = items.get(key);
                    if ((t[0].equals("1") || t[0].equals("true")) && d != null && d.type == 11 && count(h, key) > 0) {
                        give(s, key, -1);
                        // a fire on the ground (layer 1 overlay, fire tile) for a minute; the client leaves placing mode (125)
                        server.broadcast(h.map, null, 124, 0, 0, System.currentTimeMillis() + 60000, "campfire", (int) StandInSession.num(t[1]),
                                (int) StandInSession.num(t[2]), 1, 727);
                        s.send(125, true, true);
                    }
                    break;
                }
                case 301: { // a switch tapped: "x,y"
                    for (Object[] sw : SWITCHES) {
                        String key = sw[1] + "," + sw[2];
                        if (sw[0].equals(h.map) && key.equals(t[0]) && Math.hypot(h.x - (Integer) sw[1], h.y - (Integer) sw[2]) <= 4) {
                            boolean on = switchesOn.add(h.map + ":" + key) || !switchesOn.remove(h.map + ":" + key);
                            server.broadcast(h.map, null, 97, key, on, sw[5]);
                        }
                    }
                    break;
                }
                case 339: { // a map area the client lacks: x, y, kind (-1: it has it cached); each cell once (145: x, y, layers 0-5)
                    int cx = (int) StandInSession.num(t[0]), cy = (int) StandInSession.num(t[1]);
                    for (int y = cy - 8; StandInSession.num(t[2]) >= 0 && y <= cy + 8; y++) {
                        for (int x = cx - 8; x <= cx + 8; x++) {
                            if (x >= 0 && y >= 0 && x < mapSize(h.map) && y < mapSize(h.map) && s.cellsSent.add(h.map + ":" + x + "," + y)) {
                                s.send(145, x, y, tile(h.map, 0, x, y), tile(h.map, 1, x, y), tile(h.map, 2, x, y), tile(h.map, 3, x, y),
                                        tile(h.map, 4, x, y), tile(h.map, 5, x, y));
                            }
                        }
                    }
                    break;
                }
                case 332: // recipes
                    s.send(126, recipe());
                    break;
                case 329: { // crafting preview
                    ItemDef d = crafts(t) ? items.get(RECIPE) : null;
                    if (d == null) {
                        s.send(123, "", 0, "These don't make anything", "", 0);
                    } else {
                        s.send(69, definition(d)); // the client draws the preview with the definition's icon
                        s.send(123, d.key, d.type, d.description, d.name, 1);
                    }
                    break;
                }
                case 330: // craft
                    if (crafts(t) && count(h, HIDE) >= 2) {
                        give(s, HIDE, -2);
                        give(s, RECIPE, 1);
                        s.send(86, "You made Hide Boots");
                    } else {
                        s.send(86, "You can't make anything from that");
                    }
                    s.send(101, 330);
                    break;
                default:
                    StandInSocial.handle(s, code, t);
            }
        }
    }

    /** On arrival: the map's switches (96: x, y, width, height, on, then x, y, tile of each tile it shows). */
    void sendSwitches(StandInSession s) {
        for (Object[] sw : SWITCHES) {
            if (sw[0].equals(s.hero.map)) {
                List<Object> f = new ArrayList<>(Arrays.asList(sw[1], sw[2], sw[3], sw[4], switchesOn.contains(sw[0] + ":" + sw[1] + "," + sw[2])));
                f.addAll(Arrays.asList(sw).subList(6, sw.length));
                s.send(96, f.toArray());
            }
        }
    }

    /** On arrival: my cast to everyone on the map, the others' casts to me. */
    void sendCasts(StandInSession me) {
        for (StandInSession o : server.sessions) {
            if (o.inGame() && o.hero.map.equals(me.hero.map)) {
                if (armoured(o.hero)) {
                    me.send(114, o.hero.id, 0, "casts", "Leather Piece", Integer.MAX_VALUE, 0, 1, 0, 0);
                }
                if (o != me && armoured(me.hero)) {
                    o.send(114, me.hero.id, 0, "casts", "Leather Piece", Integer.MAX_VALUE, 0, 1, 0, 0);
                }
            }
        }
    }

    private static boolean armoured(Hero h) {
        return h.equipment.containsValue("chest.txt");
    }

    /** Wearing the Leather Chest shows the "Leather Piece" cast on the hero (114 add / remove), for a time (ms) that does not run out while it is worn. */
    private void armourCast(StandInSession s, boolean before) {
        Hero h = s.hero;
        boolean now = armoured(h);
        if (now != before) {
            server.broadcast(h.map, null, 114, h.id, 0, "casts", "Leather Piece", Integer.MAX_VALUE, 0, 1, 0, now ? 0 : 1);
        }
    }

    private static boolean fits(ItemDef d, int slot) {
        if (d.type == 1) {
            return slot == 7 || slot == 9;
        }
        if (d.slot == 12 || d.slot == 13) {
            return slot == 12 || slot == 13;
        }
        return slot == d.slot;
    }

    /** The recipe: two Boar Hides make Hide Boots. */
    private boolean crafts(String[] keys) {
        int silk = 0, other = 0;
        for (String k : keys) {
            if (k.equals(HIDE)) {
                silk++;
            } else if (!k.isEmpty() && !k.equals("null")) {
                other++;
            }
        }
        return silk == 2 && other == 0;
    }

    private Object[] recipe() {
        ItemDef out = items.get(RECIPE), silk = items.get(HIDE);
        List<Object> f = new ArrayList<>(Arrays.asList(1, out.key, out.name, out.type, 1, "Crafting", 10));
        for (int i = 0; i < 9; i++) {
            if (i < 2) {
                f.addAll(Arrays.asList(silk.key, silk.type, silk.name));
            } else {
                f.addAll(Arrays.asList("null", 0, ""));
            }
        }
        return f.toArray();
    }

    private String dialogue(Hero h, Npc n) {
        switch (n.role) {
            case "quest":
                if (h.questsDone.contains(QUEST)) {
                    return "Thanks to you I can finally have a rest, " + h.name + ".";
                }
                if (h.quests.contains(QUEST)) {
                    return count(h, HIDE) >= 2 ? "You have the hides! Hand in the quest for your reward." : "Bring me two boar hides. " + questNote(h) + ".";
                }
                return "Hello " + h.name + ". Wild boars have been causing a nuisance for some time now... bring me two of their hides.";
            case "shop":
                return "Welcome, " + h.name + "! I have potions, swords and armour. You have " + h.gold + " gold.";
            case "oracle":
                return "Ask me about the realm.";
            case "teleport":
                return "I can take you to " + String.join(", ", mapNames()) + ".";
            case "monster":
                return "Grunt!";
            case "talk":
                return "Keep the peace in the Tankard, " + h.name + ".";
            default:
                return "...";
        }
    }

    private void sendList(StandInSession s, Npc n) {
        List<String> names = n.role.equals("teleport") ? mapNames() : Arrays.asList(
                "The realm|Frostvale lies under snow all year. The Frozen Tankard keeps travellers warm.",
                "The boars|Wild boars roam east of the village. Elder Rowan wants them gone.",
                "Trading|Trader Mira buys and sells. Two boar hides make a pair of Hide Boots.");
        List<Object> f = new ArrayList<>(Arrays.asList(n.id, names.size()));
        f.addAll(names);
        s.send(115, f.toArray());
    }

    /** Teleports the hero to the spawn point of a shipped map (the teleport NPC's service). */
    boolean teleport(StandInSession s, String map) {
        if (!hasMap(map)) {
            return false;
        }
        s.teleportTo(map, spawnPoint(map));
        return true;
    }

    void leave(StandInSession s) {
        s.hero.fighting = false;
        s.hero.resting = false;
        StandInSocial.endTrade(s);
        StandInSocial.leaveTeam(s);
    }

    /** A sign's text: the map property "sign&lt;x&gt;,&lt;y&gt;" or the stand-in's own sign table. */
    String prop(String map, int x, int y) {
        String text = prop(map, "sign" + x + "," + y);
        for (Object[] sign : SIGNS) {
            if (text == null && sign[0].equals(map) && sign[1].equals(x) && sign[2].equals(y)) {
                text = (String) sign[3];
            }
        }
        return text;
    }

    /** The weather of a map: property "weather", else the stand-in's own table (2 = snow). */
    String weather(String map) {
        String w = prop(map, "weather");
        Object[] own = shipped(map);
        return w != null ? w : own != null && !own[3].equals(0) ? own[3].toString() : null;
    }
}
