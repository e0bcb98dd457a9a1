/*
 * A round image button that can be locked for a number of milliseconds, with a darkened icon and a
 * growing yellow arc showing the time left. setCountDown is the single entry point: each call
 * cancels the previous timer and then re-enables the button, disables it indefinitely, or starts a
 * new countdown. The arc animation runs on the view's handler, while a java.util.Timer ends the
 * countdown on its own thread and posts the re-enable back to the view.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.gui.SweepArcShape;

public class CountdownButton extends ImageButton {
    private Timer countDownTimer = null;
    private Context context;
    private ValueAnimator sweepAnimator = null;

    private float density = 1.0f;

    public CountdownButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.circle);
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
    }

    /**
     * Sets the button to be disabled for the specified number of milliseconds.
     * Then it is enabled again. If the count is 0 then the button is enabled.
     * If the count is -1, the button is disabled.
     *
     * @param seconds the duration in milliseconds, 0 to enable or -1 to disable
     */
    public synchronized void setCountDown(final int seconds) {
        // Cancelling first means only the latest call can re-enable the button.
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Throwable e) {

            }
            countDownTimer = null;
        }
        // Zero always enables the button, but the colour filter and background are reset only if a
        // sweep animation was started.
        if (seconds == 0) {
            if (!isEnabled()) {
                setEnabled(true);
            }
            if (sweepAnimator != null) {
                sweepAnimator.cancel();
                sweepAnimator = null;
                setColorFilter(null);
                setBackgroundResource(R.drawable.circle);
            }
        } else if (seconds == -1) {
            if (isEnabled()) {
                setEnabled(false);
            }
        } else if (seconds > 0) {
            setEnabled(false);

            // Posted so the drawing setup runs on the UI thread and reads the button's size at
            // that moment.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Multiplies each colour channel by 0x44/0xFF, about a quarter of full
                    // brightness, to grey out the icon.
                    setColorFilter(new LightingColorFilter(0xFF444444, 0xFF000000));
                    DebugLog.logInfo("XX:" + getHeight() + "  " + getWidth() + "   " + seconds);
                    final SweepArcShape shape = new SweepArcShape(0, 0);
                    ShapeDrawable drawable = new ShapeDrawable(shape);
                    drawable.setIntrinsicHeight(getHeight());
                    drawable.setIntrinsicWidth(getWidth());
                    drawable.getPaint().setColor(Color.argb(190, 255, 200, 0));
                    setBackground(drawable);

                    // The arc angle goes from 0 to 360 over the same span as the timer; 3000 ms
                    // gives about 120 degrees per second.
                    ValueAnimator m = ValueAnimator.ofFloat(0, 360);
                    m.setDuration(seconds);
                    m.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float progress = (Float) animation.getAnimatedValue();
                            shape.setSweepAngle(progress);
                            postInvalidate();
                        }
                    });
                    sweepAnimator = m;
                    m.start();
                }
            });
            final Timer timer = new Timer();
            countDownTimer = timer;
            // The TimerTask runs on the timer's thread, so the UI work is posted back to the view.
            countDownTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A newer setCountDown call replaces countDownTimer, and this check
                            // drops a task already queued by an older timer so it cannot unlock
                            // the newer countdown early.
                            if (countDownTimer != timer) {
                                return;
                            }
                            setEnabled(true);
                            setColorFilter(null);
                            setBackgroundResource(R.drawable.circle);
                            sweepAnimator = null;
                            try {
                                countDownTimer.cancel();
                            } catch (Throwable e) {

                            }
                            countDownTimer = null;
                        }
                    });


                }
            }, seconds);
        }
    }

}
