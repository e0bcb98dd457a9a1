// Stands in for the game's server: services between players (friends, ignores, ratings, teams, clans, trade, AFK/PvP, high scores, signs).
package org.soltetec.wintersunrpg.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.soltetec.wintersunrpg.standin.GameServerStandIn.Hero;

final class StandInSocial {

    /** The code the client's requestStatistics sends for the high-score table (108). */
    static final int STATISTICS = 16;

    private StandInSocial() {
    }

    static void handle(StandInSession s, int code, String[] t) {
        GameServerStandIn server = s.server;
        Hero h = s.hero;
        String arg = t.length > 0 ? t[0] : "";
        switch (code) {
            case 38: { // add friend
                Hero f = server.getHero(arg);
                if (f == null || f == h) {
                    s.send(86, "No such player: " + arg);
                } else {
                    h.friends.add(f.name.toLowerCase());
                    s.send(86, f.name + " is now your friend");
                    StandInSession o = server.sessionOf(f.id);
                    if (o != null && !f.friends.contains(h.name.toLowerCase())) {
                        o.send(333, h.name); // asks the other to be friends back
                    }
                }
                sendFriends(s);
                break;
            }
            case 39: // remove friend
                h.friends.remove(arg.toLowerCase());
                sendFriends(s);
                break;
            case 40:
                sendFriends(s);
                break;
            case 333: { // answer to a friend request: name, accepted
                Hero f = server.getHero(arg);
                if (f != null && f != h && t.length > 1 && (t[1].equals("true") || t[1].equals("1"))) {
                    h.friends.add(f.name.toLowerCase());
                    s.send(86, f.name + " is now your friend");
                    sendFriends(s);
                }
                break;
            }
            case 41: { // ignore
                Hero f = server.getHero(arg);
                if (f != null && f != h) {
                    h.ignored.add(f.name.toLowerCase());
                    s.send(86, "You are ignoring " + f.name);
                } else {
                    s.send(86, "No such player: " + arg);
                }
                sendIgnores(s);
                break;
            }
            case 42: // unignore
                h.ignored.remove(arg.toLowerCase());
                sendIgnores(s);
                break;
            case 44:
                sendIgnores(s);
                break;
            case 302:
            case 303: { // rate nice / bad
                Hero f = server.getHero(arg);
                if (f == null || f == h) {
                    s.send(86, "No such player: " + arg);
                } else {
                    f.rating += code == 302 ? 1 : -1;
                    s.send(86, "You rated " + f.name + (code == 302 ? " nice" : " bad") + " (rating " + f.rating + ")");
                    StandInSession o = server.sessionOf(f.id);
                    if (o != null) {
                        o.send(99, h.name + " rated you " + (code == 302 ? "nice" : "bad"));
                    }
                }
                break;
            }
            case 47: // AFK
                h.afk = arg.equals("true") || arg.equals("1");
                s.send(h.afk ? 116 : 117);
                server.broadcast(null, null, 122, h.id, h.afk);
                server.broadcast(h.map, null, 104, s.world.entity(h, false));
                break;
            case 334: // PvP
                h.pvp = arg.equals("true") || arg.equals("1");
                s.send(86, "PvP is now " + (h.pvp ? "on" : "off"));
                server.broadcast(null, null, 141, h.id, h.pvp);
                server.broadcast(h.map, null, 104, s.world.entity(h, false));
                break;
            case 308: { // team invite: name
                StandInSession o = server.sessionOf(arg);
                if (o == null || o == s) {
                    s.send(86, arg + " is not online");
                } else if (o.hero.team >= 0) {
                    s.send(86, o.hero.name + " is already in a team");
                } else {
                    if (h.team < 0) {
                        h.team = h.id;
                        sendMember(s, h);
                    }
                    o.teamInvite = h.team;
                    o.send(111, h.team, h.id, h.name);
                    s.send(86, "Invited " + o.hero.name + " to your team");
                }
                break;
            }
            case 309: { // join team: id
                long team = (long) StandInSession.num(arg);
                if (s.teamInvite != team || h.team >= 0) {
                    s.send(86, "You have no invitation to that team");
                    break;
                }
                s.teamInvite = -1;
                h.team = team;
                for (StandInSession o : members(server, team)) {
                    for (StandInSession m : members(server, team)) {
                        o.send(109, m.hero.id, team, m.hero.name, m.hero.experience, m.hero.maxHealth, m.hero.playerClass, m.hero.health, m.hero.mana);
                    }
                }
                break;
            }
            case 313: { // decline team: id
                StandInSession owner = server.sessionOf((long) StandInSession.num(arg));
                s.teamInvite = -1;
                if (owner != null) {
                    owner.send(86, h.name + " declined your team invitation");
                }
                break;
            }
            case 310: // leave team
                leaveTeam(s);
                break;
            case 311: { // disband team
                if (h.team == h.id) {
                    for (StandInSession o : members(server, h.id)) {
                        o.send(112, h.id);
                        o.hero.team = -1;
                    }
                } else {
                    s.send(86, "Only the team leader can disband the team");
                }
                break;
            }
            case 300: { // create clan
                synchronized (server.clans) {
                    if (arg.isEmpty() || server.clans.containsKey(arg.toLowerCase())) {
                        s.send(86, "That clan name is taken");
                        break;
                    }
                    leaveClan(s);
                    Set<String> members = new LinkedHashSet<>();
                    members.add(h.name);
                    server.clans.put(arg.toLowerCase(), members);
                    joinClan(s, arg);
                }
                break;
            }
            case 52: { // invite to clan: name
                StandInSession o = server.sessionOf(arg);
                if (h.clan.isEmpty()) {
                    s.send(86, "You are not in a clan");
                } else if (o == null) {
                    s.send(86, arg + " is not online");
                } else {
                    o.clanInvite = h.clan;
                    o.send(86, h.name + " invites you to the clan " + h.clan + " - type /joinclan");
                    s.send(86, "Invited " + o.hero.name + " to " + h.clan);
                }
                break;
            }
            case 50: // join clan (the last invitation)
                if (s.clanInvite == null) {
                    s.send(86, "You have no clan invitation");
                } else {
                    synchronized (server.clans) {
                        leaveClan(s);
                        Set<String> members = server.clans.get(s.clanInvite.toLowerCase());
                        if (members != null) {
                            members.add(h.name);
                            joinClan(s, s.clanInvite);
                        }
                        s.clanInvite = null;
                    }
                }
                break;
            case 51: // leave clan
                synchronized (server.clans) {
                    leaveClan(s);
                }
                break;
            case 312: { // list clan
                if (h.clan.isEmpty()) {
                    s.send(86, "You are not in a clan");
                    break;
                }
                Set<String> members = server.clans.get(h.clan.toLowerCase());
                s.send(86, "Clan " + h.clan + ": " + String.join(", ", members));
                sendHistory(s, 133, "clan:" + h.clan);
                break;
            }
            case 323: { // trade request: target id
                StandInSession o = server.sessionOf((long) StandInSession.num(arg));
                if (o == null || o == s || o.tradePartner >= 0) {
                    s.send(86, "That player can't trade now");
                    s.send(324, (long) StandInSession.num(arg), 0);
                } else {
                    endTrade(s);
                    s.tradePartner = o.hero.id;
                    o.send(323, h.id);
                }
                break;
            }
            case 324: { // answer to a trade request: requester id, accepted
                StandInSession o = server.sessionOf((long) StandInSession.num(arg));
                boolean yes = t.length > 1 && (t[1].equals("true") || t[1].equals("1"));
                if (o != null && o.tradePartner == h.id) {
                    if (yes) {
                        s.tradePartner = o.hero.id;
                        s.tradeOffer.clear();
                        o.tradeOffer.clear();
                        s.tradeAccepted = o.tradeAccepted = false;
                    } else {
                        o.tradePartner = -1;
                    }
                    o.send(324, h.id, yes ? 1 : 0);
                }
                break;
            }
            case 325: { // offer: partner, key, count
                StandInSession o = partner(s);
                int count = t.length > 2 ? (int) StandInSession.num(t[2]) : 0;
                if (o != null && count >= 0 && count <= s.world.count(h, t[1])) {
                    if (count == 0) {
                        s.tradeOffer.remove(t[1]);
                    } else {
                        s.tradeOffer.put(t[1], count);
                    }
                    s.tradeAccepted = o.tradeAccepted = false;
                    o.send(325, h.id, t[1], count);
                }
                break;
            }
            case 326: { // accept the trade box
                StandInSession o = partner(s);
                if (o != null) {
                    s.tradeAccepted = t.length > 1 && (t[1].equals("true") || t[1].equals("1"));
                    o.send(326, h.id, s.tradeAccepted ? 1 : 0);
                    if (s.tradeAccepted && o.tradeAccepted) {
                        completeTrade(s, o);
                    }
                }
                break;
            }
            case 327: // trade window closed
                endTrade(s);
                break;
            case 21: { // look at a sign: x, y
                int x = (int) StandInSession.num(arg), y = t.length > 1 ? (int) StandInSession.num(t[1]) : 0;
                String text = s.world.prop(h.map, x, y);
                s.send(67, text == null ? "The sign is too worn to read" : text, x, y);
                break;
            }
            case STATISTICS:
                sendHighScores(s);
                break;
            case 307: // a slash command the client does not know
                teleportCommand(s, t);
                break;
            default:
                // unknown or not answered (screen size 338, map areas 339, 22, 34, 336 ...)
        }
    }

    private static void teleportCommand(StandInSession s, String[] t) {
        String cmd = t.length > 0 ? t[0].trim().toLowerCase() : "";
        if (cmd.startsWith("/")) {
            cmd = cmd.substring(1);
        }
        if ((cmd.equals("teleport") || cmd.equals("travel")) && t.length > 1) {
            if (!s.world.teleport(s, t[1].trim())) {
                s.send(86, "No such place: " + t[1]);
            }
        } else if (cmd.equals("where")) {
            s.send(86, "You are on " + s.hero.map + " at " + (int) s.hero.x + "," + (int) s.hero.y);
        } else {
            s.send(86, "Unknown command: " + cmd);
        }
    }

    static void sendFriends(StandInSession s) {
        List<Object> f = new ArrayList<>();
        for (String name : s.hero.friends) {
            Hero o = s.server.getHero(name);
            if (o != null) {
                boolean online = s.server.sessionOf(o.id) != null;
                f.addAll(Arrays.asList(o.id, o.id, o.name, o.map, o.x, o.y, online, online));
            }
        }
        s.send(85, f.toArray());
    }

    private static void sendIgnores(StandInSession s) {
        List<Object> f = new ArrayList<>();
        for (String name : s.hero.ignored) {
            Hero o = s.server.getHero(name);
            if (o != null) {
                f.addAll(Arrays.asList(o.id, o.name, s.world.healthColour(o), o.clan, o.playerClass));
            }
        }
        s.send(127, f.toArray());
    }

    private static List<StandInSession> members(GameServerStandIn server, long team) {
        List<StandInSession> list = new ArrayList<>();
        for (StandInSession o : server.sessions) {
            if (o.inGame() && o.hero.team == team) {
                list.add(o);
            }
        }
        return list;
    }

    private static void sendMember(StandInSession to, Hero m) {
        to.send(109, m.id, m.team, m.name, m.experience, m.maxHealth, m.playerClass, m.health, m.mana);
    }

    static void leaveTeam(StandInSession s) {
        Hero h = s.hero;
        if (h == null || h.team < 0) {
            return;
        }
        long team = h.team;
        for (StandInSession o : members(s.server, team)) {
            o.send(110, team, h.id);
        }
        h.team = -1;
        List<StandInSession> rest = members(s.server, team);
        if (rest.size() == 1) {
            rest.get(0).send(112, team);
            rest.get(0).hero.team = -1;
        }
    }

    private static void joinClan(StandInSession s, String clan) {
        Hero h = s.hero;
        h.clan = clan;
        s.send(94, clan);
        s.server.broadcast(h.map, s, 143, h.id, clan);
        sendHistory(s, 133, "clan:" + clan);
    }

    private static void leaveClan(StandInSession s) {
        Hero h = s.hero;
        if (h.clan.isEmpty()) {
            return;
        }
        Set<String> members = s.server.clans.get(h.clan.toLowerCase());
        if (members != null) {
            members.remove(h.name);
            if (members.isEmpty()) {
                s.server.clans.remove(h.clan.toLowerCase());
            }
        }
        h.clan = "";
        s.send(95);
        s.server.broadcast(h.map, s, 143, h.id, "");
    }

    static void sendHistory(StandInSession s, int code, String channel) {
        List<Object> f = new ArrayList<>();
        synchronized (s.server.chatHistory) {
            for (String[] line : s.server.chatHistory.getOrDefault(channel, new ArrayList<>())) {
                f.addAll(Arrays.asList((Object[]) line));
            }
        }
        if (!f.isEmpty()) {
            s.send(code, f.toArray());
        }
    }

    private static StandInSession partner(StandInSession s) {
        StandInSession o = s.tradePartner < 0 ? null : s.server.sessionOf(s.tradePartner);
        return o != null && o.tradePartner == s.hero.id ? o : null;
    }

    private static void completeTrade(StandInSession a, StandInSession b) {
        for (Map.Entry<String, Integer> e : a.tradeOffer.entrySet()) {
            if (a.world.count(a.hero, e.getKey()) < e.getValue()) {
                return;
            }
        }
        for (Map.Entry<String, Integer> e : b.tradeOffer.entrySet()) {
            if (b.world.count(b.hero, e.getKey()) < e.getValue()) {
                return;
            }
        }
        move(a, b);
        move(b, a);
        for (StandInSession x : new StandInSession[] {a, b}) {
            x.tradePartner = -1;
            x.tradeOffer.clear();
            x.tradeAccepted = false;
            x.send(327);
            x.world.sendInventory(x);
        }
    }

    private static void move(StandInSession from, StandInSession to) {
        for (Map.Entry<String, Integer> e : from.tradeOffer.entrySet()) {
            take(from.hero, e.getKey(), e.getValue());
            take(to.hero, e.getKey(), -e.getValue());
        }
    }

    private static void take(Hero h, String key, int n) {
        if (key.equals(StandInWorld.GOLD)) {
            h.gold -= n;
            return;
        }
        int left = h.inventory.getOrDefault(key, 0) - n;
        if (left > 0) {
            h.inventory.put(key, left);
        } else {
            h.inventory.remove(key);
            h.equipment.values().remove(key);
        }
    }

    /** Ends a trade in progress; the partner hears it was cancelled. */
    static void endTrade(StandInSession s) {
        if (s.tradePartner < 0) {
            return;
        }
        StandInSession o = s.server.sessionOf(s.tradePartner);
        s.tradePartner = -1;
        s.tradeOffer.clear();
        s.tradeAccepted = false;
        if (o != null && o.hero.id != s.hero.id && o.tradePartner == s.hero.id) {
            o.tradePartner = -1;
            o.tradeOffer.clear();
            o.tradeAccepted = false;
            o.send(324, s.hero.id, 0);
        }
    }

    /** 108: ten summary values, then name, faction, world (the class the client builds the icon from), score, rating, outfit (the tint), level per character. */
    private static void sendHighScores(StandInSession s) {
        List<Hero> all;
        synchronized (s.server) {
            all = new ArrayList<>(s.server.heroesByName.values());
        }
        all.sort((x, y) -> Double.compare(y.experience, x.experience));
        double total = 0, best = 0;
        int maxLevel = 0;
        for (Hero x : all) {
            total += x.experience;
            best = Math.max(best, x.experience);
            maxLevel = Math.max(maxLevel, x.level);
        }
        int rank = all.indexOf(s.hero) + 1;
        List<Object> f = new ArrayList<>(Arrays.asList(all.size(), s.server.playersOnline(), total, best, maxLevel, rank,
                s.hero.experience, s.hero.level, s.hero.rating, s.hero.gold));
        for (int i = 0; i < all.size() && i < 10; i++) {
            Hero x = all.get(i);
            f.addAll(Arrays.asList(x.name, x.clan.isEmpty() ? "None" : x.clan, x.playerClass, (int) x.experience, x.rating, x.appearance, x.level));
        }
        s.send(108, f.toArray());
    }
}
