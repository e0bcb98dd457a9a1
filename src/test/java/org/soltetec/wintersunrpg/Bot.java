/*
 * Logs a second player into the test game server and records every packet it receives. The
 * constructor creates the account and hero if they are missing, then layers XOR and compression
 * streams over the socket. It walks the login handshake step by step and then starts a daemon
 * reader thread that appends each incoming packet to heard. Tests then call send and heard, and
 * quit closes the socket, which ends the reader.
 */
package org.soltetec.wintersunrpg;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.soltetec.wintersunrpg.communications.CachingInflaterInputStream;
import org.soltetec.wintersunrpg.communications.CompressingOutputStream;
import org.soltetec.wintersunrpg.communications.XorInputStream;
import org.soltetec.wintersunrpg.communications.XorOutputStream;
import org.soltetec.wintersunrpg.standin.GameServerStandIn;
import org.soltetec.wintersunrpg.utils.AppUtils;

/** A second player: a plain protocol client logged in to the stand-in, recording what it hears. */
final class Bot {
    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;
    /**
     * Each entry is "code<TAB>text". The reader thread adds entries while heard(int, String)
     * iterates under the list's own lock, which a synchronized list requires for iteration.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    Bot(GameServerStandIn server, String user, String hero) throws IOException {
        // An existing account is reused as it is, so a second Bot for the same user adds no second
        // hero.
        if (server.getAccount(user) == null) {
            server.addAccount(user, "secret1", user.toLowerCase() + "@example.org");
            server.addHero(user, hero, "Knight");
        }
        socket = new Socket("127.0.0.1", server.getPort());
        out = new DataOutputStream(new CompressingOutputStream(new XorOutputStream(
                new BufferedOutputStream(socket.getOutputStream(), 4000), "KEY_MATERIAL_PLACEHOLDER"), 5000));
        in = new DataInputStream(new CachingInflaterInputStream(new XorInputStream(
                new BufferedInputStream(socket.getInputStream()), "KEY_MATERIAL_PLACEHOLDER")));
        line();
        in.readInt();
        // The first line and the int before the salt are read only to move past them; the salt is
        // needed to encrypt the password.
        byte[] salt = AppUtils.hexToBytes(line());
        write("loginselectcharacter\n" + user + "\n" + AppUtils.encryptAes("REPLACE_WITH_KEY", salt, "secret1") + "\n");
        // The character list follows this reply; each entry's fields are read and discarded.
        assertEquals(44, in.readShort());
        for (int n = in.readInt(); n > 0; n--) {
            line();
            in.readDouble();
            line();
            line();
            line();
        }
        write(hero + "\n");
        assertEquals(1, in.readShort());
        in.readUTF();
        write("default\n");
        // The reader starts only after the handshake, because both read from the same stream.
        Thread reader = new Thread(this::read, "bot-" + hero);
        reader.setDaemon(true);
        reader.start();
        send(19);
    }

    @SuppressWarnings("deprecation")
    private String line() throws IOException {
        return in.readLine();
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Sends one packet: code, then the fields separated by tabs, then 0. */
    synchronized void send(int code, Object... fields) throws IOException {
        // Example: send(5, "a", 3) writes the short 5, then "a", a tab, "3" and a 0 byte.
        out.writeShort(code);
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                out.write(9);
            }
            out.write(String.valueOf(fields[i]).getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(0);
        out.flush();
    }

    private void read() {
        try {
            while (true) {
                int code = in.readShort();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The 0 terminator ends a packet; end of stream (-1) also stops the loop, and the
                // next readShort then throws, ending the thread.
                for (int c = in.read(); c > 0; c = in.read()) {
                    b.write(c);
                }
                heard.add(code + "\t" + new String(b.toByteArray(), StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // logged out
        }
    }

    /** Whether a packet of this code that contains the text has arrived. */
    boolean heard(int code, String text) {
        synchronized (heard) {
            for (String h : heard) {
                // Matching on the code plus a tab keeps code 1 from matching packets of code 12.
                if (h.startsWith(code + "\t") && h.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    void quit() {
        try {
            // Closing the socket makes the reader's blocked read throw, which ends its thread.
            socket.close();
        } catch (IOException e) {
            // gone
        }
    }
}
