package org.soltetec.wintersunrpg.layers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.utils.AppUtils;

/**
 * A map layer file, copied from the assets into the cache directory and memory mapped.
 * <p/>
 * Each tile takes two bytes, low byte first, holding the tile id plus one.
 * The map is square; its side is derived from the file length.
 */
public class MapFile {
    /**
     * Static, so a file is copied from the assets at most once per process, whichever MapFile asks
     * first.
     */
    private static final ArrayList<String> copiedFiles = new ArrayList<String>();
    MappedByteBuffer buffer;
    FileChannel channel;
    String mapName;
    private boolean missing = false;
    public int size = 0;


    /**
     * Open the map file for the given layer and map, copying it from the assets first.
     */
    public MapFile(String quadrantName, String mapName, int size, String ext) {
        this.mapName = mapName;

        // See if a local copy of the file exists in assets.
        try {
            // missing is set only when this asset copy fails. A blank map created later does not
            // clear it.
            InputStream in = WinterSun.getInstance().getAssets().open("maps" + File.separator + mapName + "." + quadrantName + "." + ext);
            if (in != null) {
                if (!copiedFiles.contains(mapName + "." + quadrantName + "." + ext)) {
                    OutputStream os = new FileOutputStream(new File(WinterSun.getInstance().getCacheDir().getAbsolutePath() + File.separator + mapName + "." + quadrantName + "." + ext));
                    AppUtils.copyStream(in, os);
                    os.flush();
                    os.close();
                }
                in.close();
            } else {
                missing = true;
            }
        } catch (Throwable e) {
            DebugLog.logInfo("No local map for:" + mapName + ", layer:" + quadrantName);
            missing = true;
        }

        // When the asset can't be opened, this leaves a blocked-filled file instead, so the
        // mapping below has something to open.
        copyFromAssets(quadrantName, mapName, size, ext);

        try {
            File file = new File(WinterSun.getInstance().getCacheDir().getAbsolutePath() + File.separator + mapName + "." + quadrantName + "." + ext);
            channel = new RandomAccessFile(file, "rw").getChannel();
            buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, file.length());
            // Side is the square root of the tile count: 131072 bytes are 65536 tiles, a 256x256
            // map. A non-square length is truncated.
            this.size = (int) Math.sqrt((int) file.length() / 2);
        } catch (IOException e) {
            DebugLog.logError(e);
        }


        // Fall back to a read-only mapping
        if (buffer == null) {
            try {
                File file = new File(WinterSun.getInstance().getCacheDir().getAbsolutePath() + File.separator + mapName + "." + quadrantName + "." + ext);
                FileInputStream fi = new FileInputStream(file);
                channel = fi.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                this.size = (int) Math.sqrt((int) file.length() / 2);
            } catch (IOException e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Create a map file of the given number of tiles with every entry set to 0x8000,
     * unless the file already has that length.
     */
    private void createEmptyMap(String layerName, String mapName, long size, String ext) {
        File file = new File(WinterSun.getInstance().getCacheDir().getAbsolutePath() + File.separator + mapName + "." + layerName + "." + ext);
        // Here size is a tile count and each tile is two bytes. An existing file of that length
        // keeps its contents.
        if (file.length() == (size * 2))
            return;

        DebugLog.logInfo("Creating empty map: file:" + mapName + "   " + layerName);

        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < size; i++) {
                // Write out the map with blocked tiles
                os.write(0x0);
                os.write(0x80);
            }

            os.flush();

        } catch (IOException e) {
            DebugLog.logError(e);
        }
    }


    void close() {
        try {
            flushBuffer();
            channel.close();
        } catch (IOException e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Copy a map file from the assets into the cache directory.
     * If it can't be copied, an empty map file is created instead.
     */
    public void copyFromAssets(String layerName, String mapName, int size, String ext) {
        File file = new File(WinterSun.getInstance().getCacheDir().getAbsolutePath() + File.separator + mapName + "." + layerName + "." + ext);

        // Only perform a copy of the file if we haven't already copied the file this session.
        if (!file.exists() || !copiedFiles.contains(file.getName())) {
            if (!copiedFiles.contains(file.getName()))
                copiedFiles.add(file.getName());
        } else {

            return;
        }

        try {
            InputStream myInput = WinterSun.getInstance().getAssets().open("maps" + File.separator + mapName + "." + layerName + "." + ext);
            OutputStream myOutput = new FileOutputStream(file);
            AppUtils.copyStream(myInput, myOutput);

            //Close the streams
            myInput.close();
            myOutput.close();
        } catch (Throwable e) {
            // Couldn't copy the map - create empty file
            createEmptyMap(layerName, mapName, size, ext);
        }
    }

    /**
     * Force the mapped buffer to be written to disk.
     */
    void flushBuffer() {
        try {
            buffer.force();
        } catch (Throwable e) {
            DebugLog.logError(e);
        }
    }

    public boolean isMissing() {
        return missing;
    }

    /**
     * Gets a tile short from the given x,y coordinates.
     * <p/>
     * Returns 0 outside the map.
     */
    public final short getTile(int x, int y) {
        // Both bounds are checked here. A negative computed offset also returns 0.
        if (x < 0 || y < 0 || x >= size || y >= size)
            return 0;

        // Locking the buffer keeps the two byte reads from interleaving with a setTile on the same
        // buffer.
        synchronized (buffer) {
            try {
                int p = (y * size) + x;
                p *= 2;
                if (p < 0)
                    return 0;
                // Masking with 0xff stops byte sign extension: bytes 0x07, 0x00 give 7, returned
                // as 6.
                short bl = (short) ((short) buffer.get(p) & (short) 0xff);
                p++;
                short bh = (short) ((short) buffer.get(p) & (short) 0xff);
                short v = (short) (bl | (bh << 8));
                // A stored 0 reads back as -1.
                v -= 1;
                return v;
            } catch (Throwable e) {
                System.out.println("Invalid location for map:" + x + "   " + y);
                return 0;
            }
        }
    }

    void setTile(int x, int y, short value) {
        synchronized (buffer) {
            int p = (x + (y * size)) * 2;
            // Inverse of getTile: value 6 is stored as 7, as bytes 0x07 then 0x00.
            int v = value + 1;
            buffer.put(p, (byte) (v & 0xff));
            buffer.put(p + 1, (byte) ((v >> 8) & 0xff));
        }
    }
}
