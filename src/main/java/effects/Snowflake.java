package effects;

import org.soltetec.wintersunrpg.views.GameView;

/**
 * A screen-space flake that moves towards smaller x and y, wraps at the edges and fades with the
 * shared active flag.
 */
public class Snowflake {

    /**
     * Shared by every snowflake, so setActive fades all of them together.
     */
    private static boolean active = true;

    /** Tile used to draw the snowflake */
    public final int tile = 3899;

    private float speedX;
    private float speedY;

    /** Alpha from 0 to 1 */
    public float alpha = 0.0f;

    public long startTime;

    /** Time in ms of when we were last updated */
    public long lastTime;

    public float margin;

    public float x = 0, y = 0;

    public Snowflake() {
        // Pick a random speed direction for this snowflake
        this.speedX = (float) (0.8 + (Math.random()));
        this.speedY = (float) (0.8 + (Math.random()));
        this.x = 0f;
        this.y = 0f;
        // Speeds lie between 0.8 and 1.8. The margin is one tile scaled by density.
        this.margin = GameView.getGameView().density * GameView.tileSize;
    }

    public static final void setActive(boolean active) {
        Snowflake.active = active;
    }

    /**
     * Reset this particle so it will be re-rendered if it reaches the end of the screen.
     */
    public void reset() {
        // Zero position and lastTime make the next update pick a fresh random spot and count no
        // elapsed time.
        this.x = 0;
        this.y = 0;
        this.lastTime = 0;
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public final void update(long currentTime) {
        // Get time difference
        if (lastTime == 0) {
            lastTime = currentTime;
        }
        // 50 ms at speed 1.0 moves 2 units, before GameView.scrollSpeed / 40 is taken off x.
        float x = (currentTime - lastTime) / 25f * speedX - (GameView.scrollSpeed / 40.0f);
        float y = (currentTime - lastTime) / 25f * speedY;

        // Alpha changes by 0.00025 per ms, so a full fade takes 4 seconds.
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

        // Exactly 0 means unplaced and gets a random spot once the view has a width. Below 0 wraps
        // to the far edge past the margin.
        if (this.x <= 0) {
            if (this.x == 0) {
                // randomise position
                int width = GameView.getGameView().getWidth();
                if (width > 0) {
                    this.x = (float) ((margin + width) * Math.random());
                }
            } else {
                this.x = margin + GameView.getGameView().getWidth();
            }
        }
        if (this.y <= 0) {
            if (this.y == 0) {
                // randomise position
                int height = GameView.getGameView().getHeight();
                if (height > 0) {
                    this.y = (float) ((margin + height) * Math.random());
                }

            } else {
                this.y = margin + GameView.getGameView().getHeight();
            }
        }

        if (this.x != -1) {
            this.x -= x;
            this.y -= y;
        }

        lastTime = currentTime;
    }
}
