/*
 * Reverses a repeating-key XOR on bytes read from the wrapped stream: byte n is XORed with key
 * byte n modulo the key length. The single-byte and array reads share one position counter, so the
 * two can be mixed and still stay in step with an XorOutputStream that uses the same key.
 */
package org.soltetec.wintersunrpg.communications;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends FilterInputStream {

    private final byte[] key;
    private int position = 0;

    public XorInputStream(InputStream in, String key) {
        super(in);
        this.key = key.getBytes();
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) return -1;
        // For example, with a 3-byte key the fifth byte read (position 4) uses key[1].
        b ^= key[position++ % key.length];
        // Masking brings a sign-extended result back into 0..255, so a decoded byte is never
        // mistaken for -1, the end-of-stream value.
        return b & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        // Only a positive count is decoded; -1 or 0 leaves the buffer and position untouched.
        if (read > 0) {
            for (int i = 0; i < read; i++) {
                b[off + i] ^= key[position++ % key.length];
                b[off + i] &= 0xFF;
            }
        }
        return read;
    }
}
