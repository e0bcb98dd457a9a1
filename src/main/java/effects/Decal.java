package effects;

import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.particle.AttachedParticle;
import org.soltetec.wintersunrpg.particle.OutwardParticle;
import org.soltetec.wintersunrpg.particle.ParticleBursts;
import org.soltetec.wintersunrpg.particle.SwayingParticle;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * Represents a decal that appears in the world.
 * Decals can follow a target in the world and can be loaded from save game files.
 */
public class Decal {

    /**
     * Values for strategy. Zero means none, and update sets it back to zero whenever a decal
     * ends.
     */
    public static final int STRATEGY_NONE = 0;
    public static final int STRATEGY_1 = 1;
    public static final int STRATEGY_2 = 2;
    public static final int STRATEGY_3 = 3;
    public static final int STRATEGY_4 = 4;
    public static final int STRATEGY_5 = 5;
    public static final int STRATEGY_RED_TRAIL = 6;
    public static final int STRATEGY_GREEN_TRAIL = 7;
    public static final int STRATEGY_BLUE_TRAIL = 8;
    public static final int STRATEGY_WHITE_TRAIL = 9;
    public static final int STRATEGY_10 = 10;
    public static final int STRATEGY_11 = 11;
    public static final int STRATEGY_12 = 12;
    public static final int STRATEGY_13 = 13;
    public static final int STRATEGY_14 = 14;
    public static final int STRATEGY_FIXED_ANGLE = 15;
    public static final int STRATEGY_PROJECTILE = 16;
    public static final int STRATEGY_BURST = 17;
    public static final int STRATEGY_FOLLOWER = 18;
    public static final int STRATEGY_SPARK = 19;
    public static final int STRATEGY_BUBBLE = 20;
    public static final int STRATEGY_ATTACHED_PARTICLE = 21;
    public static final int STRATEGY_EXPLOSION = 22;
    public static final int STRATEGY_23 = 23;
    public static final int STRATEGY_24 = 24;

    /**
     * Tile sequences that update shows one entry at a time, roughly every 70 ms. STRATEGY_BURST uses
     * FRAMES_BURST, 19 uses FRAMES_SPARK and 20 uses FRAMES_BUBBLE.
     */
    public static final int[] FRAMES_BURST = {
            6420, 6421, 6422, 6423, 6424, 6425, 6426, 6427, 6428
    };
    public static final int[] FRAMES_SPARK = {
            6411, 6412, 6413, 6414, 6415, 6416, 6417, 6418, 6419
    };
    public static final int[] FRAMES_BUBBLE = {
            6384, 6385, 6386, 6387, 6388, 6389, 6390, 6391, 6392
    };

    /**
     * How many times this decal has moved towards its target
     */
    public int ticks = 0;
    /**
     * X coordinate of the decal - can be fractional when particles move
     */
    public float x;
    /**
     * Y coordinate of the decal - can be fractional when particles move
     */
    public float y;
    /**
     * Tile ID of the decal (0 = invisible)
     */
    public int tile;
    /**
     * How long this decal lasts in milliseconds
     */
    public long duration;
    /**
     * If the decal can fade out
     */
    public boolean fades;
    /**
     * If the decal is flipped left to right
     */
    public boolean flipped;
    public long spawnTime;
    /**
     * Strategy to use for the decal
     */
    public int strategy;
    /**
     * Will be null if no target needed
     */
    public Long targetId;
    /**
     * Will be null if no target needed
     */
    public Long secondaryTargetId;
    /**
     * Time in milliseconds of the last movement update
     */
    public long lastTime;
    /**
     * If loaded from a save file
     */
    public boolean fromSave;
    /**
     * The actor this decal follows, looked up lazily from the target ids
     */
    private Actor target;
    /**
     * If this is a particle, this can be a set of animation frames to display
     */
    private int[] frames;
    /**
     * Set once in the constructor. equals and hashCode use nothing else, so later changes to
     * position, tile or strategy leave a decal's identity unchanged.
     */
    private int hashKey = 0;
    private long lastSeen = 0;
    public int lightLevel = 0;
    /**
     * The frame index if this is a particle (starts at index 0 for first frame of the animation)
     */
    public int frameIndex = 0;
    /**
     * The last time a frame was shown for a particle animation
     */
    public long lastFrameTime = 0;

    /**
     * While this is MIN_VALUE the angle to the target has not been worked out yet.
     */
    public float angleOffset = Float.MIN_VALUE;

    /**
     * A decal at a fixed position, or moving between positions
     * @param x x coordinate of the decal - can be fractional when particles move
     * @param y y coordinate of the decal
     * @param tile The tile ID of the decal (0 = invisible)
     * @param duration How long this decal lasts in milliseconds
     * @param fades If the decal can fade out
     * @param flipped If the decal is flipped left to right
     * @param targetId This can be null or empty if the decal has no target
     * @param strategy Strategy to use for the decal
     * @param secondaryTargetId This can be null or empty if the decal has no second target
     * @param fromSave If the decal was loaded from a save game file
     */
    public Decal(float x, float y, int tile, long duration, boolean fades, boolean flipped, String targetId, int strategy, String secondaryTargetId, boolean fromSave) {
        this.x = x;
        this.y = y;
        this.tile = tile;
        this.duration = duration;
        this.fades = fades;
        this.flipped = flipped;
        // Null or empty leaves the id null. Any other text must parse as a long, or Long.parseLong
        // throws NumberFormatException.
        if (targetId != null && targetId.length() > 0) {
            this.targetId = Long.parseLong(targetId);
        }
        this.strategy = strategy;
        if (secondaryTargetId != null && secondaryTargetId.length() > 0) {
            this.secondaryTargetId = Long.parseLong(secondaryTargetId);
        }
        this.fromSave = fromSave;
        // The key is taken before the STRATEGY_ATTACHED_PARTICLE branch swaps the tile, so it holds the tile that
        // was passed in.
        this.hashKey = computeKey();

        if (strategy == Decal.STRATEGY_ATTACHED_PARTICLE) {
            AttachedParticle attachedParticle = new AttachedParticle(this, x, y, tile);
            // Add the particle that follows this decal
            GameView.getGameView().renderer.addParticle(attachedParticle);
            // And reset the tile to something that will not draw
            this.tile = 517;
        }

    }

    /**
     * Work out the angle in degrees from the actor to the given point
     */
    public static float angleTo(float x, float y, Actor actor) {
        double dx = x - actor.getX();
        double dy = y - actor.getY();
        // atan2 gives radians in (-π, π], so the result lies in (-180, 180]. A point at (+1, +1)
        // from the actor gives 45.
        double angleRadians = Math.atan2(dy, dx);
        return (float) Math.toDegrees(angleRadians);
    }

    /**
     * Compute the hash key for this decal from its position, tile, targets and strategy
     * @return The hash key for this decal
     */
    public int computeKey() {
        // Both +0.0f and -0.0f compare equal to +0.0f, so either zero adds 0 rather than its own
        // bit pattern. Example with x 0, y 0, tile 5, no targets and strategy 0: the steps give 0,
        // 0, 5, 155, 4805, 148955.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + tile;
        result = 31 * result + (targetId != null ? targetId.hashCode() : 0);
        result = 31 * result + strategy;
        result = 31 * result + (secondaryTargetId != null ? secondaryTargetId.hashCode() : 0);
        return result;

    }

    /**
     * Updates this decal for the current frame
     * @param currentTime The current time in milliseconds
     */
    public void update(long currentTime) {

        // Only STRATEGY_SPARK adds 0.2 to y, and only when the primary target is first resolved.
        float offsetY = 0;

        // Determine if we want a particle.
        if (strategy == STRATEGY_BURST) {
            frames = FRAMES_BURST;
        } else if (strategy == STRATEGY_SPARK) {
            frames = FRAMES_SPARK;
            offsetY = 0.2f;
        } else if (strategy == Decal.STRATEGY_BUBBLE) {
            frames = FRAMES_BUBBLE;
        }


        // The target is looked up once and then cached. Saved decals resolve their ids as NPCs,
        // and others as players. Only the primary id snaps the decal to the target's tile centre
        // (+0.5).
        if (target == null) {
            if (targetId != null) {
                if (fromSave) {
                    target = GameWorld.getInstance().getNpcById(targetId);
                } else {
                    target = GameWorld.getInstance().findPlayer(targetId);
                }
                // Update the actual x and y coordinates so it follows. An id that no longer
                // resolves leaves target null, which the check below handles.
                if (target != null) {
                    x = (float) (target.getX() + 0.5f);
                    y = (float) (target.getY() + 0.5f + offsetY);
                }
                // Elapsed time for movement is counted from this lookup, not from spawn.
                lastTime = currentTime;
            } else if (secondaryTargetId != null) {
                if (fromSave) {
                    target = GameWorld.getInstance().getNpcById(secondaryTargetId);
                } else {
                    target = GameWorld.findPlayer(secondaryTargetId);
                }
                lastTime = currentTime;
            }
        }

        // With no target and no secondary id there is nothing to follow. Zeroing tile, strategy
        // and duration hides the decal and ends it.
        if (target == null && secondaryTargetId == null) {
            tile = 0; // make us invisible
            strategy = STRATEGY_NONE;
            secondaryTargetId = null;
            duration = 0;
            return;
        }

        // With a secondary id the target is looked up again on the next call. Only the animated
        // decals, which never move, go on without it.
        if (target == null && frames == null) {
            return;
        }

        // Worked out once, from the position at this moment. Float.MIN_VALUE is the smallest
        // positive float and serves as the not-yet-set mark. An angle of 30 gives an offset of 90.
        if (strategy == STRATEGY_FIXED_ANGLE && angleOffset == Float.MIN_VALUE) {
            angleOffset = -(angleTo(x, y, target) - 120);
        }


        // Animated decals never move. They advance one frame once more than 70 ms have passed,
        // then return. Nine frames take a little over 630 ms. After the last frame the decal hides
        // and ends. frames stays set, so later calls keep returning here.
        if (frames != null) {
            if (lastFrameTime + 70 < currentTime) {
                if (frameIndex < frames.length) {
                    lastFrameTime = currentTime;
                    tile = frames[frameIndex];
                    frameIndex++;
                    // Each bubble frame also spawns one SwayingParticle.
                    if (frames == FRAMES_BUBBLE) {
                        GameView.getGameView().renderer.addParticle(new SwayingParticle(x, y));
                    }
                } else {
                    tile = 0; // make us invisible
                    duration = 0;
                    strategy = STRATEGY_NONE;
                }
            }
            return;
        }

        // Followers snap to the target's tile centre on every call, with no speed limit, and are
        // not counted in ticks.
        if (strategy == Decal.STRATEGY_FOLLOWER) {
            // Follower
            x = (float) (target.getX() + 0.5f);
            y = (float) (target.getY() + 0.5f);
            return;
        }

        // Distance to the target on each axis
        float dx = (float) Math.abs(this.x - (target.getX() + 0.5));
        float dy = Math.abs(this.y - (float) target.getY());

        // Scale so the decal moves at a constant speed towards the target
        float speed = 0.7f / (float) Math.sqrt(dx * dx + dy * dy);

        // These locals shadow the fields and hold this step's travel, 0.7 per 100 ms in any
        // direction. Example: dx 3 and dy 4 give distance 5 and speed 0.14. After 50 ms the step
        // is 0.21 on x and 0.28 on y, 0.35 in all.
        double x = (currentTime - lastTime) / 100.0 * dx * speed;
        double y = (currentTime - lastTime) / 100.0 * dy * speed;
        lastTime = currentTime;

        // Work out if we are to left or right
        if (this.x < target.getX() + 0.5) {
            this.x += (float) x;
        } else {
            this.x -= (float) x;
        }

        if (this.y < target.getY()) {
            this.y += (float) y;
        } else {
            this.y -= (float) y;
        }

        int particleTile = 0;

        // Only strategies 6 to 9 pick a particle id. Strategies 15, 16 and 21 enter this block for
        // the arrival check alone. Any other strategy keeps moving with no arrival check.
        if (strategy == STRATEGY_RED_TRAIL || strategy == STRATEGY_GREEN_TRAIL || strategy == STRATEGY_BLUE_TRAIL || strategy == STRATEGY_WHITE_TRAIL || strategy == STRATEGY_PROJECTILE || strategy == STRATEGY_FIXED_ANGLE || strategy == STRATEGY_ATTACHED_PARTICLE) {
            // Determine the particle id based on strategy
            if (strategy == STRATEGY_RED_TRAIL) {
                particleTile = 11010;
            } else if (strategy == STRATEGY_GREEN_TRAIL) {
                particleTile = 11008;
            } else if (strategy == STRATEGY_BLUE_TRAIL) {
                particleTile = 11007;
            } else if (strategy == STRATEGY_WHITE_TRAIL) {
                particleTile = 11006;
            }
            if (particleTile != 0) {
                // Emit a particle along the direction of travel
                OutwardParticle outwardParticle = new OutwardParticle(this.x, this.y, (float) Math.atan2(this.y - target.getY(), this.x - target.getX()), particleTile);
                GameView.getGameView().renderer.addParticle(outwardParticle);

            }

            // Are we close enough yet?
            if (Math.abs(this.x - (target.getX() + 0.5)) < 0.25 && Math.abs(this.y - (float) target.getY()) < 0.25) {

                strategy = Decal.STRATEGY_NONE;
                tile = 0;
                secondaryTargetId = null;
                duration = 0;

                if (particleTile != 0) {
                    // Burst of particles at the target position
                    ParticleBursts.spawnRadialRing((float) target.getX() + 1, (float) target.getY(), particleTile);
                }

            }
        }


        // Counts movement steps only, since animated decals and followers return earlier.
        ticks++;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Two distinct decals whose keys coincide compare equal.
        Decal decal = (Decal) o;
        // Compare the hash keys to see if we are the same.
        return hashKey == decal.hashKey;
    }

    @Override
    public int hashCode() {
        return hashKey;
    }

    @Override
    public String toString() {
        return "Decal{" +
                "y=" + y +
                ", x=" + x +
                ", tile=" + tile +
                ", strategy=" + strategy +
                ", fades=" + fades +
                '}';
    }
}
