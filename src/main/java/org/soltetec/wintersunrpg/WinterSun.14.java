package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Timer;

import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.characters.npcs.Minerals1;
import org.soltetec.wintersunrpg.characters.npcs.Minerals2;
import org.soltetec.wintersunrpg.characters.players.DruidHealer;
import org.soltetec.wintersunrpg.characters.players.DruidHunter;
import org.soltetec.wintersunrpg.characters.players.DruidMage;
import org.soltetec.wintersunrpg.characters.players.DruidPreacher;
import org.soltetec.wintersunrpg.characters.players.Guard;
import org.soltetec.wintersunrpg.characters.players.Healer;
import org.soltetec.wintersunrpg.characters.players.Hunter;
import org.soltetec.wintersunrpg.characters.players.Knight;
import org.soltetec.wintersunrpg.characters.players.MonsterConfuser;
import org.soltetec.wintersunrpg.characters.players.MonsterDecimator;
import org.soltetec.wintersunrpg.characters.players.MonsterGuard;
import org.soltetec.wintersunrpg.characters.players.MonsterHealer;
import org.soltetec.wintersunrpg.characters.players.MonsterHunter;
import org.soltetec.wintersunrpg.characters.players.Ranger;
import org.soltetec.wintersunrpg.characters.players.Rogue;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.views.GameView;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener, View.OnDragListener {



    private static final String removeFriendLabel = "Remove as friend";
    private static final String STAMINA_LABEL = "Stamina";
    public static Paint defaultPaint2;
    public static long startTime = 0;
    public static Typeface gameTypeface;
    /**
     * This is fixed at 24 when the class loads and is not multiplied by scale.
     */
    public static int titleBarHeight = (int) (1.0F * 24.0F);

    Handler handler;

    private SharedPreferences preferences;

    private Actor selectedCharacter = null;

    private static Paint dimPaint = null;



    public static float scale = 1;


    private LinearLayout rootLayout;

    private GameView gameView;

    private ImageButton menuButton, chatButton;

    private CountdownButton itemPanelA;
    private CountdownButton itemPanelB;
    private CountdownButton itemPanelC;

    private ImageButton attackButton;
    private ImageButton alertButton;

    private ImageButton questButton;

    ColorPickerButton leftPanel;
    ColorPickerButton rightPanel;
    ColorPickerButton panelC;
    private ChatPanel chatPanel;
    private Timer refreshTimer;
    private MiniMap hud;
    private LinearLayout bottomBar;
    private Timer idleTimer;

    int activeTab;

    private boolean soundActive = false;
    private FloatingWindow inventoryWindow;
    private FloatingWindow chatWindow2;
    public FrameLayout rootLayout2;
    private int chatIndex = 0;
    private Boolean allyFlag = null;
    private FloatingWindow journalPanel;
    private DialogHolder dialogWindow;

    private ArrayList<InventoryItemBox> itemList = new ArrayList<InventoryItemBox>();
    private Point touchOrigin = new Point(0, 0);
    private Actor lastTarget = null;


    /**
     * The target is recorded at once, but button visibility changes are posted to the handler
     * thread. All three action buttons are hidden first and then re-shown only by the rules below.
     * Any exception is printed, and the buttons are left as far as the update got.
     */
    public synchronized void showTargetActions(final Actor target) {
        this.selectedCharacter = target;

        this.allyFlag = null;

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    attackButton.setVisibility(View.GONE);
                    questButton.setVisibility(View.GONE);
                    alertButton.setVisibility(View.GONE);

                    if (target != null && target instanceof NPC) {
                        if (((NPC) target).hasQuests()) {
                            if (((NPC) target).getHealth() > 0) {
                                // The attack button needs an NPC that has quests and health above
                                // 0, and whose guild hash matches the player's.
                                int guild = target.getGuild().hashCode();
                                int mGuild = getConnection().getPlayer().guild.hashCode();
                                if (guild == mGuild) {
                                    attackButton.setVisibility(View.VISIBLE);

                                }


                            }
                        }
                    }
                    // The quest button needs a busy NPC or a target that is alive and not hidden.
                    // It also needs a matching guild, a shared target, or the "Teleport" guild.
                    if ((target != null && target instanceof NPC && ((NPC) target).isBusy()) || (target != null && !target.isDead() && !target.isHidden())) {
                        int guild = target.getGuild().hashCode();
                        int mGuild = getConnection().getPlayer().guild.hashCode();
                        if (guild == mGuild || target.isShared() || target.getGuild().equals("Teleport")) {
                            questButton.setVisibility(View.VISIBLE);

                        }

                    }

                    if (target != null && target.hasAlert()) {
                        alertButton.setVisibility(View.VISIBLE);

                        // The alert animation plays only when the target differs from the previous
                        // call. On the first call lastTarget is null, so it always plays.
                        if (!target.equals(lastTarget))
                            playAlertAnimation();
                    }

                    // instanceof is false for null, so a null target always falls through to
                    // refreshEquipmentIcon.
                    if (target != null && target instanceof Minerals1 || target instanceof Minerals2) {
                        refreshItemIcon();
                    } else
                        refreshEquipmentIcon();

                    // The menu button is shown only for NPCs that can trade; every other target
                    // hides it.
                    if (target != null && target instanceof NPC) {
                        if (((NPC) target).canTrade()) {
                            menuButton.setVisibility(menuButton.VISIBLE);
                        } else
                            menuButton.setVisibility(menuButton.GONE);
                    } else
                        menuButton.setVisibility(menuButton.GONE);
                    lastTarget = target;
                    refreshView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This matches the exact runtime class with equals, so a subclass of a listed class gets -1. A
     * value of -1 in either slot hides that panel instead of loading a tile. Icons are 38*scale
     * square; scale 1.5 gives 57 px.
     */
    public void updateSkillIcons(final Player p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int iSinA = -1;
                int iThB = -1;

                Class c = p.getClass();

                if (Rogue.class.equals(c)) {
                    iSinA = 5900;
                    iThB = 5129;
                } else if (Hunter.class.equals(c) || MonsterHunter.class.equals(c) || DruidHunter.class.equals(c)) {
                    iSinA = 5928;
                    iThB = 5842;

                }
                else if (Healer.class.equals(c) || MonsterHealer.class.equals(c) || DruidHealer.class.equals(c)) {
                    iSinA = 5903;
                    iThB = 5902;

                }
                else if (Knight.class.equals(c) || MonsterDecimator.class.equals(c)) {
                    iSinA = 5104;
                    iThB = 5133;
                }
                else if (Ranger.class.equals(c)) {
                    iSinA = 5140;
                    iThB = 5142;
                }
                else if (Guard.class.equals(c) || MonsterGuard.class.equals(c)) {
                    iSinA = 5134;
                    iThB = 5103;
                }
                else if (DruidMage.class.equals(c)) {
                    iSinA = 5114;
                    iThB = 5115;
                }
                else if (DruidPreacher.class.equals(c) || MonsterConfuser.class.equals(c)) {
                    iSinA = 5118;
                    iThB = 5108;
                } else {
                    iSinA = -1;
                    iThB = -1;
                }

                // Now update icons
                if (iSinA != -1) {
                    itemPanelA.setImageBitmap(TileLoader.loadTileScaled("tiles", iSinA, false, (int) (38 * scale), (int) (38 * scale)).bitmap);
                    DebugLog.logInfo("button visible");
                    itemPanelA.setVisibility(View.VISIBLE);

                } else {
                    DebugLog.logInfo("button gone");
                    itemPanelA.setVisibility(View.GONE);

                }
                if (iThB != -1) {
                    itemPanelB.setImageBitmap(TileLoader.loadTileScaled("tiles", iThB, false, (int) (38 * scale), (int) (38 * scale)).bitmap);
                    itemPanelB.setVisibility(View.VISIBLE);

                } else {
                    itemPanelB.setVisibility(View.GONE);

                }


            }

        });

    }

    /**
     * The dismissal runs on the handler thread. A missing holder or dialog is skipped, and errors
     * are logged.
     */
    public void dismissDialog2() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (dialogWindow != null) {

                        Dialog d = dialogWindow.getDialog();

                        if (d != null)
                            d.dismiss();
                    }
                } catch (Throwable e) {
                    DebugLog.logError(e);
                }
            }
        });
    }

    /**
     * commit writes synchronously before returning. It runs on every drag or resize release, once
     * per value.
     */
    public final void saveInt(String key, int someValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, someValue);
        editor.commit();
    }

    private int lastState = 0;

    /**
     * The bitmap is reloaded only when chatIndex changed since the last load, or when forced.
     * lastState starts at 0, so an unforced first call with chatIndex 0 loads nothing. An index of
     * 3 or more shares one icon, and 0 or below uses another.
     */
    public void updateStateIcon(boolean bForceRefresh) {
        // Changed?
        if (lastState != chatIndex || bForceRefresh) {

            if (chatIndex > 0) {
                if (chatIndex == 1) {
                    chatButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5296, false, (int) (38 * scale), (int) (38 * scale)).bitmap);
                } else if (chatIndex == 2) {
                    chatButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5297, false, (int) (38 * scale), (int) (38 * scale)).bitmap);
                } else {
                    chatButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5298, false, (int) (38 * scale), (int) (38 * scale)).bitmap);
                }
            } else
                chatButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5295, false, (int) (38 * scale), (int) (38 * scale)).bitmap);
            lastState = chatIndex;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }



    public class FloatingWindow extends LinearLayout {

        private Runnable onClose;
        private TextView closeButton;
        private int baseWidth;
        private int baseHeight;
        public boolean resizable = false;
        boolean resizing = false;
        private FrameLayout.LayoutParams layoutParams;

        /**
         * The preferred size is clamped to rootLayout2's current size, so rootLayout2 must already
         * be measured. A preferred width of 400 in a 320 px root gives 320.
         */
        public FloatingWindow(final Context context, final String id, String title, int prefWidth, int prefHeight, Runnable onClose, boolean showCloseButton) {
            super(context);
            this.baseWidth = prefWidth;
            this.baseHeight = prefHeight;

            int width = prefWidth;
            int height = prefHeight;

            if (rootLayout2.getWidth() < width)
                width = rootLayout2.getWidth();
            if (rootLayout2.getHeight() < height)
                height = rootLayout2.getHeight();

            this.windowId = id;
            this.onClose = onClose;
            this.contentLayout = new LinearLayout(context);

            setBackgroundDrawable(null);

            // Header
            LinearLayout titleBar = new LinearLayout(context);

            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            titleBar.setGravity(Gravity.BOTTOM);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            titleBar.setPadding(0, 0, 0, 0);
            titleBar.setLayoutParams(lp);

            closeButton = new TextView(context);
            closeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlepatch));
            ViewGroup.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (24 * WinterSun.scale));
            ((LinearLayout.LayoutParams)lp2).setMargins(0, 0, 0, 0);
            closeButton.setLayoutParams(lp2);
            closeButton.setText("x");
            closeButton.setTextColor(Color.BLACK);
            closeButton.setTextSize(14);
            closeButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            closeButton.setTypeface(WinterSun.gameTypeface);
            closeButton.setPadding(0,0,0,0);

            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            // Create filler to flesh out title bar
            View spacer = new View(context);

            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp3.weight = 1;
            spacer.setLayoutParams(lp3);

            // Title label
            TextView t = new TextView(context);
            t.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlepatch));

            t.setTextSize(14);
            t.setLayoutParams(lp2);
            t.setTypeface(WinterSun.gameTypeface);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            t.setTextColor(Color.BLACK);
            t.setText(title);
            t.setPadding((int) (15 * WinterSun.scale), 0, (int) (15 * WinterSun.scale), 0);


            t.setOnTouchListener(new OnTouchListener() {

                private float dX, dY;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setAlpha(1f);
                            startAnimation(AnimationUtils.loadAnimation(getOwner(), R.anim.fadeinquickdrag));

                            // This stores the offset between the window origin and the raw finger
                            // position, so the window keeps the same grab point while moving. A
                            // window at x 100 touched at raw x 130 gives dX of -30.
                            dX = getX() - motionEvent.getRawX();
                            dY = getY() - motionEvent.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:

                            float nx = motionEvent.getRawX() + dX;
                            float ny = motionEvent.getRawY() + dY;

                            // Only drag window if the entire frame would be visible
                            if (nx > 0 && nx < (gameView.getWidth() - (70 * scale)))
                                setX(nx);
                            if (ny > (24 * scale) && ny < ((gameView.getHeight() - (24 * scale))))
                                setY(ny);
                            break;
                        case MotionEvent.ACTION_UP:
                            Animation animation = AnimationUtils.loadAnimation(WinterSun.this, R.anim.fadeoutquickdrag);
                            startAnimation(animation);

                            // On release, position and size are saved under the same keys
                            // restorePosition reads.
                            int orient = getRequestedOrientation();
                            saveInt("window-" + id + "-x-" + orient, (int) getX());
                            saveInt("window-" + id + "-y-" + orient, (int) getY());
                            saveInt("window-" + id + "-w-" + orient, getLayoutParams().width);
                            saveInt("window-" + id + "-h-" + orient, getLayoutParams().height);

                            break;

                    }
                    return true;
                }
            });


            final FloatingWindow window2 = this;

            // Touch listener for resizeable windows
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (resizable) {

                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        int nWidth = window2.getLayoutParams().width;
                        int nHeight = window2.getLayoutParams().height;

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: //initial touch down
                            case MotionEvent.ACTION_MOVE:

                                if (resizing &&
                                        x > (120 * scale) && y > (120 * scale) &&
                                        x < (1000 * scale)) {

                                    // resize
                                    window2.getLayoutParams().width = x;
                                    window2.getLayoutParams().height = y;
                                    window2.requestLayout();
                                    return true;
                                }
                                break;

                            case MotionEvent.ACTION_UP: //final touch release, done resizing
                                int orient = getRequestedOrientation();
                                saveInt("window-" + id + "-x-" + orient, (int) getX());
                                saveInt("window-" + id + "-y-" + orient, (int) getY());
                                saveInt("window-" + id + "-w-" + orient, getLayoutParams().width);
                                saveInt("window-" + id + "-h-" + orient, getLayoutParams().height);
                                resizing = false;
                                break;
                        }
                        return resizing;

                    }

                    return false;
                }
            });


            titleBar.addView(t);

            // Without showCloseButton, the close button is never added to the title bar.
            if (showCloseButton) {
                titleBar.addView(spacer);
                titleBar.addView(closeButton);
            }

            if (id.equals("chat"))
                this.contentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatchdark));
            else
                this.contentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
            setAlpha(0.85f);
            // These same params are set on the view below, so restorePosition can adjust gravity
            // and margins through either reference.
            this.layoutParams = new FrameLayout.LayoutParams(width, height);
            addView(titleBar);
            addView(contentLayout);


            setLayoutParams(this.layoutParams);
            setOrientation(LinearLayout.VERTICAL);

            restorePosition();
        }

        /**
         * onClose runs first; a failure there, including a null onClose, is logged and closing
         * continues. The view is removed from rootLayout2 only after the fade-out ends, posted to
         * the handler.
         */
        public void close() {
            try {
                this.onClose.run();
            } catch (Throwable e) {
                DebugLog.logError(e);
            }

            try {
                Animation animation = AnimationUtils.loadAnimation(WinterSun.this, R.anim.fadeoutquick);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setVisibility(GONE);
                                getOwner().rootLayout2.removeView(FloatingWindow.this);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                this.startAnimation(animation);
                SoundManager.getInstance().playOneShotTrack("Interface_App_Sound_12.wav");
            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        }


        /**
         * This adds the view to rootLayout2. Calling it again while the window is still attached
         * makes addView throw, because the view already has a parent.
         */
        public void show2() {

            rootLayout2.addView(this);

            this.startAnimation(AnimationUtils.loadAnimation(WinterSun.this, R.anim.fadeinquick));
            SoundManager.getInstance().playOneShotTrack("Interface_App_Sound_20.wav");
        }

        private String windowId;
        private LinearLayout contentLayout;

        // Restore our position on screen.
        public void restorePosition() {
            int orient = getRequestedOrientation();
            int x = getIntPref("window-" + windowId + "-x-" + orient, 0);
            int y = getIntPref("window-" + windowId + "-y-" + orient, 0);
            int w = getIntPref("window-" + windowId + "-w-" + orient, 0);
            int h = getIntPref("window-" + windowId + "-h-" + orient, 0);

            DebugLog.logInfo(x + ",," + y + ",," + windowId);

            // Put it in the middle!
            if (y <= 64 * scale || (y >= (gameView.getHeight() - (64 * scale)))) {
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                layoutParams.topMargin = (int) (64 * scale);
            } else if (x <= 0 || (x >= (gameView.getWidth() - (70 * scale))))
                layoutParams.gravity = Gravity.CENTER;
            else {
                setX(x);
                setY(y);

                // Saved size is applied only when both values are positive. Otherwise the clamped
                // constructor size stays.
                if (w > 0 && h > 0) {
                    getLayoutParams().width = w;
                    getLayoutParams().height = h;
                }

            }

            // Window appearing too far off the right?
            if (getLayoutParams().width > gameView.getWidth() - getX())
                getLayoutParams().width = (int) (gameView.getWidth() - getX());


            invalidate();
        }


        /**
         * A touch within 30*scale of the bottom-right corner starts a resize, measured against the
         * layout width and height. Once resizing is set, every later down or move keeps resizing
         * until the finger lifts. With scale 2, the grab zone is 60 px and the touch must pass 240
         * px on both axes.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            if (!resizable)
                return super.onInterceptTouchEvent(ev);

            int x = (int) ev.getX();
            int y = (int) ev.getY();

            int nWidth = getLayoutParams().width;
            int nHeight = getLayoutParams().height;

            switch (ev.getAction()) {

                case MotionEvent.ACTION_DOWN: //initial touch down
                case MotionEvent.ACTION_MOVE:

                    if (Math.abs(ev.getX() - nWidth) < 30 * scale && Math.abs(ev.getY() - nHeight) < 30 * scale || resizing) {
                        resizing = true;

                        // resize
                        if (x > (120 * scale) && y > (120 * scale)) {

                            // The new size sits 25*scale past the finger, so the finger stays
                            // inside the corner grab zone on the next move event.
                            getLayoutParams().width = x + (int) (25 * scale);
                            getLayoutParams().height = y + (int) (25 * scale);
                            requestLayout();
                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP: //final touch release, done resizing
                    resizing = false;
                    break;

            }

            // Returning true takes the rest of the gesture away from child views, so content does
            // not also see the drag while resizing.
            if (resizing)
                return true;
            else
                return super.onInterceptTouchEvent(ev);

        }

        /**
         * This replaces all current content. A null array leaves the content empty.
         */
        public void setContentView(View... c) {
            contentLayout.removeAllViews();
            if (c != null) {

                for (View view : c) {
                    contentLayout.addView(view);
                }
            }

        }

        final WinterSun getOwner() {
            return WinterSun.this;
        }

        public void setResizable(boolean b) {
            this.resizable = b;
        }

        /**
         * This has a visible effect only for windows built with showCloseButton true, since
         * otherwise the button was never attached.
         */
        public void setShowClose(boolean b) {

            closeButton.setVisibility(b ? VISIBLE : GONE);

        }

    }


}
