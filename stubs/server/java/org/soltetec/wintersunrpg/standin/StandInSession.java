// Stands in for the game's server: one client connection (handshake, login, character choice, session messages).
package org.soltetec.wintersunrpg.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.soltetec.wintersunrpg.communications.WindowBuffer;
import org.soltetec.wintersunrpg.communications.XorInputStream;
import org.soltetec.wintersunrpg.communications.XorOutputStream;
import org.soltetec.wintersunrpg.standin.GameServerStandIn.Account;
import org.soltetec.wintersunrpg.standin.GameServerStandIn.Hero;

/**
 * One client connection. Receives through the client's own XorInputStream and reads the blocks
 * the client's CompressingOutputStream makes; sends raw blocks through XorOutputStream.
 */
class StandInSession implements Runnable {

    private static final Pattern ENTITY = Pattern.compile("&#(\\d+);");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile byte[] dictionary;

    final GameServerStandIn server;
    final StandInWorld world;
    private final Socket socket;
    private DataInputStream in;
    private OutputStream xorOut;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final DataOutputStream pendingData = new DataOutputStream(pending);
    Account account;
    volatile Hero hero;
    private volatile boolean entered;
    private volatile boolean closed;
    private long pingToken;
    long latency = -1;
    String screen = "";
    boolean translate;
    /** trade partner id and offered item key -> count */
    long tradePartner = -1;
    final java.util.Map<String, Integer> tradeOffer = new java.util.LinkedHashMap<>();
    boolean tradeAccepted;
    long teamInvite = -1;
    String clanInvite;

    StandInSession(GameServerStandIn server, Socket socket) {
        this.server = server;
        this.world = server.world;
        this.socket = socket;
    }

    boolean inGame() {
        return entered && !closed && hero != null;
    }

    @Override
    public void run() {
        try {
            in = new DataInputStream(new BlockInputStream(new XorInputStream(new BufferedInputStream(socket.getInputStream()), server.xorKey)));
            xorOut = new XorOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192), server.xorKey);
            if (handshake()) {
                sessionLoop();
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            leave();
            close();
        }
    }

    // ---- handshake ----

    private boolean handshake() throws IOException {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        synchronized (this) {
            pendingData.write((server.protocolVersion + "\n").getBytes(StandardCharsets.ISO_8859_1));
            pendingData.writeInt(server.playersOnline());
            pendingData.write((hex(salt) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            flush();
        }
        String first = readLine();
        if ("create".equals(first)) {
            String username = readLine();
            String password = decrypt(readLine(), salt);
            String email = readLine();
            reply(server.createAccount(username, password, email));
            return false;
        }
        Hero chosen;
        if ("loginselectcharacter".equals(first)) {
            String username = readLine();
            String password = decrypt(readLine(), salt);
            Account a = server.findOrCreateGuest(username, password);
            int check = server.checkLogin(a, password);
            if (check != 1) {
                reply(check);
                return false;
            }
            account = a;
            chosen = chooseHero();
        } else if ("login".equals(first)) {
            Hero h = server.getHero(readLine());
            String password = decrypt(readLine(), salt);
            int check = server.checkLogin(h == null ? null : h.account, password);
            if (check != 1) {
                reply(check);
                return false;
            }
            account = h.account;
            chosen = h;
        } else {
            return false;
        }
        if (chosen == null) {
            return false;
        }
        StandInSession old = server.sessionOf(chosen.id);
        if (old != null) {
            old.send(134);
            old.leave();
            old.close();
        }
        hero = chosen;
        synchronized (this) {
            pendingData.writeShort(1);
            pendingData.writeUTF(hero.map);
            flush();
        }
        readLine(); // the client's properties suffix for that map
        return true;
    }

    /** Code 10 (guest without a character) or the 44 list; returns the character to play (the caller answers 1), or null. */
    private Hero chooseHero() throws IOException {
        if (account.guest && account.heroes.isEmpty()) {
            reply(10);
            String cls = readLine();
            String identifier = readLine();
            String appearance = readLine();
            if (!validClass(cls)) {
                reply(0);
                return null;
            }
            Hero h = server.createHero(account, account.username, cls);
            h.identifier = identifier;
            h.appearance = appearance;
            return h;
        }
        synchronized (this) {
            pendingData.writeShort(44);
            List<Hero> heroes = new ArrayList<>(account.heroes);
            pendingData.writeInt(heroes.size());
            for (Hero h : heroes) {
                writeLine(h.name);
                pendingData.writeDouble(h.health);
                writeLine(h.appearance);
                writeLine(h.playerClass);
                writeLine("Level " + h.level + " " + h.playerClass + " on " + h.map);
            }
            flush();
        }
        String line = readLine();
        if (line.isEmpty()) {
            String name;
            while (true) {
                name = readLine().trim();
                synchronized (server) {
                    if (server.nameAvailable(name)) {
                        server.reserveName(name);
                        break;
                    }
                }
                reply(66);
            }
            String cls, identifier, appearance;
            try {
                reply(1);
                cls = readLine();
                identifier = readLine();
                appearance = readLine();
            } finally {
                synchronized (server) {
                    server.reservedNames.remove(name.toLowerCase());
                }
            }
            synchronized (server) {
                if (!validClass(cls)) {
                    reply(0);
                    return null;
                }
                Hero h = server.createHero(account, name, cls);
                h.identifier = identifier;
                h.appearance = appearance;
                return h;
            }
        }
        if (line.startsWith("|")) {
            server.deleteHero(account, line.substring(1));
            return null;
        }
        Hero h = server.getHero(line);
        if (h == null || h.account != account) {
            reply(0);
            return null;
        }
        return h;
    }

    private static boolean validClass(String cls) {
        return cls != null && cls.matches("[A-Z][A-Za-z0-9_]*");
    }

    private void reply(int code) throws IOException {
        synchronized (this) {
            pendingData.writeShort(code);
            flush();
        }
    }

    private void writeLine(String s) throws IOException {
        pendingData.write((s + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    @SuppressWarnings("deprecation")
    private String readLine() throws IOException {
        String s = in.readLine();
        if (s == null) {
            throw new EOFException();
        }
        return s;
    }

    /** The client's password: uppercase hex of AES/CBC/PKCS5 with the shared key and the salt as IV. */
    private String decrypt(String hexText, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(server.cryptKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            byte[] bytes = new byte[hexText.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hexText.substring(i * 2, i * 2 + 2), 16);
            }
            return new String(cipher.doFinal(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- session ----

    private void sessionLoop() throws IOException {
        while (!closed) {
            int code = in.readShort();
            String[] t = readTokens();
            try {
                handle(code, t);
            } catch (RuntimeException e) {
                // a malformed packet is skipped, as the client does
            }
        }
    }

    private String[] readTokens() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != 0) {
            if (c < 0) {
                throw new EOFException();
            }
            b.write(c);
        }
        if (b.size() == 0) {
            return new String[0];
        }
        String[] t = new String(b.toByteArray(), StandardCharsets.ISO_8859_1).split("\t", -1);
        for (int i = 0; i < t.length; i++) {
            t[i] = t[i].equals(" ") ? "" : unescape(t[i]);
        }
        return t;
    }

    private static String unescape(String s) {
        if (!s.contains("&#")) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void handle(int code, String[] t) throws IOException {
        Hero h = hero;
        switch (code) {
            case 0: // keep-alive
                send(0);
                break;
            case 53:
            case 338: // screen size after a rotation: width, height
                screen = String.join(",", t);
                break;
            case 19: // last of the session-start packets: enter the map
                enterGame();
                break;
            case 318:
                translate = t.length > 0 && t[0].equals("true");
                break;
            case 9: // ping
                send(64, t.length > 0 ? t[0] : "0", ++pingToken);
                break;
            case 337:
                latency = t.length > 0 ? (long) num(t[0]) : -1;
                break;
            case 15: // move: direction, running
                move((int) num(t[0]), t.length > 1 && t[1].equals("true"));
                break;
            case 18: // position: x, y, location; one from a map the hero has left is ignored
                if (t[2].equals(h.map)) {
                    position(num(t[0]), num(t[1]));
                }
                break;
            case 17: // change map: map, srcX, srcY, tgtX, tgtY, suffix
                changeMap(t[0], (int) num(t[1]), (int) num(t[2]), (int) num(t[3]), (int) num(t[4]));
                break;
            case 5: // local chat
                server.broadcast(h.map, null, 54, h.id, 0, t[0]);
                break;
            case 26: // global chat
                server.broadcast(null, null, 93, h.id, t[0], h.name);
                remember("global", h, t[0]);
                break;
            case 49: // clan chat
                if (h.clan.isEmpty()) {
                    send(86, "You are not in a clan");
                } else {
                    for (StandInSession s : server.sessions) {
                        if (s.inGame() && h.clan.equals(s.hero.clan)) {
                            s.send(72, h.id, t[0], h.name);
                        }
                    }
                    remember("clan:" + h.clan, h, t[0]);
                }
                break;
            case 305: // private message: name, text
                privateMessage(t[0], t.length > 1 ? t[1] : "");
                break;
            case 33: // who
                sendWho();
                break;
            case 328: // leave the instance
                leaveInstance();
                break;
            case 20: // logout
            case 7:
                leave();
                close();
                break;
            default:
                world.handle(this, code, t);
        }
        flush();
    }

    /** Sends 80 and what follows it: the map, the player, inventory, equipment, stats, quests, friends, others. */
    void enterGame() {
        Hero h = hero;
        if (!world.hasMap(h.map)) {
            h.map = world.defaultMap();
            double[] p = world.spawnPoint(h.map);
            h.x = p[0];
            h.y = p[1];
        }
        entered = true;
        String[] cs = world.checksums(h.map);
        send(66, System.currentTimeMillis() - server.startedAt);
        send(80, h.id, h.experience, h.level, h.attributePoints, h.health, h.name, h.maxHealth, h.gold, h.x, h.y, h.mana, h.maxMana,
                h.playerClass, h.map, h.energy, h.appearance, h.clan, 1, world.mapType(h.map),
                cs[0], cs[1], cs[2], cs[3], cs[4], cs[5], cs[6]);
        synchronized (world.npcs) {
            world.sendInventory(this);
            world.sendEquipment(this);
            world.sendStats(this);
            world.sendQuests(this);
            StandInSocial.sendFriends(this);
        }
        sendWho();
        // the list of players in the game (120 each), and me to them
        for (StandInSession s : server.sessions) {
            if (s != this && s.inGame()) {
                send(120, connected(s.hero));
                s.send(120, connected(h));
            }
        }
        StandInSocial.sendHistory(this, 132, "global");
        if (!h.clan.isEmpty()) {
            StandInSocial.sendHistory(this, 133, "clan:" + h.clan);
        }
        arrive();
        send(77, h.id, 0, h.x, h.y); // where the server has the hero: the client stands it there
        for (StandInSession s : server.sessions) {
            if (s != this && s.inGame() && s.hero.friends.contains(h.name.toLowerCase())) {
                s.send(83, h.id, h.name);
            }
        }
    }

    /** Tells the players on this map about me and me about them and the NPCs there. */
    void arrive() {
        Hero h = hero;
        server.broadcast(h.map, this, 1, playerUpdate(h, -1, -1));
        server.broadcast(h.map, null, 104, world.entity(h, false));
        for (StandInSession s : server.sessions) {
            if (s != this && s.inGame() && s.hero.map.equals(h.map)) {
                send(1, playerUpdate(s.hero, -1, -1));
                send(104, world.entity(s.hero, false));
            }
        }
        world.sendNpcs(this);
        world.sendSwitches(this);
        world.sendCasts(this);
        String weather = world.weather(h.map);
        if (weather != null) {
            send(98, h.map, (int) num(weather));
        }
    }

    /** Moves the hero to a map without a link (teleport): 65 to me, the old map forgets me, the new one meets me. */
    void teleportTo(String map, double[] at) {
        Hero h = hero;
        String old = h.map;
        h.map = map;
        h.x = at[0];
        h.y = at[1];
        String[] cs = world.checksums(map);
        Object[] f = {h.id, h.name, map, (int) at[0], (int) at[1], world.mapType(map), cs[0], cs[1], cs[2], cs[3], cs[4], cs[5], cs[6]};
        send(65, f);
        server.broadcast(old, this, 65, f);
        arrive();
    }

    /** Where the hero was before entering an instance (map, x, y), null outside one; the map cells sent ("map:x,y", 145). */
    Object[] instanceReturn;
    final java.util.Set<String> cellsSent = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /** Into a new instance of a map: its properties (146), then the move (65); the tiles follow as the client asks (339). */
    String enterInstance(String map) {
        Hero h = hero;
        String name = "instance-" + map + "-" + server.newId();
        world.instances.put(name, map);
        if (!world.instances.containsKey(h.map)) {
            instanceReturn = new Object[] {h.map, h.x, h.y};
        }
        send(146, name, world.checksums(name)[0], world.propertiesText(map));
        teleportTo(name, world.spawnPoint(map));
        return name;
    }

    /** 328: leaves the instance for where the hero came from. */
    void leaveInstance() {
        if (instanceReturn != null && world.instances.containsKey(hero.map)) {
            Object[] back = instanceReturn;
            instanceReturn = null;
            teleportTo((String) back[0], new double[] {(Double) back[1], (Double) back[2]});
        }
    }

    /** 120: id, name, Class, details, health, AFK, subtype, spawned. */
    static Object[] connected(Hero h) {
        return new Object[] {h.id, h.name, h.playerClass, "Level " + h.level + " " + h.playerClass, h.health, h.afk, 0, 1};
    }

    static Object[] playerUpdate(Hero h, double tx, double ty) {
        return new Object[] {h.id, h.playerClass, h.x, h.y, tx, ty, h.running ? 0.5 : 0.3, h.name};
    }

    private void move(int direction, boolean running) {
        Hero h = hero;
        h.direction = direction;
        h.running = running;
        double tx = h.x, ty = h.y;
        if (direction == 1000) {
            tx += 100;
        } else if (direction == 2000) {
            tx -= 100;
        } else if (direction == 3000) {
            ty -= 100;
        } else if (direction == 4000) {
            ty += 100;
        }
        server.broadcast(h.map, this, 1, playerUpdate(h, tx, ty));
    }

    private void position(double x, double y) {
        Hero h = hero;
        int size = world.mapSize(h.map);
        if (x >= 0 && y >= 0 && (size <= 0 || (x < size && y < size))) {
            h.x = x;
            h.y = y;
        }
        send(77, h.id, 0, h.x, h.y);
        server.broadcast(h.map, this, 77, h.id, 0, h.x, h.y);
    }

    private void changeMap(String map, int sx, int sy, int tx, int ty) {
        Hero h = hero;
        if (!world.hasMap(map) || !world.hasLink(h.map, sx, sy, map, tx, ty)) {
            send(86, "The way to " + map + " is closed");
            send(77, h.id, 0, h.x, h.y);
            return;
        }
        String old = h.map;
        h.map = map;
        h.x = tx;
        h.y = ty;
        h.direction = 0;
        String[] cs = world.checksums(map);
        Object[] f = {h.id, h.name, map, tx, ty, world.mapType(map), cs[0], cs[1], cs[2], cs[3], cs[4], cs[5], cs[6]};
        send(65, f);
        server.broadcast(old, this, 65, f);
        arrive();
    }

    private void privateMessage(String name, String text) {
        StandInSession target = server.sessionOf(name);
        if (target == null || target.hero.ignored.contains(hero.name.toLowerCase())) {
            send(86, name + " is not online");
            return;
        }
        target.send(107, hero.id, 0, text, hero.name);
        send(86, "To " + target.hero.name + ": " + text);
    }

    void sendWho() {
        List<Object> f = new ArrayList<>();
        for (StandInSession s : server.sessions) {
            if (s.inGame()) {
                Hero o = s.hero;
                f.addAll(Arrays.asList(o.id, o.playerClass, o.name, o.health, o.appearance, 0, o.isDead() ? 0 : 1));
            }
        }
        send(78, f.toArray());
    }

    private void remember(String channel, Hero h, String text) {
        synchronized (server.chatHistory) {
            List<String[]> list = server.chatHistory.computeIfAbsent(channel, k -> new ArrayList<>());
            list.add(new String[] {Long.toString(h.id), h.appearance, h.name, text, Long.toString(System.currentTimeMillis())});
            if (list.size() > 20) {
                list.remove(0);
            }
        }
    }

    /** Leaves the game: the others forget me, friends are told, trades and teams end. */
    void leave() {
        if (!entered || hero == null) {
            return;
        }
        entered = false;
        Hero h = hero;
        world.leave(this);
        server.broadcast(null, this, 56, h.id);
        for (StandInSession s : server.sessions) {
            if (s.inGame() && s.hero.friends.contains(h.name.toLowerCase())) {
                s.send(84, h.id, h.name);
            }
        }
    }

    void close() {
        closed = true;
        server.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---- sending ----

    /** Queues one packet (int16 code, tab-separated escaped fields, 0) and sends it. */
    synchronized void send(int code, Object... fields) {
        if (closed) {
            return;
        }
        try {
            pendingData.writeShort(code);
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    pendingData.write(9);
                }
                pendingData.write(escape(format(fields[i])));
            }
            pendingData.write(0);
            flush();
        } catch (IOException e) {
            close();
        }
    }

    private static String format(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? "1" : "0";
        }
        return o.toString();
    }

    private static byte[] escape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t' || c == 0 || c == '&' || c > 255) {
                byte[] e = ("&#" + (int) c + ";").getBytes(StandardCharsets.ISO_8859_1);
                b.write(e, 0, e.length);
            } else {
                b.write(c);
            }
        }
        return b.toByteArray();
    }

    /** Writes what is pending as raw blocks [len u16][0 u16][bytes]. */
    synchronized void flush() {
        if (pending.size() == 0 || closed) {
            return;
        }
        byte[] data = pending.toByteArray();
        pending.reset();
        try {
            for (int off = 0; off < data.length; off += 60000) {
                int len = Math.min(60000, data.length - off);
                xorOut.write(len >> 8);
                xorOut.write(len & 0xff);
                xorOut.write(0);
                xorOut.write(0);
                xorOut.write(data, off, len);
            }
            xorOut.flush();
        } catch (IOException e) {
            closed = true;
        }
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- receiving ----

    /** Reads the blocks the client's CompressingOutputStream writes: raw, or zlib with its preset dictionary. */
    private static final class BlockInputStream extends InputStream {
        private final InputStream in;
        private final Inflater inflater = new Inflater();
        private byte[] buf = new byte[0];
        private int pos, len;

        BlockInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            while (pos >= len) {
                if (!nextBlock()) {
                    return -1;
                }
            }
            return buf[pos++] & 0xff;
        }

        private boolean nextBlock() throws IOException {
            int a1 = in.read();
            if (a1 < 0) {
                return false;
            }
            int a = (a1 << 8) | readByte();
            int b = (readByte() << 8) | readByte();
            if (a == 0) {
                throw new IOException("cache reference from client");
            }
            byte[] raw = new byte[a];
            for (int i = 0; i < a; i++) {
                raw[i] = (byte) readByte();
            }
            if (b == 0) {
                buf = raw;
            } else {
                buf = new byte[b];
                inflater.reset();
                inflater.setInput(raw);
                try {
                    int n = 0;
                    while (n < b && !inflater.finished()) {
                        int got = inflater.inflate(buf, n, b - n);
                        if (got == 0 && inflater.needsDictionary()) {
                            inflater.setDictionary(dictionary(inflater.getAdler() & 0xffffffffL));
                        } else if (got == 0 && inflater.needsInput()) {
                            break;
                        }
                        n += got;
                    }
                } catch (DataFormatException e) {
                    throw new IOException(e);
                }
            }
            len = buf.length;
            pos = 0;
            return true;
        }

        private int readByte() throws IOException {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            return c;
        }
    }

    /**
     * The client's preset dictionary: the text WindowBuffer starts with (the same text
     * CompressingOutputStream deflates against), cut where its Adler-32 matches the stream's.
     */
    private static byte[] dictionary(long adler) throws IOException {
        byte[] d = dictionary;
        if (d != null) {
            return d;
        }
        byte[] history = new WindowBuffer().getHistory();
        Adler32 sum = new Adler32();
        for (int i = 0; i < history.length; i++) {
            sum.update(history[i]);
            if (sum.getValue() == adler) {
                dictionary = d = Arrays.copyOf(history, i + 1);
                return d;
            }
        }
        throw new IOException("unknown preset dictionary");
    }
}
