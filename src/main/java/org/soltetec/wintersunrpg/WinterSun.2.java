package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.EquipListPanel;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.BitmapUtils;
import org.soltetec.wintersunrpg.utils.ItemListAdapter;

/**
 * Main game activity. Paints, typeface, scale and instance are static, so they are shared across
 * instances and must be set before anything draws with them.
 */
public class WinterSun extends Activity implements GestureDetector.OnGestureListener,
        DialogInterface.OnCancelListener,
        View.OnDragListener {
    public static final String basePackage = "org.soltetec.wintersun";
    private static final String CHANGE_CHARACTER_TAB = "Change character";
    public static Paint whiteTitlePaint;
    public static Paint allyTextPaint;
    public static Paint fillPaint;
    public static Paint highlightOutlinePaint;
    private static Paint outlinePaint;
    private static Paint shadowPaint;
    private static Paint borderPaint;
    private static Paint barFillPaint;
    private static Paint borderPaint2;
    private static Paint dimPaint;
    private static Paint barOutlinePaint;
    private static Paint barFillPaint2;
    private static Paint barBackgroundPaint;
    private static Paint accentPaint;
    public static WinterSun instance;
    public static Typeface typeface;
    /**
     * Multiplier for every pixel size built here; at the default 1.0 all sizes are raw pixels.
     */
    public static float scale = 1.0f;
    private static int counter = 0;
    private FloatingWindow leftSlot;
    private LinearLayout rootLayout;
    private LinearLayout bottomPanel;
    private ItemView inventoryView;
    private TextView itemNameView;
    public FrameLayout rootLayout2;
    private EquipListPanel givingItems;
    private ImageButton menuButton;
    private ImageButton downButton;
    private ImageButton chatButton;
    private ImageButton menuButton2;
    private CountdownButton itemPanelA;
    private CountdownButton itemPanelB;
    private CountdownButton itemPanelC;
    private ImageButton closeButton;
    private ImageButton inventoryButton;
    private ImageButton centerButton;
    private ImageButton attackButton;
    private ImageButton alertButton;
    private ImageButton questButton;
    ColorPickerButton leftPanel;
    private ImageButton chatButton2;
    ColorPickerButton rightPanel;
    private ImageButton settingsButton;
    ColorPickerButton panelC;
    private MiniMap hud;
    private SharedPreferences preferences;
    private boolean isActive = true;

    private Point touchOrigin = new Point(0, 0);
    private Actor selectedCharacter = null;

    private boolean busy2 = false;
    /**
     * Field initialisers run at construction, before initPaints, so this captures whatever the
     * static whiteTitlePaint holds then, which is null if initPaints has never run; line 516
     * assigns it again.
     */
    private Paint defaultPaint = whiteTitlePaint;

    public void createControlButtons() {
        // One LayoutParams object is shared by every button below, so changing it later resizes
        // all of them at once. At scale 2 each button is 110 px square.
        ViewGroup.MarginLayoutParams iconPadding = (LinearLayout.LayoutParams) new LinearLayout.LayoutParams((int) (55 * scale),
                (int) (55 * scale));
        iconPadding.setMargins(0, 0, 0, 0);
        downButton = new ImageButton(this);
        downButton.setBackgroundResource(R.drawable.circle);
        downButton.setLayoutParams(iconPadding);
        downButton.setScaleType(ImageView.ScaleType.CENTER);
        downButton.setPadding(0, 0, 0, 0);
        // ScaleType.CENTER does not resize the image, so the tile is loaded at 38 * scale to sit
        // centred inside the 55 * scale button (76 px in 110 px at scale 2).
        downButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 4942, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);


        chatButton = new ImageButton(this);
        chatButton.setBackgroundResource(R.drawable.circle);
        chatButton.setLayoutParams(iconPadding);
        chatButton.setScaleType(ImageView.ScaleType.CENTER);
        chatButton.setPadding(0, 0, 0, 0);
        chatButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5295, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        chatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    bounce(chatButton);
                    // The circle background is swapped for the dial drawable on tap; nothing in
                    // this method sets it back.
                    chatButton.setBackgroundResource(R.drawable.defaultdial);
                    toggleChat();

                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });


        menuButton2 = new ImageButton(this);
        menuButton2.setLayoutParams(iconPadding);
        menuButton2.setBackgroundResource(R.drawable.circle);
        menuButton2.setScaleType(ImageView.ScaleType.CENTER);
        menuButton2.setPadding(0, 0, 0, 0);
        menuButton2.setImageBitmap(TileLoader.loadTileScaled("tiles", 4942, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        menuButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    bounce(menuButton2);

                    SoundManager.getInstance().playOneShotTrack("Interface_App_Sound_20.wav");
                    openOptionsMenu();

                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });

        this.itemPanelA = new CountdownButton(this);
        itemPanelA.setLayoutParams(iconPadding);
        itemPanelA.setScaleType(ImageView.ScaleType.CENTER);
        itemPanelA.setPadding(0, 0, 0, 0);
        itemPanelA.setImageBitmap(TileLoader.loadTileScaled("tiles", 5838, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        itemPanelA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unlike the other buttons, this one acts before it bounces, so a throw from
                    // toggleDial skips the bounce.
                    toggleDial();
                    WinterSun.this.bounce(itemPanelA);
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });

        this.itemPanelB = new CountdownButton(this);
        itemPanelB.setLayoutParams(iconPadding);
        itemPanelB.setScaleType(ImageView.ScaleType.CENTER);
        itemPanelB.setPadding(0, 0, 0, 0);
        itemPanelB.setImageBitmap(TileLoader.loadTileScaled("tiles", 5838, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        itemPanelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    beginCharacterAction();
                    bounce(itemPanelB);
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });
        itemPanelC = new CountdownButton(this);
        itemPanelC.setLayoutParams(iconPadding);
        itemPanelC.setScaleType(ImageView.ScaleType.CENTER);
        itemPanelC.setPadding(0, 0, 0, 0);
        itemPanelC.setImageBitmap(TileLoader.loadTileScaled("tiles", 5838, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        itemPanelC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    endCharacterAction();
                    bounce(itemPanelC);
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });

        attackButton = new ImageButton(this);
        attackButton.setBackgroundResource(R.drawable.circle);
        attackButton.setLayoutParams(iconPadding);
        attackButton.setScaleType(ImageView.ScaleType.CENTER);
        attackButton.setPadding(0, 0, 0, 0);
        attackButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 4888, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        attackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bounce(attackButton);
                    // Only a living, non-hostile selection opens the quest dialog, and the cast
                    // assumes any such selection is an NPC. A null selection or a failed cast
                    // throws into the catch below, which only logs, so no toast is shown.
                    if (selectedCharacter.getHealth() > 0 && !selectedCharacter.isHostile()) {
                        showQuestDialog((NPC) selectedCharacter);
                        SoundManager.getInstance().playOneShotTrack("ENVELOPE_REMOVE_PAPER_01.wav");

                    } else {
                        showToast("Can't do that at the moment.");
                    }
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });
        attackButton.setVisibility(View.GONE);

        alertButton = new ImageButton(this);
        alertButton.setBackgroundResource(R.drawable.circle);
        alertButton.setLayoutParams(iconPadding);
        alertButton.setScaleType(ImageView.ScaleType.CENTER);
        alertButton.setPadding(0, 0, 0, 0);
        alertButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 4968, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bounce(alertButton);
                    openLootDialog(selectedCharacter);
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });
        alertButton.setVisibility(View.GONE);
        questButton = new ImageButton(this);
        questButton.setBackgroundResource(R.drawable.circle);
        questButton.setLayoutParams(iconPadding);
        questButton.setScaleType(ImageView.ScaleType.CENTER);
        questButton.setPadding(0, 0, 0, 0);
        questButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5400, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        questButton.setVisibility(View.GONE);
        questButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WinterSun.this.bounce(questButton);
                    showPlayerOptions();
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });


        chatButton2 = new ImageButton(this);
        chatButton2.setBackgroundResource(R.drawable.circle);
        chatButton2.setLayoutParams(iconPadding);
        chatButton2.setScaleType(ImageView.ScaleType.CENTER);
        chatButton2.setPadding(0, 0, 0, 0);
        chatButton2.setImageBitmap(TileLoader.loadTileScaled("tiles", 5065, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        chatButton2.setVisibility(View.GONE);
        chatButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button is disabled before the tab change so further taps are ignored
                    // while it runs; nothing in this handler enables it again.
                    chatButton2.setEnabled(false);
                    WinterSun.this.bounce(chatButton2);
                    changeCharacterTab();
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });

        settingsButton = new ImageButton(this);
        settingsButton.setBackgroundResource(R.drawable.circle);
        settingsButton.setLayoutParams(iconPadding);
        settingsButton.setScaleType(ImageView.ScaleType.CENTER);
        settingsButton.setPadding(0, 0, 0, 0);
        settingsButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 192, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        settingsButton.setVisibility(View.GONE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bounce(settingsButton);
                    sendPendingUpdates();
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });


        centerButton = new ImageButton(this);
        centerButton.setBackgroundResource(R.drawable.circle);
        centerButton.setLayoutParams(iconPadding);
        centerButton.setScaleType(ImageView.ScaleType.CENTER);
        centerButton.setPadding(0, 0, 0, 0);
        centerButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5742, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bounce(centerButton);
                    centerOnPlayer();
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });


        closeButton = new ImageButton(this);
        closeButton.setLayoutParams(iconPadding);
        closeButton.setBackgroundResource(R.drawable.circle);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setImageResource(R.drawable.star);
        closeButton.setHapticFeedbackEnabled(true);

        inventoryButton = new ImageButton(this);
        inventoryButton.setBackgroundResource(R.drawable.circle);
        inventoryButton.setLayoutParams(iconPadding);
        inventoryButton.setScaleType(ImageView.ScaleType.CENTER);
        inventoryButton.setPadding(0, 0, 0, 0);
        inventoryButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5740, false, (int) (38 * scale),
                (int) (38 * scale)).bitmap);
        inventoryButton.setHapticFeedbackEnabled(true);
        inventoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bounce(inventoryButton);
                    showInventory();
                } catch (Throwable t) {
                    DebugLog.logError(t);
                }
            }
        });

        // After this only downButton, chatButton and centerButton stay visible; every other
        // control built here starts as GONE.
        menuButton2.setVisibility(View.GONE);

        itemPanelA.setVisibility(View.GONE);

        itemPanelB.setVisibility(View.GONE);

        itemPanelC.setVisibility(View.GONE);

        inventoryButton.setVisibility(View.GONE);

        closeButton.setVisibility(View.GONE);
    }

    public final void setStringPref(String pref, String value) {
        SharedPreferences.Editor prefs = preferences.edit();
        prefs.putString(pref, value);
        // commit writes to storage synchronously on the calling thread, and its success flag is
        // ignored. preferences must be set before this is called.
        prefs.commit();

    }

    public void updateNavLayout() {
        try {
            int navBarWidth = getNavBarWidth();
            // Right padding equal to the nav bar width keeps the bottom panel's content clear of a
            // bar on that side; a width of 0 removes the padding.
            bottomPanel.setPadding(0, 0, navBarWidth, 0);
            isActive = true;
            // postInvalidate can be called from any thread and redraws on the next frame.
            rootLayout2.postInvalidate();

            // The side panel is hidden in landscape
            int orientation = getResources().getConfiguration().orientation;
            boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            rootLayout.setVisibility(isLandscape ? View.GONE : View.VISIBLE);


        } catch (Throwable t) {
            DebugLog.logError(t);
        }
    }

    /**
     * Reads scale and typeface, so both must be set before this runs; a later change to either
     * does not reach paints already built.
     */
    public void initPaints() {

        // These writes go to static fields through this, so each call replaces the paints for
        // every instance and every reader of the public ones.
        this.whiteTitlePaint = new Paint();
        whiteTitlePaint.setStyle(Paint.Style.FILL);
        whiteTitlePaint.setColor(Color.WHITE);
        whiteTitlePaint.setAlpha(200);
        whiteTitlePaint.setTextScaleX(0.8f);
        whiteTitlePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Text sizes scale with density: at scale 1.5 this is 180 px, and the 13 * scale paints
        // below get 19.5 px.
        whiteTitlePaint.setTextSize(scale * 120);
        whiteTitlePaint.setAntiAlias(true);
        // This later setTypeface replaces the bold face set above, so the text uses typeface; if
        // typeface is null, the paint falls back to the default face, which is not bold.
        whiteTitlePaint.setTypeface(typeface);

        this.fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAlpha(200);
        fillPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        fillPaint.setTextSize(scale * 120);
        fillPaint.setAntiAlias(true);
        fillPaint.setTypeface(typeface);


        this.highlightOutlinePaint = new Paint();
        highlightOutlinePaint.setStyle(Paint.Style.STROKE);
        // The 10 px stroke is not multiplied by scale, so the outline is the same pixel width on
        // every screen, unlike the 2 * scale stroke on barFillPaint2.
        highlightOutlinePaint.setStrokeWidth(10f);
        highlightOutlinePaint.setColor(Color.BLACK);
        highlightOutlinePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        highlightOutlinePaint.setTextSize(scale * 120);
        highlightOutlinePaint.setAlpha(200);
        highlightOutlinePaint.setAntiAlias(true);
        highlightOutlinePaint.setTypeface(typeface);


        this.allyTextPaint = new Paint();
        allyTextPaint.setStyle(Paint.Style.FILL);
        allyTextPaint.setColor(Color.rgb(255, 65, 65));
        allyTextPaint.setAlpha(200);
        allyTextPaint.setTextScaleX(0.8f);
        allyTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        allyTextPaint.setTextSize(scale * 120);
        allyTextPaint.setAntiAlias(true);
        allyTextPaint.setTypeface(typeface);

        this.outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(10f);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setTextScaleX(0.8f);
        outlinePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        outlinePaint.setTextSize(scale * 120);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTypeface(typeface);


        this.shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.rgb(90, 90, 255));
        shadowPaint.setAlpha(190);
        shadowPaint.setTypeface(typeface);

        this.borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.rgb(255, 50, 50));
        borderPaint.setAlpha(190);
        borderPaint.setTypeface(typeface);

        this.barFillPaint = new Paint();
        barFillPaint.setStyle(Paint.Style.FILL);
        barFillPaint.setColor(Color.GREEN);
        barFillPaint.setAlpha(150);
        barFillPaint.setTypeface(typeface);

        this.borderPaint2 = new Paint();
        borderPaint2.setStyle(Paint.Style.FILL);
        borderPaint2.setColor(Color.YELLOW);
        borderPaint2.setAlpha(150);
        borderPaint2.setTypeface(typeface);
        borderPaint2.setTextSize(scale * 13);

        this.barOutlinePaint = new Paint();
        barOutlinePaint.setStyle(Paint.Style.FILL);
        barOutlinePaint.setColor(Color.GRAY);
        barOutlinePaint.setAlpha(150);
        barOutlinePaint.setTypeface(typeface);
        barOutlinePaint.setTextSize(scale * 13);

        this.barFillPaint2 = new Paint();
        barFillPaint2.setStyle(Paint.Style.STROKE);
        barFillPaint2.setColor(Color.BLACK);
        barFillPaint2.setStrokeWidth(2 * scale);
        barFillPaint2.setAntiAlias(true);
        barFillPaint2.setTypeface(typeface);

        this.dimPaint = new Paint();
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(Color.CYAN);
        dimPaint.setAlpha(150);
        dimPaint.setTypeface(typeface);
        dimPaint.setTextSize(scale * 13);

        this.accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setColor(Color.BLACK);
        accentPaint.setAlpha(170);
        accentPaint.setTypeface(typeface);

        this.barBackgroundPaint = new Paint();
        barBackgroundPaint.setStyle(Paint.Style.STROKE);
        barBackgroundPaint.setColor(Color.WHITE);
        barBackgroundPaint.setAlpha(170);
        barBackgroundPaint.setTypeface(typeface);


        this.defaultPaint = whiteTitlePaint;
    }

    public void showAppliedCasts() {

        // Any open window is closed first, so at most one leftSlot exists, even when the empty
        // check below then returns.
        if (leftSlot != null) {
            leftSlot.close();
            leftSlot = null;
        }
        // With no applied casts the user only gets a toast and no window opens.
        if (getInstance().getConnection().getPlayer().getAppliedCasts().size() == 0) {
            showToast("You have no casts/spells applied");
            return;
        }

        // At scale 2 the window is 560 by 400... rather 560 by 800 px.
        this.leftSlot = new FloatingWindow(this, "appliedCasts", "Applied Casts", (int) (280 * scale),
                (int) (400 * scale), new Runnable() {
            @Override
            public void run() {
                // Clearing the field on close stops the next call from closing a window that is
                // already gone.
                leftSlot = null;
            }

        }, true
        );

        ListView lv = new ListView(this);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ItemListAdapter adapter = new ItemListAdapter(WinterSun.this);
        lv.setAdapter(adapter);
        leftSlot.setContentView(lv);
        leftSlot.show2();


    }

    public void bindPlayerView(Player p, ImageView imageView, TextView name, TextView title) {
        // Avatars are 16 by 16 assets found under tiles by the player's avatar name.
        Bitmap bmp = BitmapUtils.loadScaledAsset("tiles" + File.separator + p.getAvatarName() + ".png", 16, 16);
        // The tint is applied at 16 px, before upscaling, so it costs 256 pixels rather than the
        // full-size count.
        bmp = AppUtils.applyColorTint(bmp, p.getTintColor(), p);
        // filter false uses nearest-neighbour sampling, keeping hard pixel edges; at scale 2 this
        // is 256 px, a 16-fold enlargement.
        bmp = Bitmap.createScaledBitmap(bmp, (int) (128 * scale), (int) (128 * scale), false);
        imageView.setImageBitmap(bmp);
        name.setText(p.getName());
        title.setText(p.getTitle());
    }
}
