package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import friends.FriendEntry;
import app.item.Item;
import app.item.StorageKind;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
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
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemAdapter;
import org.soltetec.wintersunrpg.views.GameView;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.BitmapDragShadowBuilder;
import org.soltetec.wintersunrpg.utils.BitmapUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import quests.Quest;

/**
 * The main activity. It receives gestures, dialog cancels and drag events; rootLayout2 is made to
 * report drags to it.
 */
public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener, View.OnDragListener {

    private final static String CHANGE_CHARACTER_TAB = "Change character";

    public FrameLayout rootLayout2;

    private PowerManager.WakeLock wakeLock;

    Handler handler;

    /**
     * Static, so the same connection is shared by every instance and by all the timer and drawing
     * code here.
     */
    static ServerConnection connection;

    /**
     * Multiplies the pixel sizes used in this class; for example, windows of 310 * scale are 620
     * px wide at scale 2.
     */
    public static float scale = 1.0f;


    private NotificationManager notificationManager;

    private GestureDetector gestureDetector;



    private LinearLayout bottomLayout;

    private LinearLayout topLayout;

    int activeTab;


    private final static String TUTORIAL_LABEL = "Tutorial";

    private FloatingWindow sidePanel;
    private FloatingWindow oracleWindow;
    private Timer refreshTimer;

    private FloatingWindow equipWindow;
    public static Paint whiteTitlePaint;
    private static Paint outlinePaint;
    private static Paint bluePaint;

    private static Paint yellowSmallPaint;
    private static Paint cyanSmallPaint;
    private static Paint greySmallPaint;

    private static Paint blackStrokePaint;

    private MiniMap hud;



    private PowerManager powerManager;

    private java.util.Timer idleTimer;

    private final static String NPC_LABEL = "NPC";
    private CountdownButton itemPanelA;


    private CountdownButton itemPanelB;

    private final static String ADD_TO_TEAM = "Add to team";

    private final static String LEVEL_PREFIX = "Level ";

    private final static String LEAVE_TEAM = "Leave the team";


    private final static String HEALTH_LABEL = "Health";
    private final static String MANA_LABEL = "Mana";

    ColorPickerButton leftPanel;
    ColorPickerButton rightPanel;
    ColorPickerButton panelC;

    private float offset = 0.0f;

    private int level = 0;

    private String pendingMessage = "";

    /**
     * Null until set, so it has three states rather than two.
     */
    private Boolean allyFlag = null;

    private List<org.soltetec.wintersunrpg.characters.Character> characters = new ArrayList<org.soltetec.wintersunrpg.characters.Character>();

    private ChatPanel chatPanel;
    private ImageButton menuButton;
    private ImageButton chatButton;
    private GameView gameView;
    private boolean isActive = true;

    private ArrayList<InventoryItemBox> itemList = new ArrayList<InventoryItemBox>();

    private String areaName = "Fetching";

    private String levelText = "";

    private long lastTapTime = 0;


    private boolean busy2 = false;

    boolean firstLogin = true;
    private SharedPreferences preferences;

    boolean changingMap = false;

    private boolean accountCreated = false;

    DialogHolder areaDialog;

    /**
     * logOut picks one of these names at random when repositioning after a logout.
     */
    public static final String[] mapNames = new String[]{"snow1", "begin", "underworld", "map0", "monsterbegin"};
    final static Class[] playerClasses = new Class[]{Healer.class, Hunter.class, Knight.class, Guard.class, Ranger.class, Rogue.class,
            MonsterConfuser.class, MonsterDecimator.class, MonsterGuard.class, MonsterHealer.class, MonsterHunter.class,
            DruidHealer.class, DruidHunter.class, DruidMage.class, DruidPreacher.class};

    /**
     * Runs once per change: the flag is set here and this method does not clear it, so later calls
     * do nothing while it stays true. The waiting happens on a new thread, and dialog work is
     * posted to the handler because views may only be touched on the UI thread.
     */
    public void beginMapChange() {
        if (!changingMap) {
            changingMap = true;

            new Thread(new Runnable() {
                public void run() {
                    getMapView().setChangingMap(true);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any earlier area dialog is dismissed first; failures are ignored
                                // so a dismissed or detached dialog cannot stop the new one from
                                // showing.
                                if (areaDialog != null) {
                                    try {
                                        areaDialog.getDialog().dismiss();
                                    } catch (Throwable ignore) {

                                    }
                                }
                                areaDialog = new DialogHolder(WinterSun.this, "Leaving area", "Changing map, please wait....", null, true);
                                areaDialog.setCancelable(false);
                                showDialogWithoutNavBar(WinterSun.this, areaDialog.getDialog());
                                // The player's target is set to -1 on both axes before the map is
                                // left.
                                connection.getPlayer().targetX = -1;
                                connection.getPlayer().targetY = -1;
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                    // fade screen
                    int count = 25;
                    // Polls every 100 ms while the renderer still reports ready, for at most 25
                    // polls, so the quit is sent no more than about 2.5 s after this thread
                    // starts, whether or not the fade finished.
                    while (getMapView().isRendererReady() && count-- > 0) {

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }

                    connection.sendQuit2();
                }
            }).start();
        }
    }


    public void showInventory() {
        if (sidePanel != null) {
            sidePanel.close();
            sidePanel = null;
            return;
        }

        final ItemAdapter adapter = new ItemAdapter(this, connection.getSortedItems(), null, null) {

            @Subscribe
            public void inventoryEvent(ItemEvent e) {
                // EventBus delivers on the posting thread, so the list rebuild is reposted to the
                // UI thread before the adapter is changed.
                handler.post(new Runnable() {
                    public void run() {
                        clear();
                        for (Item item : connection.getSortedItems()) {
                            addItem(item, true);
                        }
                    }
                });
            }

        };
        // The close callback unregisters the adapter that is registered with EventBus below. Every
        // window close therefore ends that registration, and calling this method again while open
        // closes the window instead.
        sidePanel = new FloatingWindow(this, "inventory", "Inventory", (int) (310 * scale), (int) (500 * scale), new Runnable() {
            public void run() {
                sidePanel = null;
                EventBus.getDefault().unregister(adapter);
            }
        }, true);
        adapter.setWindow(sidePanel);
        ListView itemList = new ListView(this);
        itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        itemList.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        EventBus.getDefault().register(adapter);
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long itemid) {
                showItemDetails((Item) adapter.getItem(position), StorageKind.INVENTORY);
            }
        });
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long itemid) {
                Item item = (Item) adapter.getItem(position);
                // Only items whose quantity is 2, 3, 8, 9, 10, 11 or 13 can be dragged. Returning
                // false leaves the long press unconsumed, so the normal click handling still
                // applies.
                if (item.getQuantity() != 9 && item.getQuantity() != 2 &&
                        item.getQuantity() != 8 && item.getQuantity() != 3 &&
                        item.getQuantity() != 10 && item.getQuantity() != 11 &&
                        item.getQuantity() != 13
                        ) {
                    return false;
                }
                setAllDraggingActive(true);

                sidePanel.close();

                ClipData dragData = ClipData.newPlainText(item.getKey(), item.getDisplayName());
                // The drag shadow is the item's tile scaled to 96 * scale on each side.
                Bitmap bitmap = TileLoader.loadTileScaled("tiles", item.getItemId(), false, (int) (96 * scale), (int) (96 * scale)).bitmap;
                // create the drag shadow
                BitmapDragShadowBuilder myShadowBuilder = new BitmapDragShadowBuilder(bitmap);
                // start the drag
                rootLayout2.setOnDragListener(WinterSun.this);
                // The Item itself is passed as the drag's local state, so onDrag on this activity,
                // set as rootLayout2's listener just above, receives it directly rather than
                // parsing the clip data.
                rootLayout2.startDrag(dragData, myShadowBuilder, item, 0);
                return true;
            }
        });

        sidePanel.setContentView(itemList);
        sidePanel.show2();
    }

    public void createChatPanel() {
        if (!AppUtils.isMultiWindowActive(this)) {
            chatPanel = new ChatPanel(this);
        }
    }

    public InventoryItemBox createItemBox(int position) {
        InventoryItemBox b = new InventoryItemBox(this,
                rootLayout2, position);
        return b;
    }

    public void loginAsGuest() {

        // An existing stored guest name is reused. Otherwise the name is "Guest-" plus the hex
        // form of a random value in [0, 20000000000). The default is built on every call, even
        // when a stored name exists.
        String guestUsername = getStringPref("guestLogin", "Guest-" + AppUtils.toHexLong((long) ((Math.random() * 20000000000l))));
        SharedPreferences.Editor ed = preferences.edit();


        ed.putString("guestLogin", guestUsername);
        ed.putString("username", guestUsername);
        ed.putString("password", "Guest");

        // commit writes synchronously, so the credentials are stored before the login thread
        // starts.
        ed.commit();
        accountCreated = true;

        connection.setUpdatesEnabled(false);
        connection.startLoginThread();
    }



    public void showMinimap() {
        try {
            if (panel != null) {
                panel.close();
                panel = null;
                return;
            }
            final java.util.Timer t = new java.util.Timer(DebugLog.describe("Map refresh"));

            panel = new FloatingWindow(this, "minimap", "Map", (int) (310 * scale), (int) (340 * scale), new Runnable() {
                public void run() {
                    // The timer is cancelled when the window closes, so refreshes stop with it.
                    t.cancel();
                    panel = null;
                }
            }, true);

            final ImageView view = new ImageView(this) {
                Bitmap background;
                private long refreshDeadline = 0;
                private String lastMapName = "";
                private Rect textRect = new Rect();
                // This local paint shadows the class field of the same name; the quest markers use
                // this one.
                private Paint bluePaint = new Paint();


                @Override
                protected void onDraw(Canvas canvas) {

                    // The background is reloaded only when the map name changes. lastMapName
                    // starts empty, so the first draw always loads. If the asset is missing, a PNG
                    // of the same name in the cache directory is tried.
                    if (!connection.getPlayer().getMapName().equals(lastMapName)) {
                        String mapPath = "maps" + File.separator + connection.getPlayer().getMapName() + ".png";
                        background = BitmapUtils.loadScaledAsset(mapPath, (int) (scale * 300), (int) (scale * 300));
                        if (background == null) {
                            Resources resources = WinterSun.getInstance().getResources();
                            File resolved = new File(WinterSun.getInstance().getCacheDir() + File.separator + connection.getPlayer().getMapName() + ".png");
                            background = BitmapUtils.loadFileScaled(resources, resolved, Bitmap.Config.ARGB_4444, (int) (scale * 300), (int) (scale * 300));
                        }


                        setImageBitmap(background);
                        lastMapName = connection.getPlayer().getMapName();
                    }

                    super.onDraw(canvas);
                    bluePaint.setTextSize(13 * scale);
                    int TILE_SIZE = gameView.getLayers()[2].width;
                    Player actor = connection.getPlayer();
                    // Tile coordinates map onto a 280-unit square. For example, with scale 2, a
                    // layer width of 100 and mapX 50, this gives 2 * 280 / 100 * 50 = 280 px.
                    float x = ((float) (scale * 280 / (float) TILE_SIZE * actor.mapX));
                    float y = ((float) (scale * 280 / (float) TILE_SIZE * actor.mapY));
                    // The bounds are used to centre the name over the dot, 11 * scale above it.
                    yellowSmallPaint.getTextBounds(actor.getName(), 0, actor.getName().length(), textRect);
                    canvas.drawText(actor.getName(), x - (textRect.width() / 2), y - (11 * scale), yellowSmallPaint);
                    canvas.drawCircle(x, y, 6 * scale, yellowSmallPaint);
                    // The black stroke is drawn after the fill so each dot gets an outline.
                    canvas.drawCircle(x, y, 6 * scale, blackStrokePaint);

                    // Draw other people

                    refreshDeadline = SystemClock.elapsedRealtime() + 15000;

                    try {
                        FriendEntry[] persons = connection.getEntries();
                        if (persons != null) {
                            for (FriendEntry person : persons) {
                                // Each entry has its own try, so one bad entry only skips itself
                                // and the rest are still drawn.
                                try {
                                    x = ((float) (scale * 280 / (float) TILE_SIZE * person.getTileX()));
                                    y = ((float) (scale * 280 / (float) TILE_SIZE * person.getTileY()));
                                    if (GameWorld.getInstance().getLocalPlayer().getMapName().equals(person.getMapName()) && person.isShownOnMap()) {
                                        cyanSmallPaint.getTextBounds(person.getName(), 0, person.getName().length(), textRect);
                                        if (person.isOnline()) {
                                            canvas.drawText(person.getName(), x - (textRect.width() / 2), y - (11 * scale), cyanSmallPaint);
                                            canvas.drawCircle(x, y, 6 * scale, cyanSmallPaint);
                                        } else {
                                            canvas.drawCircle(x, y, 6 * scale, greySmallPaint);
                                            canvas.drawText(person.getName(), x - (textRect.width() / 2), y - (11 * scale), greySmallPaint);
                                        }
                                        canvas.drawCircle(x, y, 6 * scale, blackStrokePaint);
                                    }
                                } catch (Throwable t) {
                                    DebugLog.logError(t);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        DebugLog.logError(t);
                    }

                    try {
                        Quest[] quests = connection.getQuests();
                        if (quests != null) {
                            for (Quest quest : quests) {
                                if (GameWorld.getInstance().getLocalPlayer().getMapName().equals(quest.getMapName())) {
                                    float qx = ((float) (scale * 280 / (float) TILE_SIZE * quest.getX()));
                                    float qy = ((float) (scale * 280 / (float) TILE_SIZE * quest.getY()));
                                    bluePaint.setAlpha(255);
                                    // The colour is derived from the quest's coordinates, so a
                                    // quest at the same position always gets the same colour.
                                    bluePaint.setColor(AppUtils.colorFromString(quest.getX() + " " + quest.getY()));
                                    canvas.drawText("Q", qx, qy, bluePaint);
                                    // A target is drawn only when targetX is non-zero, so a target
                                    // in column 0 gets no circle or line.
                                    if (quest.getTargetX() != 0) {
                                        float ax = ((float) (scale * 280 / (float) TILE_SIZE * quest.getTargetX()));
                                        float ay = ((float) (scale * 280 / (float) TILE_SIZE * quest.getTargetY()));
                                        bluePaint.setAlpha(128);
                                        canvas.drawCircle(ax, ay, 10 * scale, bluePaint);
                                        bluePaint.setAlpha(192);
                                        canvas.drawLine(qx, qy, ax, ay, bluePaint);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        DebugLog.logError(t);
                    }

                    try {
                        String pos = (int) actor.getTileX() + "," + (int) actor.getTileY();
                        // textRect still holds the bounds of the last name measured above, so the
                        // vertical position of this text depends on that name.
                        drawOutlinedText(canvas, (int) (10 * scale), (int) (280 * scale - textRect.height()),
                                (int) (13 * scale), pos, whiteTitlePaint);
                    } catch (Throwable t) {
                        DebugLog.logError(t);
                    }
                }
            };
            view.setPadding(0, 0, 0, 0);
            view.setScaleType(ImageView.ScaleType.CENTER);
            String minimapPath = connection.getPlayer().getMapName() + File.separator + "minimap.png";


            view.setImageBitmap(BitmapUtils.loadScaledAsset(minimapPath, (int) (scale * 280), (int) (scale * 280)));

            // The first run comes after 1 s, then one every 5 s. Quests without a record get one
            // requested, and the redraw is queued on the connection and then posted to the UI
            // thread, because the timer thread cannot touch the view.
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    Quest[] quests = connection.getQuests();
                    if (quests != null) {
                        for (Quest quest : quests) {
                            if (quest != null && quest.getRecord() == null) {
                                connection.requestRecord(quest, null);
                            }
                        }
                    }
                    connection.addPendingTask(new Runnable() {

                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.invalidate();
                                }
                            });
                        }
                    });
                }
            }, 1000, 5000);

            panel.setContentView(view);
            panel.show2();
        } catch (Throwable t) {
            DebugLog.logError(t);
        }
    }

    public static Typeface bodyTypeface;

    public void logOut() {
        SharedPreferences.Editor ed = preferences.edit();
        // The stored credentials are cleared, and this is committed before the session is reset.
        ed.putString("username", "");
        ed.putString("password", "");
        ed.putString("email", "");
        accountCreated = true;
        ed.commit();


        connection.resetSession();
        buildMainLayout();

        firstLogin = true;
        // The refresh timer is cancelled and dropped, so the next login must create a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
        // Reposition us randomly somewhere in the world

        String mapName = mapNames[(int) (Math.random() * mapNames.length) % mapNames.length];
        GameWorld.getInstance().changeMap(new String[]{"default","default", "default", "default", "default", "default", "default"}, mapName, -1);
        GameWorld.getInstance().stopAllChannels();
        SoundManager.getInstance().playEnvironment(null);
        updateWanderLogin();
    }


    private FloatingWindow panel;



    public void showOracleWindow(final NPC npc) {

        // A second call closes the open window instead of opening another.
        if (oracleWindow != null) {
            oracleWindow.close();
            oracleWindow = null;
            return;
        }


        final ArrayList list = new ArrayList<>();
        final List<String> optionsCopy = new ArrayList<String>();

        ListView lv = new ListView(this);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setLayoutParams(new FrameLayout.LayoutParams((int) (310 * scale), (int) (300 * scale)));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long itemid) {
                showConversation(optionsCopy.get(position));
            }
        });
        LinearLayout linear = new LinearLayout(this);
        linear.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        linear.setOrientation(LinearLayout.HORIZONTAL);
        final TextView tv = new TextView(this);
        tv.setTypeface(bodyTypeface);
        // Make a poller to refresh options
        java.util.Timer t = new java.util.Timer(DebugLog.describe("Sign animation dialog"));

        // The poller first runs after 300 ms and then every 700 ms. It is given its own timer
        // along with the lists it fills, and optionsCopy is the list the click listener indexes by
        // position.
        t.schedule(new NpcListPoller(this,npc, list, optionsCopy, lv, t), 300, 700
        );
        linear.addView(lv);
        linear.addView(tv);
        oracleWindow = new FloatingWindow(this, "oracle", "Oracle", (int) (310 * scale), (int) (500 * scale), new Runnable() {
            public void run() {
                oracleWindow = null;
            }
        }, true);
        oracleWindow.setContentView(linear);
        oracleWindow.show2();
    }


    public LinearLayout createDragLayout() {
        LinearLayout o = new DragLinearLayout(this);
        // 17 is Gravity.CENTER, which centres children both horizontally and vertically.
        o.setGravity(17);
        return o;
    }

    public void refreshBlurredBackground() {
        // The whole refresh is skipped below API level 17.
        if (AppUtils.getSdkVersion() >= 17) {
            // The old snapshot is cleared before the request so that a stale one cannot end the
            // wait.
            getMapView().renderer.snapshot = null;
            getMapView().renderer.snapshotRequested = true;
            int count = 10;
            // Sleeps on the calling thread for up to 10 polls of 250 ms, about 2.5 s. It returns
            // with snapshot still null if the renderer never supplies one.
            while (getMapView().renderer.snapshot == null) {
                if (count-- <= 0) {
                    return;
                }

                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignore) {
                }
                if (getMapView().renderer.snapshot != null) {
                    // Once a snapshot arrives it is blurred in place, and the loop then ends
                    // because snapshot is no longer null.
                    getMapView().renderer.snapshot = AppUtils.blurBitmap(this, getMapView().renderer.snapshot);
                }
            }

        }
    }
}
