/*
 * Starts a local game server and points the client's saved "server" and "port" settings at it
 * before the activity exists, so the client connects there on start. It then steps Robolectric's
 * paused main looper while also sleeping in real time, letting network replies arrive between
 * steps. It stops once the start dialog is found or the time runs out. The static helpers texts
 * and save are also used by the other tests: texts turns a view tree into bracketed strings that
 * tests match against.
 */
package org.soltetec.wintersunrpg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.soltetec.wintersunrpg.standin.GameServerStandIn;

/**
 * The start (README: mvn -Pstart test): the game-server stand-in on 127.0.0.1, the client's "server" and "port"
 * settings pointed at it, the WinterSun activity launched in Robolectric, its main looper run until the start
 * screen shows; prints what is on screen and saves pictures of the activity and the topmost dialog under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartClient {

    @Test
    public void start() throws Exception {
        Host.install();
        GameServerStandIn server = new GameServerStandIn(0).start();
        try {
            // The settings are written with commit before buildActivity, so the client reads them
            // on its first start. The preferences file name must match the one the client uses.
            RuntimeEnvironment.getApplication().getSharedPreferences("org.soltetec.wintersun", Context.MODE_PRIVATE)
                    .edit().putString("server", "127.0.0.1").putInt("port", server.getPort()).commit();
            WinterSun game = Robolectric.buildActivity(WinterSun.class).setup().get();
            Dialog dialog = null;
            // Each round advances the main looper by 50 ms, then sleeps 50 ms of wall time for the
            // server's threads. The loop ends when the latest dialog shows "Play as Guest", or
            // after 60 s with whatever dialog came last, which may be none.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Play as Guest")) {
                    break;
                }
            }
            System.out.println("Activity: " + texts(game.getWindow().getDecorView()));
            save(game.getWindow().getDecorView(), "start-activity.png");
            if (dialog != null) {
                System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
                save(dialog.getWindow().getDecorView(), "start-dialog.png");
            }
        } finally {
            // The server is stopped even when the start or the pictures fail.
            server.stop();
        }
    }

    /**
     * Collects the texts of visible TextViews in tree order, each in brackets. For example, a
     * group holding "Accept" and a hidden "x" gives "[Accept]". A view that is not VISIBLE hides
     * its whole subtree, and a TextView's own children are never walked.
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static void save(View view, String name) throws Exception {
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so the view is skipped.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory. PNG is lossless, so the quality value 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/" + name);
    }
}
