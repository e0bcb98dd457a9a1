/*
 * Writes a short, 300 seeded random bytes and a text line through compression, XOR and buffering,
 * flushing after each, then reads the captured bytes back through buffering, XOR and inflation and
 * checks all three return unchanged and in order.
 */
package org.soltetec.wintersunrpg.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's send stack (compress, xor, buffer) read back through its receive stack (buffer, xor, inflate). */
@RunWith(RobolectricTestRunner.class)
public class StreamStackTest {
    private static final String KEY = "KEY_MATERIAL_PLACEHOLDER";

    @Test
    public void blocksSurviveTheRoundTripWithTheXorPositionRunningOn() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new CompressingOutputStream(
                new XorOutputStream(new BufferedOutputStream(wire, 4000), KEY), 5000));
        byte[] noise = new byte[300];
        // The fixed seed gives the same bytes on every run, so a failure repeats.
        new Random(7).nextBytes(noise);
        out.writeShort(9);
        // A flush after each write puts three separately flushed pieces on the wire, which the
        // reader must take in a row.
        out.flush();
        out.write(noise);
        out.flush();
        out.writeBytes("2.0.2\n");
        out.flush();

        DataInputStream in = new DataInputStream(new CachingInflaterInputStream(
                new XorInputStream(new BufferedInputStream(new ByteArrayInputStream(wire.toByteArray()), 24000), KEY)));
        assertEquals(9, in.readShort());
        byte[] back = new byte[noise.length];
        in.readFully(back);
        assertArrayEquals(noise, back);
        // readLine drops the trailing newline, so the expected text has none.
        assertEquals("2.0.2", in.readLine());
    }
}
