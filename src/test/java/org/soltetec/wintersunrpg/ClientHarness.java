package org.soltetec.wintersunrpg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.soltetec.wintersunrpg.standin.GameServerStandIn;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.player.PlayerView;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * Runs the client as its users start it: the game-server stand-in on 127.0.0.1, the "server" and "port" settings
 * pointed at it, WinterSun launched in Robolectric; drives it through what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientHarness {
    protected GameServerStandIn server;
    protected WinterSun game;

    @Before
    public void startServer() throws Exception {
        Host.install();
        server = new GameServerStandIn(0).start();
        prefs().edit().putString("server", "127.0.0.1").putInt("port", server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.soltetec.wintersun", Context.MODE_PRIVATE);
    }

    /** Starts the activity and waits for the start screen. */
    protected WinterSun launch() {
        game = Robolectric.buildActivity(WinterSun.class).setup().get();
        waitFor("Play as Guest");
        return game;
    }

    /**
     * Logs in as a new account with one character of the given class (both made on the stand-in), picks the
     * character, waits for the map and the local player, and closes the story and tip dialogs.
     */
    protected WinterSun enterGame(String user, String hero, String playerClass) {
        server.addAccount(user, "secret1", user.toLowerCase() + "@example.org");
        server.addHero(user, hero, playerClass);
        return play(user, hero);
    }

    /** As enterGame, with the character made at x, y of its map. */
    protected WinterSun enterGameAt(String user, String hero, String playerClass, double x, double y) {
        server.addAccount(user, "secret1", user.toLowerCase() + "@example.org");
        GameServerStandIn.Hero h = server.addHero(user, hero, playerClass);
        h.x = x;
        h.y = y;
        return play(user, hero);
    }

    /** Starts the app with the account's stored details and plays its first character, as enterGame describes. */
    private WinterSun play(String user, String hero) {
        prefs().edit().putString("username", user).putString("password", "secret1").commit();
        game = Robolectric.buildActivity(WinterSun.class).setup().get();
        waitFor("Select Character");
        views(PlayerView.class).get(0).performClick();
        waitUntil("the local player on the map", () -> GameWorld.getInstance().getLocalPlayer() != null
                && hero.equals(GameWorld.getInstance().getLocalPlayer().getName()) && GameView.getGameView().isReady());
        waitFor("The story so far...");
        closeMessages();
        return game;
    }

    /** A field of the activity (its views are fields, e.g. "menuButton"). */
    @SuppressWarnings("unchecked")
    protected <T> T field(String name) {
        return (T) field(game, name);
    }

    /** A field declared by the object's own class, whatever its access. */
    protected static Object field(Object of, String name) {
        try {
            java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The local player. */
    protected static Player me() {
        return GameWorld.getInstance().getLocalPlayer();
    }

    /** Puts the standing hero at x, y as the server does (its position correction: the client snaps there) and waits for it. */
    protected void standAt(double x, double y) {
        waitUntil("the player standing", () -> !me().isMoving());
        server.moveHero(me().getName(), x, y);
        waitUntil("the player at " + x + "," + y, () -> me().posX == x && me().posY == y);
        idle(200);
    }

    /** The NPC of this name, once the map has it (the last one listed where several share the name). */
    protected NPC npc(String name) {
        NPC[] found = new NPC[1];
        waitUntil(name + " on the map", () -> {
            for (NPC n : GameWorld.getNpcs()) {
                if (n.getName().equals(name)) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The other player of this name on the map, null when none. */
    protected static Player player(String name) {
        for (Player p : GameWorld.getPlayers()) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    /** A button of the activity, which must come on screen to be pressed. */
    protected View button(String name) {
        View b = (View) field(name);
        waitUntil(name + " on screen", b::isShown);
        return b;
    }

    /** Types a line into the chat window's input field and presses Enter. */
    protected void say(String text) {
        MultiAutoCompleteTextView input = views(MultiAutoCompleteTextView.class).get(0);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);
    }

    /** Taps the map where the actor stands, as a finger on the screen would. */
    protected void tapOn(Actor a) {
        float x = (float) ((a.getX() - GameView.renderOriginX) * GameView.tileSize + GameView.offsetX);
        float y = (float) ((a.getY() - GameView.renderOriginY - 10.5) * GameView.tileSize - GameView.offsetY);
        long now = SystemClock.uptimeMillis();
        game.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** A touch on the activity at screen x, y. */
    protected void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Taps the map at world position x, y (screen position as GameView maps it; keep it above or right of the player, off the pad). */
    protected void tapWorld(double x, double y) {
        float sx = (float) ((x - GameView.renderOriginX) * GameView.tileSize + GameView.offsetX);
        float sy = (float) ((y - GameView.renderOriginY - 10.5) * GameView.tileSize - GameView.offsetY);
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_UP, sx, sy);
        idle(300);
    }

    /** Closes every shown message dialog (story, tips, notices) with its OK button. */
    protected void closeMessages() {
        idle(300);
        for (View ok = find("OK", true); ok != null; ok = find("OK", true)) {
            ok.performClick();
            idle(300);
        }
    }

    /**
     * Runs the main looper for about ms milliseconds of real and looper time. Robolectric makes no surfaces, so this
     * also does what the window system does for a map view laid out on screen: it reports its surface's size.
     */
    protected static void idle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            GameView view = GameView.getGameView();
            if (view != null && !view.isReady() && view.isAttachedToWindow() && view.getWidth() > 0) {
                view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); idle(40)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + "; on screen: " + screen());
            }
        }
    }

    /** Waits until the screen's text holds this part. */
    protected void waitForText(String part) {
        waitUntil("\"" + part + "\"", () -> screen().contains(part));
    }

    /** Waits until the latest toast says this. */
    protected void waitForToast(String text) {
        waitUntil("toast \"" + text + "\"", () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Waits until a shown view carries exactly this text, and returns it. */
    protected View waitFor(String text) {
        return waitFor(text, false);
    }

    private View waitFor(String text, boolean clickable) {
        View[] found = new View[1];
        waitUntil("\"" + text + "\"", () -> (found[0] = find(text, clickable)) != null);
        return found[0];
    }

    /** Clicks the clickable view (a button) that carries this text. */
    protected void click(String text) {
        waitFor(text, true).performClick();
        idle(100);
    }

    protected View find(String text, boolean clickable) {
        for (View root : roots()) {
            View v = find(root, text, clickable);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The text fields of the topmost dialog, in order. */
    protected List<EditText> fields() {
        List<EditText> all = new ArrayList<>();
        collect(topDialog().getWindow().getDecorView(), EditText.class, all);
        return all;
    }

    /** The shown views of a kind, topmost dialog first, then the activity. */
    protected <T extends View> List<T> views(Class<T> kind) {
        List<T> all = new ArrayList<>();
        for (View root : roots()) {
            collect(root, kind, all);
        }
        return all;
    }

    private static <T extends View> void collect(View view, Class<T> kind, List<T> all) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (kind.isInstance(view)) {
            all.add(kind.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), kind, all);
            }
        }
    }

    protected void fill(String... values) {
        List<EditText> fields = fields();
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
    }

    protected static Dialog topDialog() {
        List<Dialog> shown = shownDialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    protected static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = shownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            roots.add(shown.get(i).getWindow().getDecorView());
        }
        if (game != null) {
            roots.add(game.getWindow().getDecorView());
        }
        return roots;
    }

    /** Every shown text, dialogs first. */
    protected String screen() {
        StringBuilder all = new StringBuilder();
        for (View root : roots()) {
            all.append(StartClient.texts(root)).append(" | ");
        }
        return all.toString();
    }

    /** Calls made on the GL in the last drawFrame: method name and arguments, e.g. "glClearColor[0.2, 0.2, 0.37, 0.0]". */
    protected final List<String> glCalls = java.util.Collections.synchronizedList(new ArrayList<>());
    private javax.microedition.khronos.opengles.GL10 gl;

    /**
     * Draws one frame of the map view's renderer as the GL thread would (sizing it first), on a GL10 (also GL11,
     * GL11Ext, GL11ExtensionPack) that records each call's name in glCalls and returns 0/false/null (framebuffers complete, GL_OES_framebuffer_object present).
     */
    protected void drawFrame() {
        GameView view = GameView.getGameView();
        if (gl == null) {
            gl = (javax.microedition.khronos.opengles.GL10) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {javax.microedition.khronos.opengles.GL10.class, javax.microedition.khronos.opengles.GL11.class,
                            javax.microedition.khronos.opengles.GL11Ext.class, javax.microedition.khronos.opengles.GL11ExtensionPack.class},
                    (proxy, method, args) -> {
                        glCalls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                        Class<?> r = method.getReturnType();
                        if (method.getName().equals("glCheckFramebufferStatusOES")) {
                            return javax.microedition.khronos.opengles.GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
                        }
                        return r == boolean.class ? false : r == int.class ? 0 : r == float.class ? 0f
                                : r == String.class ? "GL_OES_framebuffer_object" : null;
                    });
            view.renderer.onSurfaceCreated(gl, null);
            view.renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        }
        glCalls.clear();
        view.renderer.onDrawFrame(gl);
    }

    /**
     * What the end of the process does on a device (onDestroy and quit end it with System.exit): the static
     * connection of this run is closed and dropped, what its threads still post is run and closed, so the next
     * start (the next test, or a second start in a test) makes its own, as a new process would. Named to run
     * before stopServer (JUnit orders @After methods by the name's hash): a server stopped first would send the
     * old connection into its reconnect loop, which shows its login dialogs during the next test.
     */
    @After
    public void quitProcess() {
        endProcess();
    }

    /** What quitProcess does, for a second start within a test. */
    public void endProcess() {
        org.soltetec.wintersunrpg.communications.ServerConnection old = WinterSun.connection;
        if (old != null) {
            old.disconnect();
            idle(300);
            for (int i = 0; i < 5 && !shownDialogs().isEmpty(); i++) {
                for (Dialog d : shownDialogs()) {
                    d.dismiss();
                }
                idle(400); // a closed character selection ends its login thread, which then shows the start screen
            }
            WinterSun.connection = null;
        }
        if (GameView.getGameView() != null) {
            GameView.getGameView().onPause();
        }
        try {
            // The GameWorld singleton would keep serving the old activity: it goes, with its tick threads (they never
            // end, and hold the old map view; Thread.stop works on Java 17). The animator's frame times are on the
            // clock of the last test (Robolectric's clock starts again).
            java.lang.reflect.Field world = GameWorld.class.getDeclaredField("instance");
            world.setAccessible(true);
            if (world.get(null) != null) {
                for (String thread : new String[] {"timerThread", "gameThread"}) {
                    java.lang.reflect.Field f = GameWorld.class.getDeclaredField(thread);
                    f.setAccessible(true);
                    ((Thread) f.get(world.get(null))).stop();
                }
            }
            world.set(null, null);
            for (String table : new String[] {"frameTimings", "frameIndexes"}) {
                java.lang.reflect.Field f = org.soltetec.wintersunrpg.animation.TileAnimator.class.getDeclaredField(table);
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
