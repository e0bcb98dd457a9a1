package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.majeur.cling.i_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.soltetec.wintersunrpg.characters.Actor;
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
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.components.MiniButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemAdapter;
import org.soltetec.wintersunrpg.hiscores.ScoreAdapter;
import org.soltetec.wintersunrpg.hiscores.ScoreEntry;
import app.item.Item;
import app.item.StorageKind;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.views.GameView;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener,
        View.OnDragListener {

    private static final String XP_LABEL = "XP";
    private static final String RATE_BAD = "Rate bad";
    static ServerConnection connection;


    public static Paint defaultPaint2, allyTextPaint, fillPaint;

    private static Paint borderPaint2, barFillPaint2;


    public static Typeface gameTypeface;

    /**
     * Renders <img> tags in HTML dialog text; each src must be a decimal tile ID, because a
     * non-numeric src makes parseInt throw NumberFormatException.
     */
    private class TileImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int iconID = Integer.parseInt(source);
            // Icons are a 38-unit square scaled to the display, so a scale of 1.5 gives a 57 x 57
            // pixel bitmap.
            int dimension = (int) (38 * scale);
            Bitmap bm = TileLoader.loadTileScaled("tiles", iconID, false, dimension, dimension).bitmap;
            Drawable drawble = new BitmapDrawable(bm);
            // Html.fromHtml needs explicit bounds to size the image in the text; the bounds match
            // the loaded bitmap size.
            drawble.setBounds(0, 0, dimension, dimension);
            return drawble;
        }
    }

    /**
     * Target area with a centre point and a size.
     */
    public class ClingTarget extends i_2 {
        int width;
        int height;
        int x;
        int y;

        public ClingTarget(int x, int y, int width, int height) {
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
        }

        @Override
        public int b() {
            return height;
        }

        @Override
        public Point c() {
            return new Point(x, y);
        }

        @Override
        public int d() {
            return width;
        }
    }


    /**
     * The order here defines the indices used by createPlayer and cyclePlayerClass. Each class
     * needs a public constructor taking a single String, because both methods create players by
     * reflection.
     */
    static final Class[] playerClasses = { Healer.class, Hunter.class, Knight.class, Guard.class, Ranger.class,
            Rogue.class, MonsterConfuser.class, MonsterDecimator.class, MonsterGuard.class, MonsterHealer.class,
            MonsterHunter.class, DruidHealer.class, DruidHunter.class, DruidMage.class, DruidPreacher.class };

    public static float scale = 1.0f;

    public static long activeOwnerId = 0;

    public static long startTime = 0;

    private FloatingWindow bottomSlot;

    Handler handler;

    private GestureDetector gestureDetector;

    private ImageButton menuButton;

    private CountdownButton itemPanel;

    private CountdownButton itemPanelC;

    ColorPickerButton leftPanel;

    ColorPickerButton rightPanel;

    private Timer refreshTimer;

    private MiniMap miniMap;

    private FloatingWindow scoresWindow;

    private NotificationManager notificationManager;

    private float displayFactor = 0.0f;

    private String currentText = "";

    private int currentIndex = 0;

    private boolean busy = false;

    private List<Actor> actors = new ArrayList<>();

    private boolean quitting = false;

    private ArrayList<InventoryItemBox> itemBoxes = new ArrayList<>();

    private String statusText = "Fetching";

    private Actor selectedCharacter = null;

    private HashMap<Long, Actor> actorsById = new HashMap<>();

    private int playerClassIndex = 0;

    Player createdPlayer = null;


    /**
     * NPC Shop Dialog
     */
    public void showSellDialog(final NPC npc) {

        final Dialog dialog = new Dialog(WinterSun.this, android.R.style.Theme_Translucent_NoTitleBar);

        TextView tv = new TextView(WinterSun.this);
        tv.setTypeface(gameTypeface);
        tv.setTextSize(18);
        tv.setText("Sell to shop");

        // Sold items come from connection.getSortedItems(), and tapping one opens its details as
        // an inventory item.
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatchsellshop));

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dia) {
                try {

                    dialog.dismiss();

                } catch (Throwable e) {
                    DebugLog.logError(e);
                }

            }
        });

        ListView lv = new ListView(WinterSun.this);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final ItemAdapter ia = new ItemAdapter(WinterSun.this, connection.getSortedItems(), npc, dialog);
        ia.setSellMode(true);
        ia.setShopMode(true);

        lv.setAdapter(ia);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int idx, long id) {
                try {
                    Item item = (Item) ia.getItem(idx);
                    showItemDetails(item, StorageKind.INVENTORY);
                } catch (Throwable e) {
                    DebugLog.logError(e);
                }

            }
        });

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
        lp2.copyFrom(dialog.getWindow().getAttributes());
        lp2.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(tv);
        ll.addView(lv);

        dialog.setContentView(ll);
        showDialogWithoutNavBar(WinterSun.this, dialog);

        // The size attributes are applied after showing, so that the window wraps its title and
        // list.
        dialog.getWindow().setAttributes(lp2);

    }

    public void showFriendInvite(final String name) {

        // With the cancelFriends preference set, every invite is declined at once and no window is
        // shown.
        if (getBoolPref("cancelFriends", false)) {
            getConnection().sendNameOff(name);
            return;
        }

        // The view work is posted to the handler, so this method returns before the window exists.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only one invite window is kept; a newer invite closes the one already showing.
                if (bottomSlot != null) {
                    bottomSlot.close();
                }

                bottomSlot = new FloatingWindow(WinterSun.this, "friendInviteDialog", "Friend Request",
                        (int) (310 * scale), (int) (240 * scale), new Runnable() {

                            @Override
                            public void run() {
                                bottomSlot = null;
                            }
                        }, true);

                // No close button is shown, so the window is left through Accept or Cancel, which
                // each answer the server before closing.
                bottomSlot.setShowClose(false);

                LinearLayout vert = new LinearLayout(WinterSun.this);
                vert.setOrientation(LinearLayout.VERTICAL);

                TextView message = new TextView(WinterSun.this);
                message.setTypeface(gameTypeface);
                message.setTextColor(0xff000000);
                message.setText(
                        name + " wants to become friends\n(Friends can see each others location on the map, and get login/logout notifications)");

                LinearLayout horiz = new LinearLayout(WinterSun.this);
                horiz.setOrientation(LinearLayout.HORIZONTAL);

                MiniButton accept, cancel;

                accept = new MiniButton(WinterSun.this);
                accept.setText("Accept");
                accept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View paramView) {
                        getConnection().sendNameOn(name);
                        activeOwnerId = startTime;
                        bottomSlot.close();
                    }
                });
                cancel = new MiniButton(WinterSun.this);
                cancel.setText("Cancel");
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View paramView) {
                        getConnection().sendNameOff(name);
                        bottomSlot.close();
                    }
                });
                // This empty layout sits between Cancel and Accept as a separator.
                LinearLayout ll = new LinearLayout(WinterSun.this);
                horiz.addView(cancel);
                horiz.addView(ll);
                horiz.addView(accept);

                vert.addView(message);
                vert.addView(horiz);

                bottomSlot.setContentView(vert);
                bottomSlot.show();
            }
        });

    }

    /**
     * Basic message dialog with a Runnable on pressing OK
     */
    public void showMessageDialog(String title, String content, Runnable okAction) {
        showConfirmDialog(title, content, okAction, null);
    }

    public void onIdle() {
    }

    /**
     * Creates a player of the next (or previous) class, wrapping around the class list.
     */
    public Player cyclePlayerClass(int delta) {
        playerClassIndex += delta;
        if (playerClassIndex < 0) {
            playerClassIndex = playerClasses.length - 1;
        }
        if (playerClassIndex >= playerClasses.length) {
            playerClassIndex = 0;
        }
        try {
            // Any failure in the reflective construction is logged and null is returned, with
            // createdPlayer left as it was.
            Player player = (Player) playerClasses[playerClassIndex].getConstructor(String.class)
                    .newInstance("CreatePlayer");
            // New characters always start at a health of 100.
            player.setHealth(100.0);
            createdPlayer = player;
            return player;
        } catch (Throwable e) {
            DebugLog.logError(e);
            return null;
        }
    }

    /**
     * OK/cancel dialog; the cancel button is hidden when there is no cancel action.
     */
    public void showConfirmDialog(final String title, final String content, final Runnable okAction,
            final Runnable cancelAction) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog dialog = new Dialog(WinterSun.this);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View root = LayoutInflater.from(WinterSun.this).inflate(R.layout.main, null);
                    TextView titleT = (TextView) root.findViewById(R.id.textView2);
                    titleT.setTypeface(gameTypeface);
                    TextView contentT = (TextView) root.findViewById(R.id.textView1);
                    contentT.setTypeface(gameTypeface);
                    contentT.setPadding(0, 0, 0, (int) (scale * 10));
                    Button cancelB = (Button) root.findViewById(R.id.button1);
                    Button okB = (Button) root.findViewById(R.id.button2);
                    titleT.setText(title);
                    // Content is HTML, so plain newlines collapse; callers convert them to <br>.
                    // Image tags go through TileImageGetter.
                    contentT.setText(Html.fromHtml(content, new TileImageGetter(), null));
                    // Only visibility depends on cancelAction; the listener below still checks for
                    // null.
                    if (cancelAction == null) {
                        cancelB.setVisibility(View.GONE);
                    }
                    cancelB.setText("Cancel");
                    cancelB.setBackgroundResource(R.drawable.innerpatchbg);
                    cancelB.setTypeface(gameTypeface);
                    okB.setText("OK");
                    okB.setBackgroundResource(R.drawable.innerpatchbg);
                    okB.setTypeface(gameTypeface);
                    okB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The dialog is dismissed before okAction runs, so the action can
                                // open another dialog of its own.
                                dialog.dismiss();
                                if (okAction != null) {
                                    okAction.run();
                                }
                            } catch (Throwable e) {
                                DebugLog.logError(e);
                            }
                        }
                    });
                    cancelB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                if (cancelAction != null) {
                                    cancelAction.run();
                                }
                            } catch (Throwable e) {
                                DebugLog.logError(e);
                            }
                        }
                    });
                    dialog.setContentView(root);
                    showDialogWithoutNavBar(WinterSun.this, dialog);
                } catch (Throwable e) {
                    Log.e("Torque", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Trade with the selected player, or show the options of the selected NPC.
     */
    public void showPlayerOptions() {
        final Actor selected = getSelectedCharacter();
        if (selected != null && !selected.isNpc() && !selected.isMonster()) {
            // A health below 1.0 counts as dead, so no trade is offered.
            if (selected.getHealth() < 1.0) {
                showToast("Cannot trade with dead players");
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The trade request runs in a handler post, so any exception it throws is
                        // printed there and not returned to this caller.
                        requestTrade((Player) selected);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }
        if (!(selectedCharacter instanceof NPC)) {
            return;
        }
        final NPC npc = (NPC) selectedCharacter;
        // Teleport NPCs go straight to a teleport request; they skip both the health check and the
        // shop menu.
        if (npc.getTypeName().equals("Teleport")) {
            connection.requestTeleport(npc, new TeleportCallback(this, npc));
            return;
        }
        if (selected.getHealth() < 1.0) {
            showToast("Cannot trade with dead players");
            return;
        }
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        TextView tv = new TextView(this);
        tv.setTypeface(gameTypeface);
        tv.setTextSize(18);
        tv.setText("Hi! Choose what you want to do");
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dia) {
                dialog.dismiss();
            }
        });
        DragLinearLayout ll = new DragLinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        Button sell = new Button(this);
        sell.setTypeface(gameTypeface);
        sell.setText("Sell some items");
        sell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSellDialog(npc);
            }
        });
        Button buy = new Button(this);
        buy.setTypeface(gameTypeface);
        buy.setText("Buy some items");
        buy.setOnClickListener(new BuyItemsClickListener(this, npc));
        ll.addView(tv);
        ll.addView(buy);
        ll.addView(sell);
        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        sv.setFillViewport(true);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The size attributes are copied now but applied only after the dialog is shown, so that
        // the window wraps its content.
        WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
        lp2.copyFrom(dialog.getWindow().getAttributes());
        lp2.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setContentView(sv);
        showDialogWithoutNavBar(this, dialog);
        dialog.getWindow().setAttributes(lp2);
    }

    public Player createPlayer(int index) {
        try {
            // An out-of-range index also ends in the catch below, because the Throwable catch
            // includes the array exception. That returns null and leaves playerClassIndex
            // unchanged.
            Player player = (Player) playerClasses[index].getConstructor(String.class).newInstance("CreatePlayer");
            player.setHealth(100.0);
            createdPlayer = player;
            // The index is recorded only after construction succeeds, so cyclePlayerClass
            // continues from the last class that was actually created.
            playerClassIndex = index;
            return player;
        } catch (Throwable e) {
            DebugLog.logError(e);
            return null;
        }
    }

    public void runOnHandler(Runnable runnable) {
        handler.post(runnable);
    }

    public void showStatistics() {
        showWaitDialog("Getting Statistics...");
        connection.requestStatistics();
    }

    public final ServerConnection getConnection() {
        return connection;
    }

    /**
     * The steps run in this order: stop the game view, finish the activity, disconnect, then
     * cancel notification 0. System.exit then ends the process, so no code after this call runs.
     */
    public void quit() {
        GameView gameView = GameView.getGameView();
        if (gameView != null) {
            gameView.shutdown();
        }
        finish();
        ServerConnection serverConnection = connection;
        if (serverConnection != null) {
            serverConnection.disconnect();
        }
        quitting = true;
        notificationManager.cancel(0);
        try {
            // An interrupt only shortens the 100 ms pause; the exit still happens.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        System.exit(-1);
    }

    /**
     * Shows the high score list; the statistic values are not used here.
     */
    public void showHighScores(double firstStat, double secondStat, double thirdStat, double fourthStat,
            double fifthStat, double sixthStat, double seventhStat, double eighthStat, double ninthStat,
            double tenthStat, final List<ScoreEntry> scores) {
        dismissDialog2();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only one scores window is kept; a newer result closes the old one. The close
                // callback clears the field.
                if (scoresWindow != null) {
                    scoresWindow.close();
                }
                // The window is sized in display-scaled units; a scale of 2.0 gives 660 x 900
                // pixels.
                scoresWindow = new FloatingWindow(WinterSun.this, "scores", "High scores", (int) (330 * scale),
                        (int) (450 * scale), new Runnable() {

                            @Override
                            public void run() {
                                scoresWindow = null;
                            }
                        }, true);
                ListView lv = new ListView(WinterSun.this);
                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lv.setAdapter(new ScoreAdapter(WinterSun.this, scores));
                scoresWindow.setContentView(lv);
                scoresWindow.show();
            }
        });
    }

    public String getStatusText() {
        return statusText;
    }

    public void showQuitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(this).inflate(R.layout.main, null);
        TextView titleT = (TextView) root.findViewById(R.id.textView2);
        titleT.setFocusable(false);
        TextView contentT = (TextView) root.findViewById(R.id.textView1);
        contentT.setFocusable(false);
        Button cancelB = (Button) root.findViewById(R.id.button1);
        Button okB = (Button) root.findViewById(R.id.button2);
        titleT.setText("Quit WinterSun");
        titleT.setTypeface(gameTypeface);
        contentT.setText("Are you sure you want to exit WinterSun?");
        contentT.setTypeface(gameTypeface);
        dialog.setContentView(root);
        okB.setText("OK");
        okB.setBackgroundResource(R.drawable.innerpatchbg);
        okB.setTypeface(gameTypeface);
        okB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // quit() ends the process, so the dismiss after it is not reached on a normal
                    // run.
                    quit();
                    dialog.dismiss();
                } catch (Throwable e) {
                    DebugLog.logError(e);
                }
            }
        });
        cancelB.setText("Cancel");
        cancelB.setBackgroundResource(R.drawable.innerpatchbg);
        cancelB.setTypeface(gameTypeface);
        // Focus starts on Cancel, so a key press without moving focus does not quit.
        cancelB.requestFocus();
        cancelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    DebugLog.logError(e);
                }
            }
        });
        showDialogWithoutNavBar(this, dialog);
    }

    public void showStory() {
        // The story file name comes from the player's lowercased type name, so a type name of
        // "Ranger" reads story/ranger.txt. The how-to-play text is appended after it. Newlines
        // become <br> because the dialog renders HTML.
        showMessageDialog("The story so far...",
                AppUtils.readAssetText(this, "story/" + connection.getPlayer().getTypeName().toLowerCase() + ".txt")
                        .replace("\n", "<br>")
                        + AppUtils.readAssetText(this, "story/howtoplay.txt").replace("\n", "<br>"),
                null);
    }

    public float getDisplayFactor() {
        return displayFactor;
    }

    /**
     * The id argument is ignored; the list and the id map are always cleared together so that they
     * stay in step.
     */
    public void clearActors(long id) {
        actors.clear();
        actorsById.clear();
    }

}
