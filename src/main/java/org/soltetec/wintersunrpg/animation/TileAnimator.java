package org.soltetec.wintersunrpg.animation;

import android.os.SystemClock;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.layers.LayerType;
import org.soltetec.wintersunrpg.layers.MapLayer;
import org.soltetec.wintersunrpg.utils.IntegerCache;
import org.soltetec.wintersunrpg.utils.LongHolder;
import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.views.gl.GameRenderer;

/**
 * Manages and animates background tiles for a game view at regular intervals.
 * Handles frame caching, delay timing, and rendering of animated background tiles.
 */
public final class TileAnimator {


    /**
     * This map is shared by every instance and keyed by the value built in updateTile. stop() and
     * a full rescan in tick() clear it for all instances.
     */
    public final static Hashtable<Integer, Integer> frameCache = new Hashtable<>();
    private static final Hashtable<Integer, int[]> frameSequences = new Hashtable<>();
    private static final Hashtable<Integer, Integer> frameIndexes = new Hashtable<>();
    private static final Hashtable<Integer, LongHolder> frameTimings = new Hashtable<>();
    /**
     * These values are added to a tile's next-change time after dividing by 27. For example, 106
     * gives 3 ms and 1502 gives 55 ms, so neighbouring tiles drift apart slightly.
     */
    static final int[] frameDelays = new int[]{106, 408, 205, 944, 241, 532, 1203, 430, 231, 168, 352, 214, 867,
            1502, 32, 167, 504, 793, 294, 239};
    static int frameCounter = 0;


    // Animation sequences keyed by tile id: delay in ms, random order flag, then the frames.
    static {
        // Every array needs at least three entries, because updateTile and pickFrame divide by
        // length minus 2.
        frameSequences.put(IntegerCache.cachedInteger(150), new int[]{350, 0, 157, 158, 156, 158, 157, 150, 148, 142, 143, 149});
        frameSequences.put(IntegerCache.cachedInteger(157), new int[]{350, 0, 158, 156, 158, 157, 150, 148, 142, 143, 149, 157});
        frameSequences.put(IntegerCache.cachedInteger(158), new int[]{350, 0, 156, 158, 157, 150, 148, 142, 143, 149, 157, 158});
        frameSequences.put(IntegerCache.cachedInteger(156), new int[]{350, 0, 158, 157, 150, 148, 142, 143, 149, 157, 158, 156});

        frameSequences.put(IntegerCache.cachedInteger(142), new int[]{350, 0, 157, 150, 148, 142, 143, 149, 157, 158, 156, 158});
        frameSequences.put(IntegerCache.cachedInteger(143), new int[]{350, 0, 148, 142, 143, 149, 157, 158, 156, 158, 157, 150});
        frameSequences.put(IntegerCache.cachedInteger(148), new int[]{350, 0, 143, 149, 157, 158, 156, 158, 157, 150, 148, 142});
        frameSequences.put(IntegerCache.cachedInteger(149), new int[]{350, 0, 149, 157, 158, 156, 158, 157, 150, 148, 142, 143});

        frameSequences.put(IntegerCache.cachedInteger(155), new int[]{350, 0, 151, 157, 158, 156, 158, 157, 155, 148, 142, 143});
        frameSequences.put(IntegerCache.cachedInteger(151), new int[]{350, 0, 155, 157, 158, 156, 158, 157, 151, 148, 142, 143});

        frameSequences.put(IntegerCache.cachedInteger(991), new int[]{1250, 0, 1007, 1006, 993, 986, 984, 985, 1000, 1006, 1007,
                992, 992, 992, 992, 992, 992, 992, 992, 992, 992,
                992, 992, 992, 992, 992, 992, 992, 992, 992, 992,
                992, 992, 992, 992, 992, 992, 992, 992, 992, 992});
        frameSequences.put(IntegerCache.cachedInteger(9531), new int[]{250, 0, 9531, 9532});
        frameSequences.put(IntegerCache.cachedInteger(9532), new int[]{250, 0, 9532, 9531});
        frameSequences.put(IntegerCache.cachedInteger(9524), new int[]{250, 0, 9525, 9524});
        frameSequences.put(IntegerCache.cachedInteger(9525), new int[]{250, 0, 9524, 9525});
        frameSequences.put(IntegerCache.cachedInteger(303), new int[]{250, 0, 303, 310});

        frameSequences.put(IntegerCache.cachedInteger(734), new int[]{250, 1, 727, 734, 3825, 3826, 3827});
        frameSequences.put(IntegerCache.cachedInteger(727), new int[]{250, 1, 3825, 3826, 3827, 727, 734});

        frameSequences.put(IntegerCache.cachedInteger(739), new int[]{250, 0, 739, 740});
        frameSequences.put(IntegerCache.cachedInteger(732), new int[]{250, 0, 732, 733});
        frameSequences.put(IntegerCache.cachedInteger(740), new int[]{250, 0, 739, 740});
        frameSequences.put(IntegerCache.cachedInteger(733), new int[]{250, 0, 732, 733});

        frameSequences.put(IntegerCache.cachedInteger(714), new int[]{250, 0, 714, 715});
        frameSequences.put(IntegerCache.cachedInteger(715), new int[]{250, 0, 714, 715});

        frameSequences.put(IntegerCache.cachedInteger(721), new int[]{250, 0, 721, 722});
        frameSequences.put(IntegerCache.cachedInteger(722), new int[]{250, 0, 721, 722});

        frameSequences.put(IntegerCache.cachedInteger(741), new int[]{250, 1, 741, 748, 755});
        frameSequences.put(IntegerCache.cachedInteger(748), new int[]{250, 1, 748, 741, 755});
        frameSequences.put(IntegerCache.cachedInteger(755), new int[]{250, 1, 755, 741, 748});
    }

    /**
     * Picks a frame from the animation sequence based on the tile position.
     *
     * @param x        The x coordinate of the tile.
     * @param y        The y coordinate of the tile.
     * @param sequence The sequence ID to pick the frame from.
     * @return The frame ID from the sequence.
     */
    public static final int pickFrame(int x, int y, int sequence) {
        // An id with no sequence leaves sequenceData null and throws. x + y must not be negative,
        // since % keeps the sign. Example: tile 150 with x=3, y=4 gives idx 7, which returns
        // sequenceData[9], frame 142.
        int[] sequenceData = frameSequences.get(IntegerCache.cachedInteger(sequence));
        int firstFrame = 2;
        int sequenceLen = sequenceData.length - firstFrame;
        int idx = (x + y) % sequenceLen;
        return sequenceData[firstFrame + idx];
    }

    private Vector<FrameRequest> pending = new Vector<>();
    public MapLayer[] layers;
    private GameView gv;
    private Timer timer;
    private int tx;
    private int ty;
    private int animationId;
    private int currentSequence[];
    private Integer currentImage;
    boolean stop = false;
    private int xx = 0;
    private int yy = 0;
    private int screenBlocksX;
    private int screenBlocksY;
    private LongHolder talpha;
    private long started;
    private int frameIndex;
    volatile boolean running = false;
    private int len = 0;
    int frameno = 0;
    private int random;
    private int lastImage;
    private int stateCheckValue;
    /**
     * Starting at -1 means the first tick rescans the whole screen, unless the first position
     * value happens to be -1.
     */
    private int lastState = -1;
    private long tickDelay = 1000;

    /**
     * Constructs a new TileAnimator for the specified layers.
     * Initializes and starts the animation timer.
     *
     * @param layers The array of map layers to animate.
     */
    public TileAnimator(MapLayer layers[]) {
        this.layers = layers;
        this.gv = GameView.getGameView();
        timer = new Timer(DebugLog.describe("BackgroundAnumator.tick()"));
        // The first tick runs after 100 ms, then every 100 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A Throwable escaping run() would end the Timer thread and every later tick, so
                // all are caught.
                try {
                    tick();
                } catch (Throwable th) {
                    DebugLog.logError(th);
                }
            }
        }, 100, 100);


    }

    private Integer imageIdCached;

    /**
     * Updates the animation for a specific tile position.
     * Optionally queues the tile for later updates.
     *
     * @param l       The map layer containing the tile.
     * @param mapName The name of the map.
     * @param x       The x coordinate of the tile.
     * @param y       The y coordinate of the tile.
     * @param queue   Whether to queue the tile for later updates.
     */
    public final void updateTile(MapLayer l, String mapName, int x, int y, boolean queue) {

        started = SystemClock.elapsedRealtime();
        tx = l.toScreenX(x);
        ty = l.toScreenY(y);

        animationId = l.getTileLayer().getTile(tx, ty, LayerType.BACKGROUND_ANIMATOR);

        // The cache key is tile size times cellCount plus the cell's row-major index. If
        // gridColumns were 20, cell (3, 2) would add 43.
        imageIdCached = IntegerCache.cachedInteger(l.getTileSize() * GameView.cellCount + ((tx) + (ty) * GameView.gridColumns));


        Integer startImage = frameCache.get(imageIdCached);
        currentImage = startImage;
        currentSequence = null;
        if (startImage == null) {
            // Tiles with no sequence stay uncached and are skipped below.
            if (frameSequences.get(IntegerCache.cachedInteger(animationId)) != null) {
                currentSequence = frameSequences.get(IntegerCache.cachedInteger(animationId));
                // Start an uncached tile on a random frame
                random = (int) (Math.random() * (currentSequence.length - 2)) % (currentSequence.length - 2);
                currentImage = IntegerCache.cachedInteger(currentSequence[2 + random]);
                frameCache.put(imageIdCached, currentImage);
                frameIndexes.put(imageIdCached, IntegerCache.cachedInteger(2 + random));
            }
        }

        if (currentSequence == null) {
            currentSequence = frameSequences.get(IntegerCache.cachedInteger(animationId));
        }


        if (currentSequence != null) {
            // This keeps the shortest sequence delay seen during the current pass.
            if (currentSequence[0] < tickDelay) {
                tickDelay = currentSequence[0];
            }


            talpha = frameTimings.get(imageIdCached);

            // A tile advances only once the sequence delay has passed since its stored time. With
            // delay 350 and a stored time of 1000, it changes once started exceeds 1350.
            if (talpha == null || talpha.value < started - currentSequence[0]) {


                // Every frameCache put in this method is paired with a frameIndexes put, so a
                // cached tile has an index to unbox.
                int previousFrame = frameIndexes.get(imageIdCached);
                frameno = previousFrame;

                int sequenceLength = currentSequence.length;
                len = sequenceLength;
                if (currentSequence[1] == 0) {
                    this.frameIndex = (previousFrame - 1) % (sequenceLength - 2);
                    currentImage = IntegerCache.cachedInteger(currentSequence[2 + frameIndex]);
                    frameCache.put(imageIdCached, currentImage);
                    frameIndexes.put(imageIdCached, IntegerCache.cachedInteger(frameIndex + 2));
                    if (queue) {
                        pending.add(new FrameRequest(l, mapName, x, y));
                    }
                    gv.drawWorldTile(tx, ty, 0);

                } else {

                    // Adding x + y to the truncated uptime gives tiles drawn in the same
                    // millisecond different frames.
                    this.frameIndex = (int) started + x + y;
                    frameIndex = (Math.abs(frameIndex) % (len - 2));

                    // Avoid showing the same frame twice in a row
                    while ((frameIndex + 2) == previousFrame && sequenceLength > 0) {
                        // Stored indices include the header offset of 2, hence the frameIndex + 2
                        // test. Each retry lowers sequenceLength, so the loop runs at most length
                        // times.
                        frameIndex = (sequenceLength - 1) + x + y;
                        frameIndex = (Math.abs(frameIndex) % (len - 2));
                        sequenceLength--;
                    }

                    currentImage = IntegerCache.cachedInteger(currentSequence[2 + frameIndex]);
                    frameCache.put(imageIdCached, currentImage);
                    frameIndexes.put(imageIdCached, IntegerCache.cachedInteger(frameIndex + 2));
                    if (queue) {
                        pending.add(new FrameRequest(l, mapName, x, y));
                    }
                    gv.drawWorldTile(tx, ty, 0);
                }


                // frameCounter is shared by all tiles and steps through frameDelays in turn. The
                // result is an absolute uptime in ms, not a duration.
                long delay = started + (int) ((float) frameDelays[frameCounter++ % frameDelays.length] / 27f);

                // One LongHolder is kept per key and updated in place.
                if (this.talpha == null) {
                    this.talpha = new LongHolder(delay);
                    frameTimings.put(imageIdCached, this.talpha);
                } else {
                    this.talpha.value = delay;
                }



            }
        }
    }

    /**
     * Stops the animation and clears all queued frames and cache.
     * Waits for the animation thread to finish.
     */
    public void stop() {
        // This is set before cancelling so that a tick already inside its loops leaves them early.
        stop = true;
        if (timer != null) {
            // Timer.cancel lets a tick in progress finish but schedules no more.
            timer.cancel();
        }
        // Waits until tick() clears running, checking every 50 ms. Interrupts are swallowed so
        // they cannot cut the wait short.
        while (running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        pending.clear();
        frameCache.clear();

    }


    /**
     * The main animation loop tick method.
     * Updates all tiles in the visible screen area and redraws the map.
     */
    public final void tick() {
        boolean needsRedraw = true;
        running = true;
        // No tile animates unless the game reports idle. running is still cleared at the end
        // either way.
        if (WinterSun.getInstance().isIdle()) {
            try {

                tickDelay = Integer.MAX_VALUE;
                boolean updated = false;


                // Waits up to 500 ms for the GL lock; if it is not obtained, this tick updates
                // nothing. An interrupted wait lands in the Exception handler below.
                if (GameRenderer.glLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                    // Needs at least three layers. The value is screen x of column 0 times 2000
                    // plus screen y of row 0, so offset (5, 7) gives 10007.
                    int posValue = ((layers[2]).toScreenX(0) * 2000) + (layers[2].toScreenY(0));

                    this.stateCheckValue = posValue;

                    if (lastState == stateCheckValue) {
                        // View has not moved: only advance the queued tiles
                        for (FrameRequest request : pending) {

                            if (stop) {
                                break;
                            }
                            // queue is false here because adding to pending while iterating it
                            // would throw ConcurrentModificationException.
                            updateTile(request.layer, request.map, request.x, request.y, false);
                            updated = true;
                        }
                    } else {
                        lastState = stateCheckValue;

                        screenBlocksX = gv.getXScreenSizeBlocks();
                        screenBlocksY = gv.getYScreenSizeBlocks();

                        // A moved view drops every queued tile, cached frame and frame timing, so
                        // each visible tile restarts on a random frame.
                        pending.clear();
                        frameCache.clear();
                        frameTimings.clear();

                        for (MapLayer l : layers) {
                            if (stop) {
                                pending.clear();
                                frameCache.clear();
                                break;
                            }
                            String mapname = l.getMapName();

                            for (xx = 0; xx < screenBlocksX; xx++) {


                                for (yy = 0; yy < screenBlocksY; yy++) {
                                    if (stop) {
                                        pending.clear();
                                        frameCache.clear();
                                        break;
                                    }
                                    updateTile(l, mapname, xx, yy, true);
                                }
                            }

                        }
                    }

                }

                // The lock is released before the idle sleep so the renderer is not blocked for
                // 1500 ms. The finally block releases it if an exception skips this.
                if (GameRenderer.glLock.isHeldByCurrentThread()) {
                    GameRenderer.glLock.unlock();
                }

                if (!stop) {
                    // If tickDelay is still MAX_VALUE, no tile with a sequence was seen during
                    // this pass.
                    if (tickDelay == Integer.MAX_VALUE) {
                        tickDelay = 1500;
                        try {
                            Thread.sleep(tickDelay);
                        } catch (InterruptedException e) {

                        }
                    }
                    // When not stopping, markDirty runs only if queued tiles advanced. Tiles from
                    // a full rescan were already drawn by updateTile.
                    needsRedraw = updated;
                }

                if (needsRedraw) {
                    gv.markDirty();
                }

            } catch (RuntimeException ignored) {
            } catch (Exception e) {
                // After a checked exception, such as an interrupted lock wait, the tick backs off
                // 20 ms. Runtime exceptions are dropped without any delay.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {

                }
            } finally {
                if (GameRenderer.glLock.isHeldByCurrentThread()) {
                    GameRenderer.glLock.unlock();
                }
            }


        }
        // running is cleared on every path, including when not idle, so stop() can finish waiting.
        running = false;

    }

    /**
     * Represents a single frame animation request with layer, map, and tile coordinates.
     */
    public final class FrameRequest {
        /**
         * The map layer containing the tile.
         */
        public MapLayer layer;
        /**
         * The name of the map.
         */
        public String map;
        /**
         * The x coordinate of the tile.
         */
        public int x;
        /**
         * The y coordinate of the tile.
         */
        public int y;

        /**
         * Constructs a new FrameRequest.
         *
         * @param l The map layer.
         * @param m The map name.
         * @param x The x coordinate of the tile.
         * @param y The y coordinate of the tile.
         */
        public FrameRequest(MapLayer l, String m, int x, int y) {
            this.layer = l;
            this.map = m;
            this.x = x;
            this.y = y;
        }
    }

}
