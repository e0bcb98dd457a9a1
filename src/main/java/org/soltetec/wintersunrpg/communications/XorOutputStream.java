/*
 * Applies the same repeating-key XOR as XorInputStream to each written byte. FilterOutputStream
 * routes array writes through write(int), so every byte advances the shared position.
 */
package org.soltetec.wintersunrpg.communications;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream extends FilterOutputStream {

    private final byte[] key;
    private int position = 0;

    public XorOutputStream(OutputStream out, String key) {
        super(out);
        this.key = key.getBytes();
    }

    @Override
    public void write(int b) throws IOException {
        out.write((b ^ key[position++ % key.length]) & 0xFF);
    }
}
