package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import app.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.equip.EquipSlot;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.EquipListPanel;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import org.soltetec.wintersunrpg.multiwindow.ChatActivity;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.UiListenerBase;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener, View.OnDragListener {

    private static final String client = "Equipment";

    private static final String MINI_MAP_TITLE = "Mini Map";

    private static final String SETTINGS_TITLE = "Settings";

    private static final String HIGH_SCORES_TITLE = "High Scores";

    private static final String levelString = "Level ";

    public static final int DEFAULT_FLAG = 1;

    public static final int DEFAULT_MODE = 2;

    static ServerConnection connection;

    public static Paint defaultPaint2;

    public static Paint textPaint;

    private static Paint fillPaint;

    public static Typeface typeface;

    public static float scale = 1f;

    public static long activeOwnerId = 0L;

    private static boolean busy = false;

    private LinearLayout rootLayout;

    Handler handler;

    private ItemView itemView;

    private CountdownButton dialButton;

    private boolean navBarVisible;

    private ImageButton centerButton;

    ColorPickerButton leftPanel;

    ColorPickerButton rightPanel;

    private boolean awaitingSelection;

    /**
     * The chatpanel instance
     */
    private ChatPanel chatPanel;

    private Timer refreshTimer;

    /**
     * The map heads up display
     */
    private MiniMap hud;

    /**
     * 
     * The floating window wrapper for the equipment panel
     * 
     */
    private FloatingWindow equipWindow;

    /**
     * 
     * The status dialog
     * 
     */
    DialogHolder dialog;

    /**
     * 
     * The floating window wrapper for the chat mini panel
     * 
     */
    private FloatingWindow chatWindow3;

    private PowerManager powerManager;

    private PowerManager.WakeLock wakeLock;

    private float signalLevel = 0f;

    /**
     * Formats the in-game clock
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private int level = 0;

    /**
     * 
     * Current Player Mana text
     * 
     */
    private String currentMana = "";

    /**
     * 
     * Current EXP text
     * 
     */
    private String expText = "";

    private int chatIndex = 0;

    /**
     * 
     * The active characters associated with the player
     * 
     */
    private List<Actor> characters = new ArrayList<Actor>();

    private boolean itemSelected = false;

    /**
     * 
     * General holding area for inventory items.
     * 
     */
    private ArrayList<InventoryItemBox> itemList = new ArrayList<InventoryItemBox>();

    /**
     * 
     * The player level text
     * 
     */
    private String levelText = "";

    /**
     * 
     * Current Player health text
     * 
     */
    private String currentHealth = "";

    private Actor selectedCharacter = null;

    private boolean busy2 = false;

    private NumberFormat formatter = NumberFormat.getInstance();

    private Rect healthBounds = new Rect();
    private Rect manaBounds = new Rect();
    private Rect bounds = new Rect();

    /**
     * A map of all characters with their IDs.
     */
    private HashMap<Long, Actor> charactersById = new HashMap<Long, Actor>();
    private String clockText = "";

    private boolean hasNavBar = false;

    private boolean initialised = false;

    boolean changingMap = false;

    Player player = null;

    boolean animate0 = true;

    public void showEquipment() {
        // Only one equipment window exists at a time; any open one is closed before a new one is
        // built.
        if (equipWindow != null) {
            equipWindow.close();
        }
        final TextView itemStats = new TextView(WinterSun.this);


        final EquipListPanel equipList = new EquipListPanel(WinterSun.this, null, false, -1, true, false);
        equipWindow = new FloatingWindow(WinterSun.this, "equip", client, (int)(350 * scale), (int)(620 * scale), new Runnable() {

            @Override
            public void run() {
                // On close, equipList is handed to the default EventBus and the field is cleared,
                // so the next call builds a fresh window.
                EventBus.getDefault().A(equipList);
                equipWindow = null;
            }
        }, true);
        DragLinearLayout rootLayout2 = new DragLinearLayout(WinterSun.this);
        rootLayout2.setOrientation((int)LinearLayout.HORIZONTAL);
        rootLayout2.setWeightSum(.5f);
        rootLayout2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        DragLinearLayout playerStatsLayout = new DragLinearLayout(WinterSun.this);
        playerStatsLayout.setOrientation((int)LinearLayout.VERTICAL);
        playerStatsLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        TextView title = new TextView(WinterSun.this);
        title.setTypeface(typeface);
        title.setText(client);
        
        itemStats.setTypeface(typeface);
        itemStats.setTextColor(Color.DKGRAY);
        itemStats.setTextSize(13);
        TextView equipStats = new TextView(WinterSun.this);
        equipStats.setTypeface(typeface);
        equipStats.setTextSize(15);
        equipStats.setTextColor(Color.BLACK);
        equipStats.setText("Player Stats:");

        TextView itemStat = new TextView(WinterSun.this);
        itemStat.setTypeface(typeface);
        itemStat.setTextSize(15);
        itemStat.setTextColor(Color.BLACK);
        itemStat.setPadding(0, (int)(5 * scale), 0, 0);
        itemStat.setText("Selected Item Stats:");
        final TextView stats = new TextView(WinterSun.this);
        stats.setTypeface(typeface);
        stats.setTextColor(Color.DKGRAY);
        stats.setTextSize(13);
        playerStatsLayout.addView(equipStats);
        playerStatsLayout.addView(stats, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(168 * scale)));
        playerStatsLayout.addView(itemStat);
        playerStatsLayout.addView(itemStats, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(115 * scale)));
        final DragLinearLayout equipLayout = new DragLinearLayout(WinterSun.this);
        equipLayout.setLayoutParams(new FrameLayout.LayoutParams((int)(150 * scale), FrameLayout.LayoutParams.MATCH_PARENT));
        equipLayout.setOrientation((int)LinearLayout.VERTICAL);
        // The slot rows hold 1, 3, 3, 3, 2 and 2 slots, giving slot numbers 0 to 13. slotList must
        // hold all 14, one per number.
        LinearLayout equipLayoutH1 = createSlotColumn();
        EquipSlot equipSlot_0 = new EquipSlot(WinterSun.this, 0);
        equipLayoutH1.addView(equipSlot_0);
        LinearLayout equipLayoutH2 = createSlotColumn();

        EquipSlot equipSlot_1 = new EquipSlot(WinterSun.this, 1);
        EquipSlot equipSlot_2 = new EquipSlot(WinterSun.this, 2);
        EquipSlot equipSlot_3 = new EquipSlot(WinterSun.this, 3);
        equipLayoutH2.addView(equipSlot_1);
        equipLayoutH2.addView(equipSlot_2);
        equipLayoutH2.addView(equipSlot_3);

        LinearLayout equipLayoutH3 = createSlotColumn();
        EquipSlot equipSlot_4 = new EquipSlot(WinterSun.this, 4);

        EquipSlot equipSlot_5 = new EquipSlot(WinterSun.this, 5);
        EquipSlot equipSlot_6 = new EquipSlot(WinterSun.this, 6);
        equipLayoutH3.addView(equipSlot_4);
        equipLayoutH3.addView(equipSlot_5);
        equipLayoutH3.addView(equipSlot_6);
        LinearLayout equipLayoutH4 = createSlotColumn();
        EquipSlot equipSlot_7 = new EquipSlot(WinterSun.this, 7);
        EquipSlot equipSlot_8 = new EquipSlot(WinterSun.this, 8);
        EquipSlot equipSlot_9 = new EquipSlot(WinterSun.this, 9);
        equipLayoutH4.addView(equipSlot_7);
        equipLayoutH4.addView(equipSlot_8);
        equipLayoutH4.addView(equipSlot_9);
        LinearLayout equipLayoutH5 = createSlotColumn();
        EquipSlot equipSlot_10 = new EquipSlot(WinterSun.this, 10);
        EquipSlot equipSlot_11 = new EquipSlot(WinterSun.this, 11);
        Object SPACER_1 = new LinearLayout(WinterSun.this);
        ((LinearLayout)SPACER_1).setLayoutParams(new LinearLayout.LayoutParams((int)(10 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        equipLayoutH5.addView(equipSlot_10);
        equipLayoutH5.addView(((View)SPACER_1));
        equipLayoutH5.addView(equipSlot_11);

        LinearLayout equipLayoutH6 = createSlotColumn();
        EquipSlot equipSlot_12 = new EquipSlot(WinterSun.this, 12);
        EquipSlot equipSlot_13 = new EquipSlot(WinterSun.this, 13);
        Object SPACER_2 = new LinearLayout(WinterSun.this);
        ((LinearLayout)SPACER_2).setLayoutParams(new LinearLayout.LayoutParams((int)(10 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        equipLayoutH6.addView(equipSlot_12);
        equipLayoutH6.addView(((View)SPACER_2));
        equipLayoutH6.addView(equipSlot_13);
        TextView inventory = new TextView(WinterSun.this);
        inventory.setText("Inventory:");
        inventory.setTypeface(typeface);
        inventory.setPadding(0, (int)(20 * scale), 0, 0);
        inventory.setTextSize(15);
        inventory.setTextColor(Color.BLACK);
        inventory.setGravity(Gravity.BOTTOM);
        final EquipSlot[] slotList = new EquipSlot[14];
        slotList[0] = equipSlot_0;
        slotList[1] = equipSlot_1;
        slotList[2] = equipSlot_2;
        slotList[3] = equipSlot_3;
        slotList[4] = equipSlot_4;
        slotList[5] = equipSlot_5;
        slotList[6] = equipSlot_6;
        slotList[7] = equipSlot_7;
        slotList[8] = equipSlot_8;
        slotList[9] = equipSlot_9;
        slotList[10] = equipSlot_10;
        slotList[11] = equipSlot_11;
        slotList[12] = equipSlot_12;
        slotList[13] = equipSlot_13;
        for (final EquipSlot slot : slotList) {
            slot.setDontDrawNumbers(true);
            // Each slot is given the full slot array and starts with the item the connection
            // reports for its slot number.
            slot.setCurrentItems(slotList);

            slot.setItem(WinterSun.getInstance().getConnection().getItem(slot.getSlot()));
        }

        equipList.setSelectListener(new UiListenerBase() {

            @Override
            public void handle(Item item) {
                // An item selected from the item list
                // Set the source to all equip slots, so that they will match
                // correctly to the right equip space.

                for (final EquipSlot slot : slotList) {

                    // Every slot gets the same source item, so whichever slot it belongs to can
                    // match it.
                    slot.setSourceItem(item);
                    slot.setExtraClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                setItemDescription(itemStats, slot.getItem(), true, false);
                            } catch (Throwable ex) {
                                DebugLog.logError(ex);
                            }
                        }
                    });
                }

                // set the stats
                setItemDescription(itemStats, item, true, false);
            }
        });

        // Build the layout

        equipLayout.addView(equipLayoutH1);
        equipLayout.addView(equipLayoutH2);
        equipLayout.addView(equipLayoutH3);
        equipLayout.addView(equipLayoutH4);
        equipLayout.addView(equipLayoutH5);
        equipLayout.addView(equipLayoutH6);
        equipLayout.addView(inventory);
        equipLayout.setGravity(Gravity.CENTER);
        rootLayout2.addView(equipLayout);

        rootLayout2.addView(playerStatsLayout);
        LinearLayout rootLayout3 = new LinearLayout(WinterSun.this);
        rootLayout3.setLayoutParams(new FrameLayout.LayoutParams((int)(340 * scale), FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout3.setOrientation(LinearLayout.VERTICAL);
        rootLayout3.addView(rootLayout2);
        rootLayout3.addView(equipList.getView());
        ScrollView viewScroll = new ScrollView(WinterSun.this);
        viewScroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        viewScroll.addView(rootLayout3);
        viewScroll.setFillViewport(true);
        // This rebuilds the player stats text. It runs after the map refresh and after any slot
        // changes its equipment.
        Runnable run = new Runnable() {

            @Override
            public void run() {


                try {
                    setButtons(stats);
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }
            }

        };
        connection.requestMapRefresh(run);
        for (EquipSlot slot : slotList) {
            slot.setEquipListener(run);
        }
        equipWindow.setContentView(viewScroll);
        equipWindow.show2();
    }

    public int getNavBarWidth() {
        boolean old = hasNavBar;
        // The bar counts as visible unless the device is in landscape on a screen whose smallest
        // width is under 600dp. A device without a nav bar never counts as visible. Both sides of
        // & are always evaluated.
        navBarVisible = !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !(getResources().getConfiguration().smallestScreenWidthDp >= 600)) & hasNavBar;

        // A width is returned only when the device has a nav bar but it is not counted as visible.
        // The system dimen is used if present, otherwise 60dp scaled.
        if (!navBarVisible && old) {
            int fallback = (int)(60 * scale);
            int id = getResources().getIdentifier("navigation_bar_width", "dimen", "android");
            return id > 0 ? getResources().getDimensionPixelSize(id) : fallback;
        } else {
            return 0;
        }
    }

    public boolean isPaused() {
        // A map change counts as paused.
        return changingMap;
    }

    public Player getPlayer() {
        // Blocks like requestPlayer, with no existing player and a non-modal dialog.
        return requestPlayer(null, false);
    }

    public void onEmptyHook() {

    }

    /**
     * Commands travel over the chat channel of the shared static connection.
     */
    public void sendCommand(String cmd) {

        connection.sendChat(cmd);
    }

    public final boolean isReady() {
        // Returns the awaitingSelection flag.
        return awaitingSelection;
    }

    /**
     * Posts the request to the UI thread and blocks until it has finished.
     */
    public Player requestPlayer(Player existing, boolean modal) {
        final AtomicBoolean read = new AtomicBoolean(true);
        final AtomicReference result = new AtomicReference();
        handler.post(new CharacterCreatorDialog(this, read, existing, modal, result));

        // Waits in 200 ms steps until read turns false. Only the posted dialog holds read, so only
        // it can end the wait; interrupts are swallowed and the loop keeps going. Do not call this
        // on the handler's own thread, or the dialog never runs.
        while (read.get()) {
            try {
                Thread.sleep(200);
            } catch (Throwable ex) {
            }
        }
        return (Player) result.get();
    }

    /**
     * 
     * Update the status window/dialog.
     * 
     * @param message
     * 
     */
    public void setStatus(final String message) {
        // Posted to the handler so it can be called from any thread. It does nothing while no
        // status dialog exists.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (dialog != null) {
                        dialog.setBodyText(message);
                    }
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }
            }
        });
    }

    public boolean isIdle() {
        // Idle means busy2 is not set.
        return !busy2;
    }

    public synchronized void toggleChat() {

    	// In multi-window mode chat opens as its own activity instead of a floating window.
    	if (AppUtils.isMultiWindowActive(this)) {
            startActivity(new Intent(WinterSun.this, ChatActivity.class));
    	} else {
    		try {
    			// This is a toggle: an open chat window is closed and nothing new is built.
    			if (chatWindow3 != null) {
    				chatWindow3.close();
    				chatWindow3 = null;
    				return;
    			}

				// Screen area is measured in dp squared. For example, 1080x1920 px at scale 3
				// gives 360 * 640 = 230,400, so the window is 350x270.
				int screenArea = (int) (getResources().getDisplayMetrics().heightPixels / scale * (getResources().getDisplayMetrics().widthPixels / scale));

    			int w = screenArea >= 470000 ? 360 : 350;
    			int h;

				// From 850,000 dp squared the window grows to 390x280. This overrides the width
				// picked above.
				if (screenArea >= 850000) {
					h = 280;
					w = 390;
				} else {
					h = 270;
				}

				chatWindow3 = new FloatingWindow(WinterSun.this, "chat", "Chat", (int)(w * scale), (int)(h * scale), new Runnable() {
					@Override
					public void run() {
						// The content is detached on close so the chat panel view, which the next
						// window reuses, is not left attached here.
						chatWindow3.removeAllViews();
						chatWindow3.setContentView(null);
						chatPanel.setAfk(false);
						chatWindow3 = null;
					}

				}, true);
				chatWindow3.setResizable(true);
				chatWindow3.setContentView(chatPanel.getPanelView());
				chatWindow3.show2();
				chatPanel.setAfk(true);
				chatIndex = 0;

				updateStateIcon(true);
				// Posted so the scroll refresh runs on a later pass of the handler, after the
				// window has been shown.
				handler.post(new Runnable() {
					@Override
					public void run() {
						chatPanel.refreshScrolls();
					}
				});
			} catch (Throwable ex) {
				DebugLog.logError(ex);
			}
    	}
    }

    /**
     * 
     * Update the status window/dialog.
     * 
     * @param message
     *            1 the first string component
     * 
     * @param message2
     *            2 the second string component
     * 
     */

    public void setStatusPair(final String message, final String message2, final boolean append) {
        // Posted like setStatus: message becomes the body and message2 the title. The append flag
        // is not read here.
        handler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    if (dialog != null) {
                        dialog.setBodyText(message);
                        dialog.setTitleText(message2);
                    }
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }
            }
        });
    }

    public void addCharacter(Actor c, long account) {
        // When the actor is the local player, its account becomes the active owner. This must come
        // before the check below so the local player's own character is kept.
        if (c.getId() == GameWorld.getInstance().getLocalPlayer().getId()) {
            activeOwnerId = account;
        }
        // Only characters of the active owner's account are kept. A character already in the list
        // is ignored.
        if (account == activeOwnerId) {
            if (!this.characters.contains(c)) {
                this.characters.add(c);
                charactersById.put(c.getId(), c);
            }
        }
    }

    /**
     * 
     * @return true if at least one character is available
     * 
     */
    public boolean hasCharacters() {
        return this.characters.size() > 0;
    }

    public void showConfirmDialog(Context c, final Runnable ok, final Runnable Cancel, String title, String body) {

        final Dialog confirmDialog = new Dialog(WinterSun.this);
        if (title != null) {
            confirmDialog.setTitle(title);
        }
        confirmDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));

        // Touching outside does not cancel. The back key does, and then runs Cancel just as the
        // Cancel button does.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                confirmDialog.dismiss();
                if (Cancel != null) {
                    Cancel.run();
                }
            }
        });
        DragLinearLayout l = new DragLinearLayout(WinterSun.this);
        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        l.setOrientation(LinearLayout.VERTICAL);

        TextView t2 = new TextView(c);
        t2.setText(title);
        TextView t1 = new TextView(c);
        t1.setText(body);
        t1.setTypeface(typeface);
        t1.setTextColor(Color.BLACK);

        DragLinearLayout l2 = new DragLinearLayout(WinterSun.this);
        l2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        l2.setOrientation(LinearLayout.HORIZONTAL);

        Button okButton = new Button(c);
        okButton.setText("OK");
        okButton.setTypeface(typeface);
        okButton.setBackgroundResource(R.drawable.innerpatchbg);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ok runs before the dialog is dismissed. The Cancel paths dismiss first.
                if (ok != null) {
                    ok.run();
                }
                confirmDialog.dismiss();
            }
        });

        Button cancelButton = new Button(c);
        cancelButton.setText("Cancel");
        cancelButton.setTypeface(typeface);
        cancelButton.setBackgroundResource(R.drawable.innerpatchbg);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                confirmDialog.dismiss();
                if (Cancel != null) {
                    Cancel.run();
                }
            }
        });

        l2.addView(okButton);
        l2.addView(cancelButton);

        l.addView(t2);
        l.addView(t1);
        l.addView(l2);

        confirmDialog.setContentView(l);
        showDialogWithoutNavBar(WinterSun.this, confirmDialog);
    }

    /**
     * Refreshes the clock, level/ping, health, mana and experience texts.
     */
    public final void updateHudText() {
        GameWorld world = GameWorld.getInstance();
        // In-game clock: runs 12 times faster, wrapping every two real hours
        long gameTime = (SystemClock.elapsedRealtime() - world.serverTime) % 7200000L * 12L;
        clockText = timeFormat.format(Long.valueOf(gameTime));
        // Idle time above one second is shown in seconds with a lag warning, for example 2500
        // gives "2.5s - Client Lagged". Otherwise it is shown as milliseconds of ping.
        String suffix = world.getIdleTime() > 1000L ? formatter.format(world.getIdleTime() / 1000f) + "s - Client Lagged" : formatter.format(world.getIdleTime()) + "ms ping";
        if (world.getLocalPlayer() != null) {
            world.getLocalPlayer().getLevel();
            levelText = "Level:" + (int) world.getLocalPlayer().getLevel() + "   (" + suffix + ")";
        }
        Player player = GameWorld.getInstance().getLocalPlayer();
        if (player != null) {
            currentHealth = AppUtils.formatCount((int) player.getHealth()) + " / " + AppUtils.formatCount((int) player.getMaxHealth());
            currentMana = AppUtils.formatCount((int) player.getMana()) + " / " + AppUtils.formatCount((int) player.getMaxMana());
            // Experience comes from the fractional part of the level in tenths, truncated. For
            // level 5.37: (int)(0.37 * 10) = 3, times 5 * 20 = 300, over 5 * 200 = 1000.
            expText = AppUtils.formatCount((int) ((player.getLevel() - (int) player.getLevel()) * 10.0) * ((int) player.getLevel() * 20)) + "/"
                    + AppUtils.formatCount((int) player.getLevel() * 200);
            // Text bounds are measured here so they always match the strings just built.
            textPaint.getTextBounds(currentMana, 0, currentMana.length(), manaBounds);
            textPaint.getTextBounds(currentHealth, 0, currentHealth.length(), healthBounds);
            textPaint.getTextBounds(expText, 0, expText.length(), bounds);
            return;
        }
        // With no local player, the bar texts are cleared. levelText keeps its last value.
        currentHealth = "";
        currentMana = "";
        expText = "";
    }

    /**
     * Clears the current target if there is one, otherwise targets the selected character.
     */
    public void toggleTarget() {
        GameWorld world = GameWorld.getInstance();
        if (selectedCharacter != null) {
            // With a target already set, this only cancels it with the server and resets the dial
            // image. It does nothing when no character is selected.
            if (world.getTarget() != null) {
                connection.cancelTarget();
                dialButton.setBackgroundResource(R.drawable.circle);
                return;
            }
            // The dial image, the local target and the server are all updated together.
            dialButton.setBackgroundResource(R.drawable.activedial);
            world.setTarget(selectedCharacter);
            connection.sendTarget(selectedCharacter);
        }
    }

    public final boolean isInitialised() {
        return initialised;
    }
}
