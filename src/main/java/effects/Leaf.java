package effects;

import org.soltetec.wintersunrpg.views.GameView;

/**
 * A leaf whose tile is fixed at construction. It drifts by its own speed plus view movement and
 * wraps on both axes.
 */
public final class Leaf {

    private static boolean active = true;

    /** Tile used to draw this leaf */
    public int tile = 3903;

    /** Possible tiles that are leaves */
    private int[] tiles = new int[] {
            3900, 3903, 3904
    };

    private float speedX;
    private float speedY;

    /** Alpha from 0 to 1 */
    public float alpha = 0.0f;

    public long startTime;

    /** Time in ms of when we were last updated */
    public long lastTime;

    public float margin;

    public float x, y;

    private boolean needsReset = true;

    public Leaf(int random, int total) {
        // random / total picks one of the three tiles: 5 of 10 gives 0.5 × 3 = 1.5, index 1. A
        // ratio of exactly 1 gives 3, which the modulo wraps to 0. The ratio must not be negative.
        this.tile = tiles[(int) ((((float) random / (float) total) * tiles.length)) % tiles.length];
        // Pick a random speed direction for this leaf
        this.speedX = (float) (0.4 + (Math.random() * 1.2));
        this.speedY = (float) (1.0f + (Math.random() * 2.0f));
        // Speeds are 0.4 to 1.6 on x and 1 to 3 on y. The margin is one tile scaled by density.
        this.margin = GameView.getGameView().density * GameView.tileSize;
    }

    public static final void setActive(boolean active) {
        Leaf.active = active;
    }

    /**
     * Reset this particle so it will be re-rendered if it reaches the end of the screen.
     */
    public final void reset() {
        this.needsReset = true;
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public final void update(long currentTime) {

        // Placement waits for a view wider than 10. Until then the leaf retries each update, and
        // lastTime 0 restarts elapsed time.
        if (needsReset) {
            if (GameView.getGameView().getWidth() > 10) {
                this.x = (float) ((margin + GameView.getGameView().getWidth()) * Math.random());
                this.y = (float) ((margin + GameView.getGameView().getHeight()) * Math.random());
                this.lastTime = 0;
                needsReset = false;
            }
        }

        // Get time difference
        if (this.lastTime == 0) {
            this.lastTime = currentTime;
        }
        // Compute the movement for this frame
        float x = ((currentTime - lastTime) / 25f * speedX - (GameView.scrollSpeed / 40.0f) + ((GameView.deltaX * 65f)));
        float y = (currentTime - lastTime) / 25f * speedY - ((GameView.deltaY * 120f));

        // 0.00025 alpha per ms, so a full fade takes 4 seconds.
        float alphaAdd = ((currentTime - lastTime) / 20f * 0.005f);

        // Determine if we need to fade in or out
        if (active && alpha < 1.0f) {

            // Fade in
            alpha += alphaAdd;

            // Limit
            if (alpha > 1.0f) {
                alpha = 1.0f;
            }
        } else if (!active) {

            // Fade out
            if (alpha > 0.0f) {
                alpha -= alphaAdd;

                // Limit
                if (alpha < 0.0f) {
                    alpha = 0.0f;
                }

            }


        }

        // Both axes wrap in both directions. The near edge restarts at 0.1 so it clears the <= 0
        // test.
        if (this.x <= 0) {
            this.x = GameView.getGameView().getWidth() + margin;
        } else if (this.x > GameView.getGameView().getWidth() + margin) {
            this.x = 0.1f;
        }
        if (this.y <= 0) {
            this.y = GameView.getGameView().getHeight() + margin;
        } else if (this.y > GameView.getGameView().getHeight() + margin) {
                this.y = 0.1f;
        }

        if (this.x != -1) {
            this.x -= x;
            this.y -= y;
        }

        lastTime = currentTime;
    }
}
