/*
 * Moves screen-space sparkles up and to the left at random per-instance speeds, wrapping them
 * around the view edges and fading them together. The static active flag, shared by every Sparkle,
 * picks the fade direction on each update call. reset marks one sparkle to be placed at a random
 * spot on its next update, which waits until the view is wider than 10 pixels.
 */
package effects;

import org.soltetec.wintersunrpg.views.GameView;

public class Sparkle {

    public static final int SPARKLE_TILE = 3897;
    private static boolean active = true;
    /** Alpha from 0 to 1 */
    public float alpha = 0.0f;
    public long startTime;
    /** Time in ms of when we were last updated */
    public long lastTime;
    /**
     * Extra room past the view edges, one tile scaled by screen density, so sparkles wrap just off
     * screen.
     */
    public float margin;
    public float x = 0, y = 0;
    private boolean needsReset = true;
    private float speedX;
    private float speedY;

    public Sparkle() {
        // Pick a random speed direction for this sparkle
        this.speedX = (float) Math.random() + 1.0f;
        // speedX falls in [1, 2) and speedY in [4, 5), so sparkles rise much faster than they
        // drift sideways.
        this.speedY = (float) Math.random() + 4.0f;
        this.x = 0f;
        this.y = 0f;
        this.margin = GameView.getGameView().density * GameView.tileSize;
    }

    public static final void setActive(boolean active) {
        Sparkle.active = active;
    }

    /**
     * Reset this particle so it will be re-rendered if it reaches the end of the screen.
     */
    public void reset() {
        this.needsReset = true;
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public final void update(long currentTime) {

        if (needsReset) {
            if (GameView.getGameView().getWidth() > 10) {
                this.x = (float) ((margin + GameView.getGameView().getWidth()) * Math.random());
                this.y = (float) ((margin + GameView.getGameView().getHeight()) * Math.random());
                // Zero makes the next step take the current time as lastTime, so the first move
                // after a reset covers no distance.
                this.lastTime = 0;
                needsReset = false;
            }
        }

        // Get time difference
        if (this.lastTime == 0) {
            this.lastTime = currentTime;
        }
        // Example: 100 ms at speedY 4.5 gives 100 / 5 * 4.5 = 90, subtracted from y below, while
        // scroll speed shifts x by a fortieth.
        float x = (currentTime - this.lastTime) / 5f * speedX - (GameView.scrollSpeed / 40.0f);
        float y = (currentTime - this.lastTime) / 5f * speedY;

        // Adds 0.005 per 20 ms, so a full fade between 0 and 1 takes 4000 ms.
        float alphaAdd = ((currentTime - this.lastTime) / 20f * 0.005f);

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

        if (this.x <= 0) {
            this.x = GameView.getGameView().getWidth() + margin;
        } else if (this.x > GameView.getGameView().getWidth() + margin) {
            this.x = 0.1f;
        }
        // Only the top edge wraps; an exact zero counts as unplaced and gets a random height
        // instead.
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

        this.lastTime = currentTime;
    }
}
