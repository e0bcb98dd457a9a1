package org.soltetec.wintersunrpg;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.GameManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.majeur.cling.i_2;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import app.item.Item;
import quest.Quest;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.Settings;
import org.soltetec.wintersunrpg.gui.components.GameButton;
import org.soltetec.wintersunrpg.gui.components.StatBar;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.MenuAdapter;
import org.soltetec.wintersunrpg.utils.MenuEntry;
import org.soltetec.wintersunrpg.views.GameView;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener, View.OnDragListener {
    private static final String ADD_TO_TEAM = "Add to team";
    private static final String LEAVE_TEAM = "Leave the team";
    private static final String MANA = "Mana";
    static ServerConnection connection;
    public static Paint defaultPaint;
    private static Paint outlinePaint;
    private static Paint dimPaint;
    private static Paint barOutlinePaint;
    private static Paint barBackgroundPaint;
    private static Paint accentPaint;
    private static Paint highlightPaint;
    private static Paint shadowPaint;
    private static Paint labelPaint;
    public static WinterSun instance;
    public static Typeface defaultTypeFace;
    public static Typeface altTypeFace;
    public static float scale = 1.0F;
    public static long currentTeamId = 0L;
    public static long pendingTeamId = 0L;
    private static boolean initialized = false;

    private FloatingWindow teamInviteWindow;
    Handler handler;
    private GameView gameView;
    public FrameLayout rootLayout2;
    private ImageButton menuButton;
    private Button actionButton;
    private CheckBox rememberCheckBox;
    private ImageButton menuButton2;
    private CountdownButton itemPanelA;
    private CountdownButton itemPanelB;
    private CountdownButton itemPanelC;
    private ImageButton closeButton;
    private ImageButton inventoryButton;
    private ImageButton mapButton;
    StatBar healthBar;
    StatBar manaBar;
    private boolean awaitingSelection;
    StatBar experienceBar;
    private OverlayImageView overlayView;
    private LinearLayout footerLayout;
    float lastTouchX;
    private MiniMap miniMap;
    private LinearLayout bottomBar;
    private Timer idleTimer;
    private LinearLayout bottomContainer;
    int tapCount;
    private LinearLayout menuContainer;
    private LinearLayout sideLayout;
    private SharedPreferences preferences;
    private FloatingWindow chatWindow;
    private FloatingWindow chatWindow2;
    DialogHolder dialogHolder;
    private NotificationManager notificationManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private int level = 0;
    private int selectedSlot = 0;
    private boolean menuOpen = false;
    private boolean isBusy = false;
    private boolean isActive = true;
    boolean tapLockEnabled = false;

    private Point touchOrigin = new Point(0, 0);
    private long lastTapTime = 0;
    private Actor selectedCharacter = null;
    private boolean busy2 = false;
    private boolean buttonsVisible = false;
    private boolean compactLayout = false;
    private boolean hasTouchscreen = true;
    private boolean hasNavBar = false;
    private boolean itemSelected = false;
    public boolean isMoving = false;
    private Point dragPoint;
    private Item dragTarget;
    private boolean onScreenMap;

    /**
     * Target point for a Cling overlay.
     */
    public class ClingTarget extends i_2 {
        int extent;
        int radius;
        int x;
        int y;

        public ClingTarget(int x, int y, int extent, int radius) {
            this.extent = extent;
            this.radius = radius;
            this.x = x;
            this.y = y;
        }

        @Override
        public int b() {
            return radius;
        }

        @Override
        public Point c() {
            // A new Point is returned on each call, so a caller changing it leaves x and y
            // untouched.
            return new Point(x, y);
        }

        @Override
        public int d() {
            return extent;
        }
    }

    @Override
    public void openOptionsMenu() {
        Vector<MenuEntry> entries = new Vector<>();
        entries.add(new MenuEntry("Mini Map", 5742));
        entries.add(new MenuEntry("Equipment", 5066));
        entries.add(new MenuEntry("Quest Journal", 5741));
        entries.add(new MenuEntry("Crafting", 5495));
        entries.add(new MenuEntry("High Scores", 5105));
        entries.add(new MenuEntry("Change character", 5877));
        entries.add(new MenuEntry("Story/Guide", 4948));
        entries.add(new MenuEntry("Tutorial", 5886));
        entries.add(new MenuEntry("Settings", 4615));
        entries.add(new MenuEntry("Logout", 5106));
        final Dialog dialog = new Dialog(this);
        // Window feature 1 is FEATURE_NO_TITLE, so the list fills the dialog.
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
        ListView listView = new ListView(this);
        // Choice mode 1 is CHOICE_MODE_SINGLE.
        listView.setChoiceMode(1);
        final MenuAdapter adapter = new MenuAdapter(this, entries);
        listView.setAdapter(adapter);
        adapter.setDialog(dialog);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Actions are chosen by comparing label text, so each label here must match
                    // the one added to entries exactly. A label that matches nothing makes the
                    // click only close the menu.
                    String label = ((MenuEntry) adapter.getItem(position)).getLabel();
                    if ("Mini Map".equals(label)) {
                        showMiniMap();
                    } else if ("Equipment".equals(label)) {
                        showEquipment();
                    } else if ("Logout".equals(label)) {
                        logout();
                    } else if ("High Scores".equals(label)) {
                        showHighScores();
                    } else if ("Quest Journal".equals(label)) {
                        showQuestJournal();
                    } else if ("Story/Guide".equals(label)) {
                        showGuide();
                    } else if ("Crafting".equals(label)) {
                        showCrafting();
                    } else if ("Change character".equals(label)) {
                        changeCharacter();
                    } else if ("Settings".equals(label)) {
                        prepareForSettings();
                        startActivity(new Intent(WinterSun.this, Settings.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else if ("Tutorial".equals(label)) {
                        showTutorial();
                    }
                    // Dismissed only after the action returns. If the action throws, the error is
                    // logged and the menu stays open.
                    dialog.dismiss();
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });
        dialog.setContentView(listView);
        presentDialog(this, dialog);
    }

    public Actor getSelectedCharacter() {
        return selectedCharacter;
    }

    public void requestTrade(Player player) {
        // Setting active lets processPendingDialog dismiss the wait dialog when it next runs.
        active = true;
        getConnection().sendPlayerRequest(player);
        showWaitDialog("Requesting trade...");
    }

    /**
     * Stop the user moving here
     */
    public final void stopUserMovement() {
        // Sends a move of 0 with false to the server, then updates the local flag and the view to
        // match.
        connection.sendMove(0, false);
        isMoving = false;
        gameView.setUserIsMoving(isMoving);
    }

    public final int getIntPref(String key, int defaultValue) {
        int value = preferences.getInt(key, defaultValue);
        return value;
    }

    public void resetPrimarySlot() {
        // Only the background change is posted to the handler. The selected target is cleared at
        // once on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                itemPanelA.setBackgroundResource(R.drawable.circle);
            }
        });
        GameWorld.getInstance().setSelectedTarget(null);
    }

    public final String getStringPref(String key, String defaultValue) {
        String value = preferences.getString(key, defaultValue);
        return value;
    }

    /**
     * Reconnects if needed and restores the display, wake lock and update timer.
     */
    public void resumeSession() {
        // Nothing is started when an existing connection reports it is stopped. A missing
        // connection is created here, so connection is non-null for the rest of this method.
        if (connection == null || !connection.isStopped()) {
            if (connection == null) {
                connection = new ServerConnection(this, preferences);
            }
            if (!connection.isLoggingIn()) {
                // run() is called directly, so startLoginThread is invoked on the calling thread
                // before this method continues.
                new Runnable() {
                    public void run() {
                        connection.startLoginThread();
                    }
                }.run();
            }
        }

        hasTouchscreen = getPackageManager().hasSystemFeature("android.hardware.touchscreen");
        if (gameView != null && gameView.renderer != null) {
            gameView.renderer.screenshot = null;
        }
        // The previous timer is cancelled before a new one is scheduled below, so repeated resumes
        // keep a single timer.
        if (idleTimer != null) {
            try {
                idleTimer.cancel();
            } catch (Throwable t) {
                DebugLog.logError(t);
            }
        }
        super.onResume();
        View decorView = getWindow().getDecorView();


        if (gameView != null) {
            gameView.onResume();
        }
        busy2 = false;

        // A new screen-bright wake lock is made and acquired on every resume. It keeps the display
        // on while the game is in front.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WinterSun:onlyeverusedhere");
        wakeLock.acquire();

        boolean fastUpdates = true;
        cancelNotifications(2, 1, 0);

        // The layout is built only on the first resume, when no game view exists yet. Posting
        // defers the build until after this method returns.
        if (gameView == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    buildMainLayout();
                }
            });
        }

        SoundManager.getInstance().resume();

        compactLayout = getBoolPref("oldController", false);
        onScreenMap = getBoolPref("onScreenMap", true);

        updateWanderLogin();

        isActive = true;
        // With "autoAway" enabled, coming back to the foreground clears the away state on the
        // server.
        if (getBoolPref("autoAway", true)) {
            connection.setAfk(false);
        }

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // The navigation bar is showing while the hide flag is clear
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    hasNavBar = true;
                } else {
                    hasNavBar = false;
                }
                getNavBarWidth();
            }
        });

        boolean hideNotification = getBoolPref("hideNotification", false);
        if (hideNotification) {
            // Immersive sticky mode hides both system bars and lets them reappear only briefly on
            // a swipe. LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION keep the content from resizing
            // when they do.
            getWindow().getDecorView().setSystemUiVisibility(
                    getNavBarTransparencyFlag()
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // hide status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            decorView.setSystemUiVisibility(getNavBarTransparencyFlag());
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        // Called after the flags are set so the width reflects the chosen mode. The listener above
        // recomputes it whenever the bars change.
        getNavBarWidth();

        boolean isMulti = (Runtime.getRuntime().availableProcessors() >= 4);
        // fastUpdates stays true only in the performance game mode on API 31 and later. Below API
        // 31 it needs at least 4 cores and the "powersave" preference turned off. Since
        // "powersave" defaults to true, an older 8-core device still gets the 600 ms rate until
        // the user changes it.
        if (Build.VERSION.SDK_INT >= 31) {
            GameManager m = getSystemService(GameManager.class);
            int newMode = m.getGameMode();
            // Only the performance game mode gets the fast update rate
            if (newMode == GameManager.GAME_MODE_BATTERY || newMode != GameManager.GAME_MODE_PERFORMANCE) {
                fastUpdates = false;
            }
        } else if (isMulti == false || getInstance().getBoolPref("powersave", true)) {
            // Default to a low update rate on older or power saving systems
            fastUpdates = false;
        }
        // A final copy is needed so the TimerTask can capture it.
        final boolean isMulti2 = fastUpdates;
        idleTimer = new Timer(DebugLog.describe("Utility Timer for slow events"));
        // Ticks every 150 ms after a 1 s delay, and the task gates its own work: the range check
        // runs about once a second, and the overlay redraw waits for its own interval. Because
        // ticks are 150 ms apart, a 140 ms interval redraws on every tick, while 550 ms lands on
        // about every fourth tick, roughly 600 ms.
        idleTimer.schedule(new TimerTask() {
            long nextUpdateAt = 0;
            long lastCheckAt = SystemClock.elapsedRealtime();
            long interval = 1000;

            @Override
            public void run() {
                long current = SystemClock.elapsedRealtime();
                try {
                    // Check every 1000 ms
                    if (current > lastCheckAt + 1000) {
                        lastCheckAt = current;
                        if (getConnection() != null) {
                            Actor player = getConnection().getPlayer();
                            Actor sel = getSelectedCharacter();
                            if (player != null && selectedCharacter != null) {
                                // The range limit is the larger screen dimension, never below 10.
                                // On a 1080 by 1920 view the selection is kept up to a distance of
                                // 1920.
                                int requiredDistance = Math.max(GameView.getGameView().screenHeight, GameView.getGameView().screenWidth);
                                requiredDistance = Math.max(requiredDistance, 10);
                                int dist1 = AppUtils.distance(sel.getX(), sel.getY(), player.getX(), player.getY());
                                // Drop the selection once the target is out of range
                                if (dist1 > requiredDistance) {
                                    showTargetActions(null);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
                // Each stage has its own catch so a failing range check still lets the redraw run.
                // An exception escaping a java.util.Timer task would end the timer thread and stop
                // both stages.
                try {
                    if (current > nextUpdateAt) {
                        if (isMulti2) {
                            if (isBusy) {
                                interval = 140;
                            } else {
                                interval = 550;
                            }
                        } else {
                            interval = 600;
                        }
                        nextUpdateAt = current + interval;
                        if (overlayView != null) {
                            overlayView.postInvalidate();
                        }
                    }
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        }, 1000, 150);

        tapLockEnabled = getBoolPref("tapLock", false);
    }

    /**
     * animate() and ViewPropertyAnimator need API 12.
     */
    @TargetApi(12)
    public void fadeInOverlays() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Alpha goes to zero before the views become visible, so they fade in rather than
                // flashing at full opacity.
                menuContainer.setAlpha(0f);
                overlayView.setAlpha(0);
                footerLayout.setAlpha(0f);
                menuContainer.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
                itemPanelA.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                menuContainer.animate().setDuration(1000).alpha(1f);
                overlayView.animate().setDuration(1000).alpha(1f);
                footerLayout.animate().setDuration(1000).alpha(1f);
                // These listeners stay attached to the view's animator. Only a cancelled fade
                // hides the view and detaches it from the root layout. A fade that completes
                // leaves the view attached at alpha 0.
                bottomBar.animate().setListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animation) {
                    }

                    public void onAnimationRepeat(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                    }

                    public void onAnimationCancel(Animator animation) {
                        bottomBar.setVisibility(View.GONE);
                        rootLayout2.removeView(bottomBar);
                    }


                });
                bottomContainer.animate().setListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animation) {
                    }

                    public void onAnimationRepeat(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                    }

                    public void onAnimationCancel(Animator animation) {
                        bottomContainer.setVisibility(View.GONE);
                        rootLayout2.removeView(bottomContainer);
                    }


                });
                // The bars fade out over 1.5 s and 2.5 s while the overlays fade in over 1 s.
                bottomBar.animate().setDuration(1500).alpha(0f);
                bottomContainer.animate().setDuration(2500).alpha(0f);
            }
        });
    }

    public final boolean getBoolPref(String key, boolean defaultValue) {
        boolean value = preferences.getBoolean(key, defaultValue);
        return value;
    }

    public void sendMessage(String message) {
        connection.sendAction(message);
    }


    public void hideOverlays() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is the immediate counterpart of fadeInOverlays. The bottom views are hidden
                // and removed from the root layout without animation.
                menuContainer.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.GONE);
                rootLayout2.removeView(bottomContainer);
                rootLayout2.removeView(bottomBar);
            }
        });
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for a missing resource, so the height is 0 when the platform has
        // no such dimension.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setPrimaryCountDown(int seconds) {
        itemPanelA.setCountDown(seconds);
    }

    public void showTeamInvite(final long teamId, final String inviterName) {
        // With "cancelTeam" set, every invite is declined at once and no window is shown.
        if (getBoolPref("cancelTeam", false)) {
            getConnection().declineTeam(pendingTeamId);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only one invite window exists at a time. Any earlier one is closed before the
                // new one replaces it.
                if (teamInviteWindow != null) {
                    teamInviteWindow.close();
                }
                // The size is 310 by 140 times scale, so with scale 2 the window is 620 by 280
                // pixels. The close callback clears the field so a later invite does not try to
                // close this window again.
                teamInviteWindow = WinterSun.this.new FloatingWindow(WinterSun.this, "teamInviteDialog", "Join Team?",
                        (int) (310.0F * scale), (int) (scale * 140.0F), new Runnable() {
                    @Override
                    public void run() {
                        teamInviteWindow = null;
                    }
                }, true);
                teamInviteWindow.setShowClose(false);
                LinearLayout layout = new LinearLayout(WinterSun.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView message = new TextView(WinterSun.this);
                message.setTypeface(defaultTypeFace);
                message.setTextColor(Color.BLACK);
                message.setText(inviterName + " wants you to join a team");
                LinearLayout buttonRow = new LinearLayout(WinterSun.this);
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                GameButton acceptButton = new GameButton(WinterSun.this);
                acceptButton.setText("Accept");
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getConnection().joinTeam(teamId);
                        currentTeamId = pendingTeamId;
                        teamInviteWindow.close();
                    }
                });
                GameButton cancelButton = new GameButton(WinterSun.this);
                cancelButton.setText("Cancel");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getConnection().declineTeam(pendingTeamId);
                        teamInviteWindow.close();
                    }
                });
                LinearLayout spacer = new LinearLayout(WinterSun.this);
                // Cancel sits on the left and Accept on the right, with an empty layout between
                // them.
                buttonRow.addView(cancelButton);
                buttonRow.addView(spacer);
                buttonRow.addView(acceptButton);
                layout.addView(message);
                layout.addView(buttonRow);
                teamInviteWindow.setContentView(layout);
                teamInviteWindow.show();
            }
        });
    }

    public final int getLevel() {
        return level;
    }

    public void setSecondaryCountDown(int seconds) {
        itemPanelB.setCountDown(seconds);
    }

    private Boolean allyFlag = null;
    public void showToast(final String text) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    // Toasts are dropped while busy2 is set; resumeSession clears it.
                    if (busy2 == false) {
                        Toast.makeText(WinterSun.this, text, Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }

            }
        });
    }

    public void sendPendingUpdates() {
        connection.sendRefresh();
    }

    public void setTertiaryCountDown(int seconds) {
        itemPanelC.setCountDown(seconds);
    }

    public void showButtons() {
        menuButton2.setVisibility(View.VISIBLE);
        itemPanelA.setVisibility(View.VISIBLE);
        itemPanelB.setVisibility(View.VISIBLE);
        itemPanelC.setVisibility(View.VISIBLE);
        inventoryButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        buttonsVisible = true;
    }

    public boolean hasNavigationBar(Resources res) {
        // A missing config resource gives false.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }


    public void setTargetingState(boolean isTargeting, boolean clearState) {
        awaitingSelection = isTargeting;
        // Map layers 3 and 4 are reset and the drag state dropped only when targeting starts with
        // clearState set. Leaving targeting keeps them.
        if (isTargeting && clearState) {
            getMapView().layers[3].drawable.reset();
            getMapView().layers[4].drawable.reset();
            getMapView().forceRedraw();
            itemSelected = false;
            dragPoint = null;
            dragTarget = null;
        }
    }

    boolean active = true;
    public void processPendingDialog() {
        // active makes the dismissal happen once; later calls skip it until requestTrade sets the
        // flag again. Because the flag starts true, the first call also dismisses.
        if (active) {
            active = false;
            dismissDialog2();
        }
        if (chatWindow2 != null) {
            // Closing is posted to the handler rather than done on the calling thread.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        chatWindow2.close();
                    } catch (Throwable t) {
                        DebugLog.logError(t);
                    }
                }
            });
        }
    }

    /**
     * Test for quest requirements
     */
    public boolean hasRequiredQuest(Quest q) {
        // A null quest is never satisfied.
        if (q == null) {
            Log.d("WinterSun", "Missing quest (null)");
            return false;
        }
        for (Item item : getConnection().getSortedItems()) {
            // This is logged on every pass of the loop when the quest has no item, and such a
            // quest never matches.
            if (q.getItem() == null) {
                Log.d("WinterSun", "Missing quest requires: " + q.getCode());
            }

            // Any owned item equal to the quest item, with the same or a higher tier, satisfies
            // it. An empty item list returns false.
            if (q.getItem() != null && q.getItem().equals(item) && item.getTier() >= q.getItem().getTier()) {
                return true;
            }
        }
        return false;
    }

    boolean autoMoveEnabled = false;
    public void setAutoMove(boolean b) {
        autoMoveEnabled = b;
    }

    public void playCoinSound() {
        SoundManager.getInstance().playOneShotTrack("MONEY_COINS_DROP_WOOD_01.wav");
    }

    public void dismissActiveDialog() {
        handler.post(() -> {
            try {
                // The field is read once into a local so it cannot turn null between the check and
                // the dismiss.
                DialogHolder holder = dialogHolder;
                if (holder != null) {
                    holder.getDialog().dismiss();
                }
            } catch (Throwable t) {
                DebugLog.logError(t);
            }
        });
    }

}
