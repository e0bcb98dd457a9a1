package org.soltetec.wintersunrpg;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.majeur.cling.i_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;

public class WinterSun extends Activity implements
        GestureDetector.OnGestureListener, DialogInterface.OnCancelListener, View.OnDragListener {


    private String clockText = "";

    private final static String HEALTH_LABEL = "Health";
    private Bitmap bitmapNormal;
    private Bitmap bitmapAlt;
    private boolean compactLayout = false;

    private StatusView statusView;

    Handler handler;
    public static Typeface gameTypeface;

    private boolean navBarVisible;
    org.soltetec.wintersunrpg.gui.components.ColorPickerButton leftPanel;
    org.soltetec.wintersunrpg.gui.components.ColorPickerButton rightPanel;
    org.soltetec.wintersunrpg.gui.components.ColorPickerButton panelC;

    public static Paint whiteTitlePaint;
    public static Paint redTitlePaint;
    public static Paint whiteTextPaint;
    private static Paint bluePaint;

    private static Paint redPaint;
    private static Paint greenPaint;
    private static Paint yellowSmallPaint;
    private static Paint whiteFadePaint;
    private org.soltetec.wintersunrpg.gui.MiniMap hud;

    private org.soltetec.wintersunrpg.gui.items.ItemView itemView;
    private LinearLayout panelLayout;

    // Whether the on-screen minimap is drawn
    private boolean onScreenMap;

    DialogHolder dialog;

    private Timer refreshTimer;
    /**
     * scale stays 1 until the first overlay draw reads the display density. Sizes computed before
     * that, such as dialog icon sizes, use 1.
     */
    public static float scale = 1;

    /**
     * Holds a fixed position and sizes given at construction; c() builds a new Point on every
     * call.
     */
    public class ClingTarget extends i_2 {

        int height;
        int size;
        int x;
        int y;

        public ClingTarget(int x, int y, int height, int size) {
            this.height = height;
            this.size = size;
            this.x = x;
            this.y = y;
        }

        @Override
        public int b() {
            return size;
        }

        @Override
        public Point c() {
            return new Point(x, y);
        }

        @Override
        public int d() {
            return height;
        }

    }

    public FrameLayout rootLayout2;

    private Boolean allyFlag = null;

    // Set on the first draw so the display density is read once
    private boolean isActive = true;
    // True when the last frame took less than 10 ms to draw
    private boolean isBusy = false;
    private boolean optionFlag = false;

    private List<Actor> actorList = new ArrayList<>();

    public class GameOverlayView extends ImageView {
        public GameOverlayView(Context context) {
            super(context);
            setBackgroundDrawable(null);
            // Field initializers run before this constructor body, so dndtpFormat already exists
            // here. Its times are formatted as "HH:mm" in GMT rather than in the device's zone.
            dndtpFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        }

        private int viewWidth;
        private int viewHeight;
        private Player player;
        private int scrollX = 0;
        private int scrollY = 0;

        private String playerText = "playerText";
        private final SimpleDateFormat dndtpFormat = new SimpleDateFormat("HH:mm");

        private final org.soltetec.wintersunrpg.gamestate.GameWorld gameState = org.soltetec.wintersunrpg.gamestate.GameWorld.getInstance();
        private final Rect textBounds = new Rect();

        @Override
        protected void onDraw(Canvas canvas) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            try {

                if (isActive) {
                    scale = getResources().getDisplayMetrics().density;
                    isActive = false;
                }

                // A visible navigation bar lifts every bottom-anchored bar and label by 30 dp.
                int navOffset = navBarVisible ? 30 : 0;


                viewWidth = canvas.getWidth();
                viewHeight = canvas.getHeight();

                player = gameState.getLocalPlayer();


                whiteTitlePaint.getTextBounds(clockText, 0, clockText.length(), textBounds);
                // Right-aligned clock: x is the view width minus the measured text width minus 7
                // dp, so the text ends 7 dp from the edge. For example, a 1080 px canvas, 120 px
                // of text and scale 3 give x = 939.
                drawOutlinedText(canvas, (int) (viewWidth - textBounds.width() - (6 + 1) * scale), (int) (viewHeight - scale * 5), (int) (scale * 16), clockText, whiteTitlePaint);

                drawOutlinedText(canvas, 7, (int) (viewHeight - scale * 5), (int) (scale * 16), levelText, whiteTitlePaint);

                whiteTitlePaint.getTextBounds(areaName, 0, areaName.length(), textBounds);
                drawOutlinedText(canvas, (int) (viewWidth - 70 * scale - textBounds.width()), (int) (viewHeight - scale * 5), (int) (scale * 16), areaName, whiteTitlePaint);


                // Draw health bar
                int healthLeft = (int) (viewWidth - scale * 155);
                int healthTop = (int) (viewHeight - (navOffset + 60) * scale);     // bottom aligned

                if (player != null) {

                    // The background is 101 dp wide and 15 dp tall, and the fill starts 1 dp in
                    // and ends at the percent value in dp. A value of 100 therefore leaves a 1 dp
                    // rim on each side. At scale 2 with a value of 50, the fill spans healthLeft +
                    // 2 to healthLeft + 100 px. On a 1080 px canvas at scale 3, healthLeft is 1080
                    // - 465 = 615.
                    canvas.drawRect(healthLeft, healthTop,
                            healthLeft + 100 * scale + scale, healthTop + 14 * scale + scale,
                            whiteFadePaint);
                    canvas.drawRect(healthLeft + 1 * scale, healthTop + 1 * scale,
                            healthLeft + player.getHealthPercent() * scale, healthTop + 14 * scale,
                            greenPaint);

                    drawOutlinedText(canvas, (int) (viewWidth - 50 * scale), (int) (viewHeight - (navOffset + 46) * scale), (int) (scale * 16), HEALTH_LABEL,
                            whiteTitlePaint);

                    drawOutlinedText(canvas, (int) (viewWidth - 103 * scale - healthBounds.width() / 2.0F), (int) (viewHeight - (navOffset + 48.1) * scale), (int) (scale * 12), WinterSun.this.currentTitle,
                            whiteTextPaint);

                    Paint creatureEnergyTypePaint = bluePaint;
                    String creatureEnergyType = "Mana";

                    if (player.usesRage) {
                        creatureEnergyType = "Rage";
                        creatureEnergyTypePaint = redPaint;

                    } else if (player.usesStamina) {
                        creatureEnergyType = "Stamina";
                        creatureEnergyTypePaint = yellowSmallPaint;

                    }

                    // Draw mana bar
                    int manaTop = (int) (viewHeight - (navOffset + 40) * scale);
                    canvas.drawRect(healthLeft, manaTop,
                            healthLeft + 100 * scale + scale, manaTop + 14 * scale + scale,
                            whiteFadePaint);
                    canvas.drawRect(healthLeft + 1 * scale, manaTop + 1 * scale,
                            healthLeft + player.getEnergyPercent() * scale, manaTop + 14 * scale,
                            creatureEnergyTypePaint);
                    drawOutlinedText(canvas, (int) (viewWidth - 50 * scale), (int) (viewHeight - (navOffset + 26) * scale), (int) (scale * 16), creatureEnergyType,
                            whiteTitlePaint);
                    drawOutlinedText(canvas, (int) (viewWidth - 103 * scale - manaBounds.width() / 2.0F), (int) (viewHeight - (navOffset + 28.1) * scale), (int) (scale * 12), pendingMessage,
                            whiteTextPaint);

                    // Draw XP bar
                    int expTop = (int) (viewHeight - (navOffset + 40) * scale);
                    // The XP bar shares the mana bar's row (same top) but starts 5 dp from the
                    // left edge instead of beside the health bar.
                    int expLeft = (int) (scale * 5);
                    canvas.drawRect(expLeft, expTop,
                            expLeft + 100 * scale + scale, expTop + 14 * scale + scale,
                            whiteFadePaint);
                    canvas.drawRect(expLeft + 1 * scale, expTop + 1 * scale,
                            expLeft + player.getXpPercent() * scale, expTop + 14 * scale,
                            yellowSmallPaint);
                    drawOutlinedText(canvas, (int) (110 * scale), (int) (viewHeight - (navOffset + 26) * scale), (int) (scale * 16), "XP",
                            whiteTitlePaint);
                    drawOutlinedText(canvas, (int) (55 * scale - bounds.width() / 2.0F), (int) (viewHeight - (navOffset + 28.1) * scale), (int) (scale * 12), WinterSun.this.expText,
                            whiteTextPaint);


                    // Draw any status effects
                    int x = 0;
                    int ax = (int) (healthLeft);
                    Iterable<Sprites.TileSprite> effectsList = player.getEffects();
                    Bitmap bitmapForEffect;
                    for (Sprites.TileSprite effect : effectsList) {
                        // Null entries and effects without a cached bitmap are skipped, so they
                        // take up no space in the row.
                        if (effect != null) {
                            bitmapForEffect = effect.getCachedBitmap();
                            if (bitmapForEffect != null) {
                                canvas.drawBitmap(bitmapForEffect, ax + x, expTop - (bitmapForEffect.getHeight() + scale * 25), bluePaint);
                                // Each icon advances the next one by 1.2 times its width, leaving
                                // a gap of a fifth of an icon between them.
                                x += bitmapForEffect.getWidth() * 1.2f;
                            }
                        }
                    }

                }

                // Do we have a selected creature?
                if (WinterSun.this.selectedCharacter != null) {
                    String name = WinterSun.this.selectedCharacter.getName();
                    String clan = WinterSun.this.selectedCharacter.getClan();
                    if (clan != null) {
                        clan = "Clan: " + clan;
                    }

                    String levelPrefix = "NPC";
                    if (!WinterSun.this.selectedCharacter.isNpc()) {
                        levelPrefix = "Lvl:";
                    }

                    String characterLevel = levelPrefix + "(" + (int) WinterSun.this.selectedCharacter.getLevel() + ")";

                    // Levels above 8999 show as "(Elite)" instead of a number. Otherwise the level
                    // is truncated to an int for display.
                    if (WinterSun.this.selectedCharacter.getLevel() > 8999) {
                        characterLevel = levelPrefix + "(Elite)";
                    }


                    // The hostility check and the paint it picks run only while allyFlag is null,
                    // so later draws reuse the first result instead of asking CharacterRelations
                    // every frame.
                    if (allyFlag == null) {
                        allyFlag = org.soltetec.wintersunrpg.characters.CharacterRelations.isHostile(WinterSun.this.selectedCharacter.getFaction(), player.faction);
                        if (allyFlag) {
                            WinterSun.this.defaultPaint = WinterSun.redTitlePaint;
                        } else {
                            WinterSun.this.defaultPaint = whiteTitlePaint;
                        }
                    }

                    int selectedCharaXpos = (int) (viewWidth - scale * 125);
                    // level is an unscaled pixel offset added to every row of the
                    // selected-character panel.
                    int selectedCharaYpos = (int) (scale * 7) + WinterSun.this.level;
                    int selectedCharaHeight = 15;

                    canvas.drawRect(selectedCharaXpos, selectedCharaYpos,
                            selectedCharaXpos + 100 * scale + scale, selectedCharaYpos + selectedCharaHeight * scale,
                            whiteFadePaint);

                    canvas.drawRect(selectedCharaXpos + 1 * scale, selectedCharaYpos + 1 * scale,
                            selectedCharaXpos + WinterSun.this.selectedCharacter.getHealthPercent() * scale, selectedCharaYpos + (selectedCharaHeight - 1) * scale,
                            greenPaint);
                    drawOutlinedText(canvas, (int) (viewWidth - scale * 20), level + (int) (scale * 20), (int) (scale * 16), "H",
                            whiteTitlePaint);

                    // Draw any status effects
                    int y = (int) (scale * (26 + 21)) + WinterSun.this.level;
                    int x = 0;
                    boolean drawBar = false;
                    Iterable<Sprites.TileSprite> effects = WinterSun.this.selectedCharacter.getEffects();
                    for (Sprites.TileSprite effect : effects) {
                        Bitmap image = effect.getCachedBitmap();
                        if (image != null) {
                            canvas.drawBitmap(image, selectedCharaXpos + x, y - (image.getHeight() + scale * 4), bluePaint);
                            x = (int) (x + image.getWidth() * 1.2f);
                            drawBar = true;
                        }
                    }
                    int secondRowY = 0;
                    // At least one drawn effect icon pushes the clan line down by 40 dp: its y
                    // becomes (40 + 60) * scale instead of 60 * scale.
                    if (drawBar) {
                        secondRowY += 40;
                    }


                    whiteTitlePaint.getTextBounds(name, 0, name.length(), textBounds);
                    WinterSun.this.drawOutlinedText(canvas, (int) (viewWidth - 140 * scale - textBounds.width()), (int) (scale * 20) + WinterSun.this.level, (int) (scale * 16), name,
                            WinterSun.this.defaultPaint);

                    whiteTitlePaint.getTextBounds(characterLevel, 0, characterLevel.length(), textBounds);
                    WinterSun.this.drawOutlinedText(canvas, (int) (viewWidth - 140 * scale - textBounds.width()), (int) (scale * 40) + WinterSun.this.level, (int) (scale * 16), characterLevel,
                            WinterSun.this.defaultPaint);

                    if (clan != null) {
                        whiteTitlePaint.getTextBounds(clan, 0, clan.length(), textBounds);
                        WinterSun.this.drawOutlinedText(canvas, (int) (viewWidth - 40 * scale - textBounds.width()), (int) ((secondRowY + 60) * scale) + WinterSun.this.level, (int) (scale * 16), clan,
                                WinterSun.this.defaultPaint);
                    }

                }


                if (onScreenMap) {
                    canvas.save();
                    // The minimap draws from its own origin, so translating places it 2 dp from
                    // the left and 222 dp above the bottom. restore() keeps the bitmap drawn after
                    // it from inheriting the offset.
                    canvas.translate(scale * 2, viewHeight - scale * 222);
                    hud.draw(canvas);
                    canvas.restore();
                }

                // whiteFadePaint is shared with the translucent bar backgrounds. Its alpha is
                // forced to 255 so the overlay bitmap draws opaque, then put back so the next
                // frame's bars keep their fade.
                int alphaValue = whiteFadePaint.getAlpha();
                whiteFadePaint.setAlpha(255);

                if (compactLayout) {
                    canvas.drawBitmap(bitmapAlt, 5 * scale, viewHeight - 160 * scale, whiteFadePaint);
                } else {
                    canvas.drawBitmap(bitmapNormal, 5 * scale, viewHeight - 219 * scale, whiteFadePaint);
                }
                whiteFadePaint.setAlpha(alphaValue);


            } catch (Throwable t) {
                // Any failure while drawing is logged and swallowed, so one bad frame doesn't end
                // the view, and the timing check below still runs.
                Log.e("WinterSun", t.getMessage(), t);
            }

            // The timing covers the whole frame, including a frame that threw part way through.
            if (SystemClock.elapsedRealtime() - elapsedRealtime < 10) {
                WinterSun.this.isBusy = true;
            } else {
                WinterSun.this.isBusy = false;
            }


        }

    }


    private int level = 0;
    private String pendingMessage = "";
    private String expText = "";
    private int chatIndex = 0;

    /**
     * Same frame as DialogHolder, but the body row puts a 70 dp image button left of the body
     * text.
     */
    public class IconDialog {
        private Dialog dialog;
        private LinearLayout container;
        private TextView titleText;
        private TextView bodyText;

        public IconDialog(Context context, String title, String body,
                          DialogInterface.OnCancelListener cancelListener, boolean visible) {
            dialog = new Dialog(context);
            dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

            if (!visible) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // requestWindowFeature must come before any content is added to the window, which is
            // why it precedes addContentView below.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);

            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            container = new DragLinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            titleText = new TextView(context);
            titleText.setText(title);
            titleText.setTextSize(24);
            titleText.setTypeface(gameTypeface);
            titleText.setTextColor(Color.BLACK);

            LinearLayout outerHLayout = new LinearLayout(context);
            outerHLayout.setOrientation(LinearLayout.HORIZONTAL);

            final ImageButton image = new ImageButton(context);
            image.setImageResource(R.drawable.serverdefault);
            image.setLayoutParams(new LinearLayout.LayoutParams((int) (scale * 70), (int) (scale * 70)));
            image.setPadding((int) (scale * 3), (int) (scale * 3), (int) (scale * 3), (int) (scale * 3));

            bodyText = new TextView(context);
            bodyText.setText(body);
            bodyText.setTextSize(18);
            bodyText.setGravity(Gravity.CENTER_VERTICAL);
            bodyText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            bodyText.setTypeface(gameTypeface);
            bodyText.setTextColor(Color.BLACK);


            outerHLayout.addView(image);
            outerHLayout.addView(bodyText);

            dialog.addContentView(container, fl);
            addView3(titleText);
            addView3(outerHLayout);
        }

        public void addView3(View v) {
            container.addView(v);
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
        }

        public void setBodyText(String text) {
            bodyText.setText(text);
        }

        public void setTitleText(String text) {
            titleText.setText(text);
        }

    }


    /**
     * Wraps a title-less Dialog whose content is a vertical DragLinearLayout holding the title and
     * then the body. Views added through addView2 go below them.
     */
    public class DialogHolder {
        private Dialog dialog;
        private LinearLayout container;
        private TextView titleText;
        private TextView bodyText;

        @SuppressWarnings("deprecation")
        public DialogHolder(Context context, String title, String body,
                            DialogInterface.OnCancelListener cancelListener, boolean visible) {
            dialog = new Dialog(context);
            dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

            // Clearing the dim flag leaves the game fully visible behind the dialog.
            if (!visible) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // requestWindowFeature must come before any content is added to the window, which is
            // why it precedes addContentView below.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
            // Touches outside don't dismiss it. Cancelling still follows setCancelable, and
            // cancelListener is only attached when one is given.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);

            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            container = new DragLinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            titleText = new TextView(context);
            titleText.setText(title);
            titleText.setTextSize(24);
            titleText.setTypeface(gameTypeface);
            titleText.setTextColor(Color.BLACK);

            bodyText = new TextView(context);
            bodyText.setText(body);
            bodyText.setTextSize(18);
            bodyText.setTypeface(gameTypeface);
            bodyText.setTextColor(Color.BLACK);

            dialog.addContentView(container, fl);
            addView2(titleText);
            addView2(bodyText);
        }

        public void addView2(View v) {
            container.addView(v);
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
        }

        public void setBodyText(String text) {
            bodyText.setText(text);
        }

        public void setTitleText(String text) {
            titleText.setText(text);
        }

    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Splits on single spaces so each word is completed on its own. For "attack gob" with the
     * cursor at 10, the token runs from 7 to 10.
     */
    public static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");

                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }

        }
    }


    private ArrayList<org.soltetec.wintersunrpg.gui.items.InventoryItemBox> itemList = new ArrayList<org.soltetec.wintersunrpg.gui.items.InventoryItemBox>();
    private String areaName = "Fetching";
    private String levelText = "";
    private String currentTitle = "";


    private Actor selectedCharacter = null;


    private Rect healthBounds = new Rect();
    private Rect manaBounds = new Rect();
    private Rect bounds = new Rect();

    private Paint defaultPaint = whiteTitlePaint;

    private class TileImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {

            // The img source must be a decimal tile id; anything else makes parseInt throw
            // NumberFormatException.
            int id_ = Integer.parseInt(source);
            Bitmap bitmap = org.soltetec.wintersunrpg.tile.TileLoader.loadTile("tiles", id_, false, (int) (38 * scale), (int) (38 * scale)).bitmap;

            Drawable d = new BitmapDrawable(bitmap);
            // Html lays the image out by these bounds, so they are fixed to the 38 dp square the
            // tile was loaded at.
            d.setBounds(0, 0, (int) (38 * scale), (int) (38 * scale));
            return d;
        }

    }

}
