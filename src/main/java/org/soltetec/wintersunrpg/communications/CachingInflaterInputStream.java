/*
 * Decodes a stream of length-prefixed blocks, each stored raw, zlib-compressed, or a reference to
 * an earlier block by numeric key. The read methods pull blocks through readBlock, which fills the
 * shared decodedBuf and resets readPos. Raw and inflated blocks are appended to window, whose
 * history becomes the preset dictionary for later compressed blocks. Every decoded block over 10
 * bytes is copied into one of two bounded caches, keyed by a counter that rises once per newly
 * stored block.
 */
package org.soltetec.wintersunrpg.communications;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.soltetec.wintersunrpg.utils.IntegerCache;

/**
 * A compression/decompression scheme derived from Inflater and Deflater that uses a stream window
 * to hopefully shrink our packet sizes. This is used on the receiving side of the compression
 * stream.
 */
public class CachingInflaterInputStream extends FilterInputStream {
    /**
     * Holds recently decoded bytes; its history is handed to the Inflater when a block was
     * compressed against a preset dictionary.
     */
    WindowBuffer window = new WindowBuffer();
    private byte[] compressedBuf = null;
    private int compressedLength = 0;
    private byte[] decodedBuf = null;
    /**
     * The span from readPos to decodedLength is the undelivered part of decodedBuf; once readPos
     * reaches decodedLength the next readBlock is due.
     */
    private int readPos = 0;
    private int decodedLength = 0;

    private Inflater inflater = null;
    /**
     * Blocks longer than 57 bytes live here, at most 200; the paired list runs from least to most
     * recently stored or matched, so its head is evicted first.
     */
    private final HashMap<Integer, byte[]> largeCache = new HashMap<>();
    private final LinkedList<Integer> largeCacheOrder = new LinkedList<>();
    private final HashMap<Integer, byte[]> smallCache = new HashMap<>();
    private final LinkedList<Integer> smallCacheOrder = new LinkedList<>();
    private AtomicInteger nextCacheKey = new AtomicInteger(0);
    /**
     * Caps a cache key's decimal text at 100 bytes; longer keys are rejected before any key byte
     * is read.
     */
    byte[] keyBuf = new byte[100];
    Semaphore readLock = new Semaphore(1);

    private static final int MAX_SMALL_ENTRIES = 700;
    private static final int MAX_LARGE_ENTRIES = 200;

    public CachingInflaterInputStream(InputStream in) throws IOException {
        super(in);
        inflater = new Inflater();
    }

    /**
     * Ends the Inflater in finally so its native memory is released even when closing the wrapped
     * stream throws.
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            inflater.end();
        }
    }

    /**
     * Reads one block header of two big-endian unsigned 16-bit lengths, then its body; for example
     * bytes 0x01 0x2C 0x02 0x00 give compressedLength 300 and decodedLength 512.
     */
    private void readBlock() throws IOException {
        try {
            if (!readLock.tryAcquire()) {
                new RuntimeException().printStackTrace();
            }
            int ch1 = in.read();
            int ch2 = in.read();

            if ((ch1 | ch2) < 0) {
                throw new EOFException();
            }

            compressedLength = ((ch1 << 8) + (ch2));

            int ch3 = in.read();
            int ch4 = in.read();

            if ((ch3 | ch4) < 0) {
                throw new EOFException();
            }

            decodedLength = ((ch3 << 8) + (ch4));
            // Buffers are reused and only grow, so they may be longer than the current block;
            // decodedLength, not the array length, marks where the data ends.
            if (compressedBuf == null || compressedLength > compressedBuf.length) {
                compressedBuf = new byte[compressedLength];
            }
            if (decodedBuf == null || decodedLength > decodedBuf.length) {
                decodedBuf = new byte[decodedLength];
            }
            if (compressedLength == 0) {
                // The block is a reference to a previously cached block by its key
                if (decodedLength > keyBuf.length) {
                    throw new IOException("Cache key length out of range: " + decodedLength);
                }
                // Here decodedLength is the number of ASCII digits in the key, for example 3 for
                // key 123.
                for (int i = 0; i < decodedLength; i++) {
                    keyBuf[i] = (byte) in.read();
                }
                Integer key;
                try {
                    key = Integer.parseInt(new String(keyBuf, 0, decodedLength));
                } catch (NumberFormatException ex) {
                    throw new IOException("Invalid cache key - " + ex.getMessage());
                }
                // The large cache is checked first; a key cannot sit in both because one counter
                // numbers entries for both caches.
                byte[] cached = largeCache.get(key);
                if (cached == null) {
                    cached = smallCache.get(key);
                }
                if (cached == null) {
                    throw new IOException("Unknown cache key: " + key);
                }
                if (decodedBuf.length < cached.length) {
                    decodedBuf = new byte[cached.length];
                }
                System.arraycopy(cached, 0, decodedBuf, 0, cached.length);
                // A reference block is not appended to window, but it is passed to cacheBlock
                // below, which finds the existing entry and moves it to the back of its eviction
                // order.
                decodedLength = cached.length;
            } else if (decodedLength == 0) {
                if (decodedBuf == null || decodedBuf.length < compressedLength) {
                    decodedBuf = new byte[compressedLength];
                }
                for (int i = 0; i < compressedLength; i++) {
                    int ch = in.read();
                    if (ch == -1) {
                        throw new EOFException();
                    }
                    decodedBuf[i] = (byte) ch;

                }
                decodedLength = compressedLength;
                window.append(decodedBuf, 0, decodedLength);
            } else {
                // InputStream.read may return fewer bytes than asked, so this loops until the
                // whole compressed body is in.
                for (int i = 0; i < compressedLength; ) {
                    int len = in.read(compressedBuf, i, compressedLength - i);

                    if (len == -1) {
                        throw new EOFException();
                    }
                    i += len;
                }

                inflater.setInput(compressedBuf, 0, compressedLength);

                try {

                    int decodedBytes = inflater.inflate(decodedBuf);
                    // A zlib stream made with a preset dictionary yields no output until
                    // setDictionary is called, so the same input is inflated again after supplying
                    // the window history.
                    if (decodedBytes == 0 && inflater.needsDictionary()) {
                        inflater.setDictionary(window.getHistory());
                        inflater.inflate(decodedBuf);
                    }
                } catch (DataFormatException ex) {
                    throw new IOException("Data format exception - " + ex.getMessage());
                }
                // Each block is a separate zlib stream; reset clears the Inflater's state so the
                // next setInput starts fresh.
                inflater.reset();
                // The window grows by the header's decodedLength, keeping it in step with what
                // readers are handed.
                window.append(decodedBuf, 0, decodedLength);
            }
            if (decodedLength > 10) {

                // The copy is needed because decodedBuf is overwritten by the next block, which
                // would change a cached entry that shared it.
                byte[] b = new byte[decodedLength];
                System.arraycopy(decodedBuf, 0, b, 0, b.length);
                cacheBlock(b);
            }
            readPos = 0;
        } finally {
            readLock.release();
        }
    }

    /**
     * Find a cache entry holding the same data. This moves it to the end of the cache tracking order.
     */
    public Integer findCacheKey(byte[] data) {
        // Uses the same 57-byte split as cacheBlock, so only the map that could hold this data is
        // scanned, at one Arrays.equals per entry.
        if (data.length > 57) {
            for (Map.Entry<Integer, byte[]> entry : largeCache.entrySet()) {
                if (Arrays.equals(entry.getValue(), data)) {
                    // Moving a hit to the tail keeps it from being the next eviction.
                    largeCacheOrder.remove(entry.getKey());
                    largeCacheOrder.addLast(entry.getKey());
                    return entry.getKey();
                }
            }
        } else {
            for (Map.Entry<Integer, byte[]> entry : smallCache.entrySet()) {
                if (Arrays.equals(entry.getValue(), data)) {
                    smallCacheOrder.remove(entry.getKey());
                    smallCacheOrder.addLast(entry.getKey());
                    return entry.getKey();
                }
            }
        }
        return null;
    }


    @Override
    public int available() throws IOException {
        // Sums decoded bytes not yet delivered and bytes the wrapped stream has ready; the latter
        // are still encoded.
        return decodedLength - readPos + in.available();
    }

    /**
     * Stores a decoded block under the next key unless the same data is already cached, then
     * drops the oldest entries of a cache that has grown too large.
     */
    public void cacheBlock(byte[] data) {
        // The lookup and insert run under one lock, so two cacheBlock callers cannot store the
        // same data twice or take the same key.
        synchronized (nextCacheKey) {
            if (findCacheKey(data) == null) {

                // The counter advances only when new data is stored, so a duplicate uses no key;
                // storing A, A, B gives keys 0 and 1.
                int key = nextCacheKey.get();
                Integer cachedKey = IntegerCache.cachedInteger(key);
                if (data.length > 57) {
                    largeCache.put(cachedKey, data);
                    largeCacheOrder.addLast(cachedKey);
                } else {

                    smallCache.put(cachedKey, data);
                    smallCacheOrder.addLast(IntegerCache.cachedInteger(cachedKey));
                }
                nextCacheKey.incrementAndGet();
            }
        }
        // At most one entry is added per call, so dropping one head entry holds each cache at its
        // limit of 700 small or 200 large.
        if (smallCache.size() > MAX_SMALL_ENTRIES) {
            Integer key = smallCacheOrder.removeFirst();
            smallCache.remove(key);
        }
        if (largeCache.size() > MAX_LARGE_ENTRIES) {
            Integer key = largeCacheOrder.removeFirst();
            largeCache.remove(key);
        }
    }


    @Override
    public int read() throws IOException {
        // When the current block is used up, the next is fetched; an end of the wrapped stream
        // while reading it surfaces as -1.
        if (readPos >= decodedLength) {
            try {
                readBlock();
            } catch (EOFException ex) {
                return -1;
            }
        }
        // The mask returns 0 to 255 rather than a sign-extended byte.
        return decodedBuf[readPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        int read = 0;
        for (; read < length; ) {

            if (readPos >= decodedLength) {
                try {
                    // Once some bytes are in hand, this stops instead of blocking on a block
                    // header that has not arrived.
                    if (read > 0 && in.available() == 0) {
                        return read;
                    }
                    readBlock();
                } catch (EOFException ex) {
                    // An end of stream inside readBlock returns what was gathered so far, or -1 if
                    // nothing was.
                    return read == 0 ? -1 : read;
                }
            }

            // Copies the smaller of what remains in the block and what the caller still wants; 100
            // left and 30 wanted copies 30.
            int lenThisLoop = Math.min(decodedLength - readPos, length - read);

            System.arraycopy(decodedBuf, readPos, b, offset + read, lenThisLoop);
            readPos += lenThisLoop;
            read += lenThisLoop;
        }
        return read;
    }

}
