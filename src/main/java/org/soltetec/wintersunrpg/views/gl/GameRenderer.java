/*
 * Draws each game frame with OpenGL ES 1.x and drives the screen tint and music that go with it.
 * Every onDrawFrame call resets the bind cache, rebuilds or drains texture loads, turns pending
 * text into textures, snapshots decals, weather and toggles from GameWorld, steps the tint and
 * picks music by map scheme and time of day, then draws each map layer with entities, particles,
 * cursor and weather slotted in after layers 3 and 4. When the driver offers framebuffer objects,
 * a light map and an additive wash are rendered offscreen and composited over the frame. Draw
 * helpers share one static texture table, in which -2 marks an unloaded id and -1 a queued one,
 * and they append to a shared load queue that the next frame drains on the GL thread. Tint, light
 * level, camera offsets and time of day are static fields read across all of these passes.
 */
package org.soltetec.wintersunrpg.views.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import effects.Decal;
import effects.Leaf;
import effects.Snowflake;
import effects.Sparkle;
import objects.Toggle;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.characters.npcs.FusedExplosives;
import org.soltetec.wintersunrpg.characters.npcs.HealthCrystal;
import org.soltetec.wintersunrpg.characters.npcs.HealthPillar;
import org.soltetec.wintersunrpg.characters.npcs.HealthTotem;
import org.soltetec.wintersunrpg.characters.npcs.HunterCrystal;
import org.soltetec.wintersunrpg.characters.npcs.HunterPillar;
import org.soltetec.wintersunrpg.characters.npcs.HunterTotem;
import org.soltetec.wintersunrpg.characters.npcs.ManaCrystal;
import org.soltetec.wintersunrpg.characters.npcs.ManaPillar;
import org.soltetec.wintersunrpg.characters.npcs.ManaTotem;
import org.soltetec.wintersunrpg.characters.npcs.Minerals1;
import org.soltetec.wintersunrpg.characters.npcs.Minerals2;
import org.soltetec.wintersunrpg.characters.npcs.Teleport;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.layers.LayerData;
import org.soltetec.wintersunrpg.layers.MapLayer;
import org.soltetec.wintersunrpg.particle.BurstParticle;
import org.soltetec.wintersunrpg.particle.DropParticle;
import org.soltetec.wintersunrpg.particle.EmberParticle;
import org.soltetec.wintersunrpg.particle.FadeParticle;
import org.soltetec.wintersunrpg.particle.FallingParticle;
import org.soltetec.wintersunrpg.particle.FlickerParticle;
import org.soltetec.wintersunrpg.particle.FloatingParticle;
import org.soltetec.wintersunrpg.particle.FlutterParticle;
import org.soltetec.wintersunrpg.particle.Particle;
import org.soltetec.wintersunrpg.particle.SmokeParticle;
import org.soltetec.wintersunrpg.particle.SpiralParticle;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.utils.IntegerCache;
import org.soltetec.wintersunrpg.utils.PlayerInfo;
import org.soltetec.wintersunrpg.utils.StringIntPair;
import org.soltetec.wintersunrpg.utils.SwearFilter;
import org.soltetec.wintersunrpg.views.GameView;

public final class GameRenderer implements GameView.SpriteRenderer {
   /**
    * Offset added to entity hash codes and to the ring cursor in drawCharacterSprites, where the
    * same value appears as a literal; text textures therefore occupy table slots 15000 to 15997.
    */
   private static final int TEXTURE_KEY_OFFSET = 15000;
   private static final int SLOT_KEY_OFFSET = 3000;
   private static final int SLOT_LIMIT = 1000;
   /**
    * Values returned by getDayPeriod: 1 for timeOfDay 0 to 1799, 2 for 1800 to 3999, and 0 for the
    * rest of the day.
    */
   public static final int PERIOD_DEFAULT = 0;
   public static final int PERIOD_NIGHT = 1;
   public static final int PERIOD_DAY = 2;
   public static final int TEXT_CACHE_LIMIT = 2000;
   /**
    * The world clock in onDrawFrame wraps at this many milliseconds (written there as a literal)
    * and is divided by 1000, so timeOfDay runs from 0 to 7199. For example, a worldTime of
    * 7,203,500 ms leaves 3,500 ms into the day, which is timeOfDay 3.
    */
   public static final long DAY_LENGTH_MS = 7200000L;
   /**
    * A pass-through vertex shader and a fragment shader that outputs one fixed colour;
    * compileShader turns a source like these into a shader object and throws if it does not
    * compile.
    */
   public static final String VERTEX_SHADER_SRC = "attribute vec4 vPosition;  \nvoid main()                \n{                          \n  gl_Position = vPosition; \n}";
   public static final String FRAGMENT_SHADER_SRC = "void main()\n{gl_FragColor = vec4(1.0,0.5,1.0,0.5);\n}";
   /**
    * Guards skin-slot allocation in loadPlayerSprite and the full table reset in onDrawFrame, so
    * the two cannot interleave and hand out a slot the reset is about to clear.
    */
   public static final Object TEXTURE_LOCK = new Object();
   /**
    * Held by drawSprites while it walks one layer's sprite array.
    */
   public static final Object OVERLAY_LOCK = new Object();
   /**
    * Map-tileset ids queued with a null tileset name at construction and after each full reload;
    * onDrawFrame substitutes the current map's tile directory for the null when it loads them.
    */
   private static final int[] TILE_SPRITE_IDS = new int[]{5, 0, 7, 8, 9, 10, 11, 12, 13, 142, 143, 148, 149, 150, 151, 155, 156, 157, 158, 159, 22, 46, 43, 64, 811, 818, 825, 832, 839, 846, 902, 909, 916, 923};
   /**
    * Sixteen glow textures, ids 11000 to 11015, loaded from the "lights" tileset; bindTextureSlot
    * and drawFloatingEffects bind them by these ids.
    */
   private static final int[] LIGHT_SPRITE_IDS = new int[]{11000, 11001, 11002, 11003, 11004, 11005, 11006, 11007, 11008, 11009, 11010, 11011, 11012, 11013, 11014, 11015};
   public static final float[] LIGHT_WEIGHTS = new float[]{0.2F, 0.4F, 0.3F, 0.6F, 0.5F, 0.8F, 0.2F, 0.4F, 0.5F, 0.2F, 0.7F, 0.1F, 0.3F, 0.6F, 0.2F};
   /**
    * Both flicker tables hold 43 entries (A ranges 4 to 7, B ranges 2 to 6), which is why the
    * candle code can index B with A's length. Callers index with (worldTime / 100 + frame) % 43,
    * so each value holds for 100 ms and sprites with different frame numbers flicker out of step.
    */
   public static final int[] FLICKER_TABLE_A = new int[]{6, 5, 4, 7, 6, 5, 6, 7, 6, 5, 4, 5, 6, 5, 6, 5, 6, 5, 4, 5, 4, 5, 7, 5, 6, 5, 4, 5, 6, 4, 5, 6, 5, 4, 6, 5, 6, 5, 5, 4, 5, 5, 6};
   public static final int[] FLICKER_TABLE_B = new int[]{3, 4, 5, 4, 3, 2, 3, 5, 4, 3, 2, 3, 2, 4, 3, 5, 4, 5, 3, 4, 5, 3, 2, 2, 3, 4, 2, 3, 4, 3, 2, 4, 5, 4, 6, 5, 6, 5, 5, 4, 5, 5, 6};
   /**
    * Texture name last bound through bindTexture or bindTextureSlot, used to skip repeated
    * glBindTexture calls. The loaders and the composite bind directly without updating it, so
    * onDrawFrame sets it to -1 at the start of every frame to force the first bind.
    */
   private static int boundTextureId = -1;
   /**
    * Texture loads waiting for the GL thread. Draw helpers append (tileset, id) pairs and
    * PlayerInfo entries are tinted skin loads; onDrawFrame removes from the front, so loads run in
    * the order queued.
    */
   private static final List<StringIntPair> pendingLoads = new ArrayList<>();
   /**
    * Text textures waiting to be rendered; drawCharacterSprites adds one when a slot still holds
    * -2 and drawTextRequests empties the list at the start of the next frame.
    */
   private static final List<TextRequest> pendingTexts = new ArrayList<>();
   /**
    * Texture name for each sprite resource id or slot: -2 means not loaded and not queued, -1
    * means queued (or a load that returned -1), and other values come from the loaders. Ranges in
    * use are lights 11000 to 11015, text 15000 to 15997 and skins from 16000 up. Entries start at
    * 0 and become -2 at the first full reload.
    */
   public static final int[] textureIds = new int[19000];
   /**
    * Screen tint as percentages; drawWorldEffects divides each by 100 to clear the light map, so
    * (20, 20, 37, 30) clears to (0.2, 0.2, 0.37, 0.3). They start at -100 and fadeTowardTargets
    * moves them toward each scheme's values.
    */
   private static int tintRed = -100;
   private static int tintGreen = -100;
   private static int tintBlue = -100;
   private static int tintAlpha = -100;
   /**
    * Ambient level written to GL_LIGHT0 every frame; updateEffectsNew moves it 0.1 per call toward
    * targetLightLevel, and hasTint treats any positive value as a showing tint.
    */
   private static float lightLevel = -2.0F;
   /**
    * Set to 1 on every unpaused frame and to -2 while paused, so the light level heads down during
    * a pause.
    */
   private static float targetLightLevel = 1.0F;
   private static long lastDrawTime = 0L;
   /**
    * Time of the last map-area update; onDrawFrame refreshes the area around the local player at
    * most once every 1500 ms.
    */
   private static long lastCameraSnapTime = 0L;
   /**
    * Fair lock taken by onDrawFrame just before the layers are drawn and by onSurfaceChanged
    * around the resize; onDrawFrame releases it behind an isHeldByCurrentThread check on each way
    * out, including the early return before locking.
    */
   public static final ReentrantLock glLock = new ReentrantLock(true);
   public static final Object RESOURCE_LOCK = new Object();
   private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
   /**
    * Shared text paints set up by initPaints. createTextTexture changes greenPaint's colour for
    * each style-2 request, so its colour is whatever the last such request set.
    */
   public static final Paint whitePaint = new Paint();
   public static final Paint strokePaint = new Paint();
   public static final Paint cyanPaint = new Paint();
   public static final Paint boldWhitePaint = new Paint();
   public static final Paint yellowPaint = new Paint();
   public static final Paint blackStrokePaint = new Paint();
   public static final Paint redPaint = new Paint();
   public static final Paint greenPaint = new Paint();
   public static final Paint warningPaint = new Paint();
   /**
    * Pixel offsets copied from GameView.offsetX and offsetY at the start of each frame and added
    * to every sprite and glow position.
    */
   public static float cameraX = 0.0F;
   public static float cameraY = 0.0F;
   /**
    * Seconds into the world day, 0 to 7199, or the forced value; it is recomputed only when
    * onDrawFrame's atmosphere check runs, so between checks it can lag by up to
    * musicRefreshThreshold frames.
    */
   static long timeOfDay = 0L;
   Entity[] currentEntities;
   private NPC[] npcs;
   private NPC currentNpc;
   public Typeface typeface;
   private Player[] players;
   private Decal[] decals;
   /**
    * Set once by checkFramebufferSupport; while false the offscreen light and wash passes and
    * their composite are skipped entirely.
    */
   private boolean supportsFramebuffers;
   private Decal[] groundDecals;
   private boolean extensionsChecked;
   private Toggle[] toggles;
   private Sparkle[] sparkles;
   private Snowflake[] snowflakes;
   private Leaf[] leaves;
   private boolean lightingEnabled;
   private Player currentPlayer;
   private boolean overlayEnabled;
   private GLSprite currentSprite;
   private Decal currentDecal;
   private Sparkle currentSparkle;
   private Snowflake currentSnowflake;
   private Leaf currentLeaf;
   private Toggle currentToggle;
   private float effectScale;
   private float rotationAngle;
   private LayerData layerData;
   private TriangleBuffers triangleBuffers;
   private CubeBuffers cubeBuffers;
   TextRequest currentTextRequest;
   /**
    * fboA renders the light map into texA and fboB the additive wash into texB; surfaceCreated
    * rebuilds all four at screen size.
    */
   private int fboA;
   private int texA;
   private int fboB;
   private int texB;
   /**
    * Surface size in pixels from onSizeChanged, used for the offscreen targets and their viewport.
    */
   private int screenWidth;
   private int screenHeight;
   private int frameCount = 0;
   private int drawCount = 0;
   private int loadCount = 0;
   private int[] glIdBuffer = new int[1];
   private boolean powerSaveMode = false;
   /**
    * Fixed pool of 300 particle slots; addParticle fills the first empty slot and drawParticles
    * empties a slot once its particle's age reaches its lifetime.
    */
   private Particle[] particles = new Particle[300];
   /**
    * Next free offset in the skin range that starts at slot 16000; loadPlayerSprite advances it by
    * each player's skin tile count and a full reload sets it back to 0.
    */
   private int nextTextureSlot = 0;
   public Bitmap screenshot = null;
   public boolean takeScreenshot = false;
   private final GameWorld gameState = GameWorld.getInstance();
   /**
    * Maps an entity's hash code plus 15000 to the text slot holding its rendered text, so a bubble
    * keeps its texture across frames until the ring wraps.
    */
   private HashMap<Integer, Integer> textureKeyMap = new HashMap<>();
   /**
    * Position in the text-slot ring; the slot handed out is cursor + 15000.
    */
   private int textureSlotCursor = 0;
   float viewWidth = 0.0F;
   float viewHeight = 0.0F;
   private boolean paused = false;
   private boolean forceDraw = false;
   private boolean showHealthBars = false;
   private final GLSprite spriteScratch = new GLSprite(0);
   private final GLSprite candleSprite = new GLSprite(0);
   /**
    * True until the next frame rebuilds the texture table; while true, queueSpriteLoad and
    * loadPlayerSprite do nothing, because the rebuild would discard what they queue.
    */
   boolean needsTextureReload = true;
   public int weatherType = 0;
   public float uiScale = 1.0F;
   private int pixelSnap = 8;
   private long lastFrameStart = 0L;
   private float spriteAlpha = 0.0F;
   /**
    * The larger of GameView's screenWidth and screenHeight, recomputed in drawSprites.
    */
   int mapExtent = 10;
   private int cacheLimit = 4000;
   /**
    * Opacity of the ghost wash in drawNightTint, moved 0.05 per frame up toward about 0.7 while
    * the local player is a ghost and back down toward 0 otherwise.
    */
   private float nightOverlayAlpha = 0.0F;
   /**
    * Layers are drawn only while this is above -1; stopDrawing sets it to -9999 and nothing in
    * this class raises it again.
    */
   int drawPass = 0;
   int halfTileSize = 0;
   long worldTime = 0L;
   /**
    * Last flicker table value, shared by the glow helpers; drawFlameSprite reads the value the
    * switch in drawWorldEffects has just set for the same sprite.
    */
   int flickerValue = 0;
   boolean hasActiveEffect = false;
   int animationFrame = 0;
   int lightIndex = 0;
   /**
    * Frames since the last atmosphere check; onDrawFrame runs a check once counter++ exceeds
    * musicRefreshThreshold. A scheme method that is still fading sets it to 98, and with the
    * threshold at 100 the comparisons at 98, 99 and 100 fail and 101 passes, so the fade steps
    * once every fourth frame.
    */
   int musicCheckCounter = 98;
   double lastHealth = 0.0;
   /**
    * Frames to wait between atmosphere checks. Scheme methods set it to 100 once their fade has
    * settled, giving a check about every 101 frames; pausing and resetAtmosphere set 10, death 1,
    * a hit -1 and a forced time -10. Any value below 98 makes a still-fading scheme step on every
    * frame, since its counter is put back to 98.
    */
   int musicRefreshThreshold = 100;
   /**
    * Amount each tint channel moves per fadeTowardTargets call.
    */
   int fadeSpeed = 1;
   /**
    * -1 follows the world clock; any other value replaces timeOfDay at the next check.
    */
   private int forcedTimeOfDay = -1;
   private long currentTime = 0L;
   /**
    * Cleared by onSizeChanged so the next frame calls surfaceCreated, which rebuilds the offscreen
    * targets at the new size.
    */
   boolean initialized = false;
   int lastMusicKind = -1;
   /**
    * Scratch array reused for every glLightfv call; each use fills all four entries first.
    */
   float[] lightParams = new float[4];
   float[] lightDiffuse = new float[4];
   float[] lightSpecular = new float[4];
   float[] lightPosition = new float[4];
   private long frameStartTime = 0L;
   private long lastFrameDelta = 0L;
   private long lastPauseTime = 0L;
   /**
    * Set by requestMusicChange and cleared after the check it triggers; it forces a check on the
    * next frame and makes the scheme methods apply their tint targets at once.
    */
   private volatile boolean musicChangeRequested = false;
   String musicTrack = null;
   String ambientTrack = null;
   String weatherTrack = null;
   float musicVolume = 0.25F;
   /**
    * Frames left of a lightning flash; while above 0, fadeTowardTargets snaps the tint to its
    * targets and onDrawFrame runs the check every frame. triggerLightning sets it to 10.
    */
   int lightningFrames = 0;
   boolean fadeChanged = false;
   /**
    * Earliest time the next flutter particle may spawn, 2000 ms after the last one.
    */
   private long nextEffectTime = 0L;
   /**
    * Counts updateEffectsNew calls; the modulo tests there spread spawns across ticks.
    */
   private int tickCounter = 0;
   private int playerIndex = 0;
   private int npcIndex = 0;
   private int decalIndex = 0;
   private int groundDecalIndex = 0;
   private int toggleIndex = 0;
   private int sparkleIndex = 0;
   private int snowflakeIndex = 0;
   private int leafIndex = 0;
   private float lightLevelScale = 1.0F;
   private int drawOrder = 0;
   private int previousWeather = -1;
   private float driftX = 0.0F;
   private float driftY = 0.0F;
   private int[] sleepFrames = {3901, 3902};
   /**
    * Stun badge frames, cycled every 300 ms by drawCharacterBadge.
    */
   private int[] stunFrames = {3819, 3820, 3821, 3822, 3823};
   long bubbleTimer = 0L;
   boolean bubblesDrawn = false;
   long bubbleDrawTime = 0L;
   int chatBubbleCount = 0;
   float bubbleAlpha = 1.0F;
   /**
    * Mesh that spriteScratch and candleSprite go back to after a temporary quad;
    * refreshOverlayTarget reloads it from GameView.
    */
   SpriteMesh defaultRenderState = GameView.getGameView().getDefaultRenderState();
   int bubbleWidth = 0;
   float bubbleOffsetY = 0.0F;
   Rect textBoundsTmp = new Rect();
   Rect titleBounds = new Rect();
   private int[] textureIdBuffer;
   private int[] singleIdBuffer;
   private int[] cropBuffer;
   private GameView gameView;
   private WinterSun game;
   private Context context;

   /**
    * uiScale is set from display density before initPaints, because every text size is 14 times
    * it. initPaints also requests a full reload, so the light and tile loads queued here are
    * cleared and queued again on the first frame. spriteScratch starts one tile square with the
    * default mesh, the size and mesh every helper restores after borrowing it.
    */
   public GameRenderer(Context context) {
      this.lastFrameStart = SystemClock.elapsedRealtime();
      this.uiScale = context.getResources().getDisplayMetrics().density;
      this.initPaints();
      this.textureIdBuffer = new int[1];
      this.singleIdBuffer = new int[1];
      this.cropBuffer = new int[4];
      this.gameView = GameView.getGameView();
      this.game = this.gameView.getWinterSun();
      decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      this.setTargetTint(-100, -100, -100, -100);
      this.initLightTextures();
      this.context = context;
      this.initTileTextures();
      int tileSize = GameView.tileSize;
      this.spriteScratch.height = tileSize;
      this.spriteScratch.width = tileSize;
      this.spriteScratch.x = tileSize;
      this.spriteScratch.y = tileSize;
      this.spriteScratch.attachMesh(GameView.getGameView().getDefaultRenderState());
   }

   /**
    * Blends the two offscreen textures over the finished frame with glDrawTexiOES, which draws a
    * screen-aligned rectangle from each texture's crop rectangle without using the matrices. texA
    * goes first with blend (GL_DST_COLOR, GL_ZERO), multiplying the frame by the light map, so
    * unlit areas take the tint colour and glows bring back the scene.
    */
   private void drawFramebufferComposite(GL10 gl, int width, int height) {
      gl.glPushMatrix();
      gl.glMatrixMode(5888);
      gl.glLoadIdentity();
      gl.glViewport(0, 0, width, height);
      gl.glEnable(3553);
      gl.glEnable(3042);
      gl.glEnableClientState(32888);
      gl.glEnableClientState(32884);
      GL11Ext ext = (GL11Ext) gl;
      gl.glBlendFunc(774, 0);
      gl.glTexEnvf(8960, 8704, 8448.0F);
      gl.glBindTexture(3553, this.texA);
      ext.glDrawTexiOES(0, 0, 0, width, height);
      // Second pass with (GL_SRC_ALPHA, GL_ONE): texB is scaled by its own alpha and added, so it
      // can only brighten the frame.
      gl.glBlendFunc(770, 1);
      gl.glBindTexture(3553, this.texB);
      ext.glDrawTexiOES(0, 0, 0, width, height);
      gl.glBindTexture(3553, 0);
      gl.glDisableClientState(32884);
      gl.glDisableClientState(32888);
      gl.glPopMatrix();
   }

   /**
    * Decides whether a lamp tile glows, so lamps switch on a few at a time at dusk and off a few
    * at a time at dawn. Night is timeOfDay above 5500 or below 1500, and only while tintAlpha is
    * at most 50. The tile hash (tileY + tileX * 1213) % 15 is compared with a threshold that rises
    * in the evening as time / 350 - 15 and falls in the morning as 6 - time / 250. Tile (0, 4)
    * hashes to 4, lights once time reaches 7000, and stays lit after midnight until time 500.
    */
   public static final boolean isNightFlicker(int tileX, int tileY) {
      long time = timeOfDay;
      if ((time > 5500L || time < 1500L) && tintAlpha <= 50) {
         if (time > 5500L) {
            return (tileY + tileX * 1213) % 15 < (int) (time / 350.0) - 15;
         }

         if ((tileY + tileX * 1213) % 15 < 6.0 - time / 250.0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Creates a GLES 2.0 shader of the given type, compiles it and reads GL_COMPILE_STATUS (35713);
    * a zero status throws with the driver's info log, so a caller gets either a compiled shader
    * name or an exception.
    */
   private int compileShader(String source, int type) {
      int[] status = new int[1];
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      GLES20.glGetShaderiv(shader, 35713, status, 0);
      if (status[0] == 0) {
         throw new RuntimeException("Compilation failed : " + GLES20.glGetShaderInfoLog(shader));
      }

      return shader;
   }

   /**
    * Looks up the texture name stored for a resource id or slot and binds it as GL_TEXTURE_2D
    * (3553) only when it differs from the cached name, saving driver calls when consecutive glows
    * share a texture.
    */
   public static final void bindTextureSlot(GL10 gl, int slot) {
      int textureId = textureIds[slot];
      if (boundTextureId != textureId) {
         boundTextureId = textureId;
         gl.glBindTexture(3553, textureId);
      }
   }

   /**
    * Same cache check for a texture name the caller already holds.
    */
   public static final void bindTexture(GL10 gl, int textureId) {
      if (boundTextureId != textureId) {
         boundTextureId = textureId;
         gl.glBindTexture(3553, textureId);
      }
   }

   /**
    * Creates an OES framebuffer with the given texture as colour attachment 0, checks it for
    * completeness and leaves the default framebuffer bound on return. A status other than
    * GL_FRAMEBUFFER_COMPLETE (36053) throws with the status in hex.
    */
   private int createFramebuffer(GL10 gl, int width, int height, int texture) {
      GL11ExtensionPack pack = (GL11ExtensionPack) gl;
      int[] framebuffers = new int[1];
      pack.glGenFramebuffersOES(1, framebuffers, 0);
      int framebuffer = framebuffers[0];
      pack.glBindFramebufferOES(36160, framebuffer);
      int[] renderbuffers = new int[1];
      pack.glGenRenderbuffersOES(1, renderbuffers, 0);
      pack.glBindRenderbufferOES(36161, renderbuffers[0]);
      pack.glDeleteRenderbuffersOES(1, renderbuffers, 0);
      pack.glFramebufferTexture2DOES(36160, 36064, 3553, texture, 0);
      int status = pack.glCheckFramebufferStatusOES(36160);
      if (status != 36053) {
         throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
      }

      pack.glBindFramebufferOES(36160, 0);
      return framebuffer;
   }

   /**
    * Allocates an empty RGBA texture of the given size to render into, with linear filtering and
    * edge clamping so the composite samples it smoothly. Its crop rectangle (0, 0, width, height)
    * keeps the stored orientation, since rendered rows are stored bottom-up; the bitmap uploads in
    * this class use a negative height instead to flip top-down bitmaps.
    */
   private int createRenderTexture(GL10 gl, int width, int height) {
      int[] textures = new int[1];
      gl.glGenTextures(1, textures, 0);
      int texture = textures[0];
      gl.glBindTexture(3553, texture);
      gl.glTexParameterf(3553, 10241, 9729.0F);
      gl.glTexParameterf(3553, 10240, 9729.0F);
      gl.glTexParameterf(3553, 10242, 33071.0F);
      gl.glTexParameterf(3553, 10243, 33071.0F);
      gl.glTexEnvf(8960, 8704, 7681.0F);
      // A null pixel pointer only allocates storage; both offscreen passes clear their target
      // before drawing into it.
      gl.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
      int[] crop = this.cropBuffer;
      crop[0] = 0;
      crop[1] = 0;
      crop[2] = width;
      crop[3] = height;
      ((GL11) gl).glTexParameteriv(3553, 35741, crop, 0);
      return texture;
   }

   /**
    * Draws the text bubbles attached to one character, with x and y the character's screen
    * position, and retires bubbles that have aged out. Each bubble's text lives in a ring slot
    * found through textureKeyMap; an unrendered slot queues a TextRequest and the bubble appears
    * on the next frame once drawTextRequests has filled it. Bubble state picks the quad: 1 uses
    * quadA, 2 uses quadB, and any other state fades on quadC as it rises. spriteScratch's size and
    * mesh are borrowed per bubble and restored at the end.
    */
   public void drawCharacterSprites(Actor character, GL10 gl, Entity[] entities, float x, float y) {
      this.bubblesDrawn = false;
      this.chatBubbleCount = 0;
      this.bubbleAlpha = 1.0F;
      this.bubbleDrawTime = SystemClock.elapsedRealtime();
      float healthBarOffset;
      // Bubbles sit 7 px higher when health bars are shown, clearing the bar.
      if (this.showHealthBars) {
         healthBarOffset = 7.0F;
      } else {
         healthBarOffset = 0.0F;
      }

      for (Entity entity : entities) {
         if (entity != null) {
            this.bubbleAlpha = 1.0F;
            this.bubbleOffsetY = 0.0F;
            // Characters scaled above 1 push their bubbles up by one tile.
            if (character.getScale() > 1.0) {
               this.bubbleOffsetY = GameView.tileSize;
            }

            int width = this.bubbleWidth = entity.scaledSize;
            int tileSize = GameView.tileSize;
            // Centres the bubble over the tile: for scaledSize 96, tileSize 32, scaleX 0 and x
            // 100, the left edge is 100 - 48 + 16 = 68.
            this.spriteScratch.x = (float) (entity.scaleX - width / 2 + tileSize / 2 + x);
            this.spriteScratch.y = (float) (entity.scaleY + tileSize + y) + this.bubbleOffsetY + healthBarOffset;
            // IntegerCache supplies the boxed key for the lookup; the put below boxes the same
            // int, and HashMap matches keys by equality, so both refer to one entry.
            Integer slot = this.textureKeyMap.get(IntegerCache.cachedInteger(entity.hashCode() + 15000));
            if (slot == null) {
               // text textures are cached in a ring of slots from 15000 upwards
               if (this.textureSlotCursor >= 998) {
                  this.textureSlotCursor = 0;
                  this.textureKeyMap.clear();
               }

               int key = this.textureSlotCursor++ + 15000;
               slot = key;
               // A reused slot may still hold its previous owner's texture; that texture is
               // deleted and the slot marked -2 so the new text is rendered.
               int oldTexture = textureIds[key];
               if (oldTexture != -1 && oldTexture != -2) {
                  this.deleteTextures(gl, new int[]{oldTexture});
                  textureIds[key] = -2;
               }

               this.textureKeyMap.put(entity.hashCode() + 15000, slot);
            }

            this.spriteScratch.resourceId = slot;
            this.spriteScratch.textureId = textureIds[slot.intValue()];
            this.spriteScratch.width = entity.baseSize;
            this.spriteScratch.height = entity.tileSize;
            // Drawn when forced, when the character is visible, or when the bubble is not state 2;
            // in every case only if the local player is a ghost or this character is not, so
            // ghosts' bubbles are seen only by ghosts.
            if ((this.forceDraw || !character.isHidden() || entity.getState() != 2) && (this.gameState.getLocalPlayer() != null && this.gameState.getLocalPlayer().isGhost() || !character.isGhost())) {
               int texture = textureIds[this.spriteScratch.resourceId];
               // -2 means the text is not rendered yet: queue one request and mark the slot -1 so
               // later frames do not queue it again while it waits.
               if (texture == -2) {
                  TextRequest request = new TextRequest();
                  this.currentTextRequest = request;
                  request.entity = entity;
                  request.textureSlot = slot;
                  textureIds[this.spriteScratch.resourceId] = -1;
                  pendingTexts.add(this.currentTextRequest);
               } else if (texture != -1) {
                  if (entity.getState() == 1) {
                     this.spriteScratch.attachMesh(GameView.getGameView().quadA);
                  } else if (entity.getState() == 2) {
                     this.spriteScratch.attachMesh(GameView.getGameView().quadB);
                  } else {
                     // The fade follows how far the bubble has risen: state 3 fades over 130 units
                     // and the others over 50, so state 0 at scaleY 25 draws at alpha 0.5.
                     if (entity.state == 3) {
                        this.bubbleAlpha = 1.0F - (float) entity.scaleY / 130.0F;
                     } else {
                        this.bubbleAlpha = 1.0F - (float) entity.scaleY / 50.0F;
                     }

                     this.spriteScratch.attachMesh(GameView.getGameView().quadC);
                  }

                  this.spriteScratch.draw(gl, cameraX, cameraY, this.bubbleAlpha, 0.0F, this.viewWidth, this.viewHeight);
               }

               // Only the first state-1 bubble in the array survives this pass: any later one is
               // removed, and so is one whose lastActionTime is more than 10 seconds old.
               if (entity.getState() == 1) {
                  if (this.chatBubbleCount > 0 || entity.lastActionTime < SystemClock.elapsedRealtime() - 10000L) {
                     character.removeBubble(entity);
                  }

                  this.chatBubbleCount++;
               }

               if (entity.getState() != 2) {
                  // Rising bubbles are removed before they fully fade: state 0 at scaleY 40 (alpha
                  // 0.2) and state 3 at 100 (alpha about 0.23).
                  if (entity.scaleY >= 40.0 && entity.getState() == 0) {
                     character.removeBubble(entity);
                  }

                  if (entity.scaleY >= 100.0 && entity.getState() == 3) {
                     character.removeBubble(entity);
                  }
               }
            }
         }
      }

      // Put back the default mesh and one-tile size for the next user of spriteScratch.
      this.spriteScratch.attachMesh(this.defaultRenderState);
      int tileSize = GameView.tileSize;
      this.spriteScratch.width = tileSize;
      this.spriteScratch.height = tileSize;
   }

   /**
    * Renders the light map into whichever offscreen target is bound: the frame is cleared to the
    * tint colour and glows are drawn over it, so after the multiply in drawFramebufferComposite
    * anywhere without a glow shows the tint and glows reveal the scene. Glow sources are layer 3
    * lamp and fire tiles, decals with a light strategy, NPCs with tile 567, and players carrying a
    * Light or Candle. Tile, decal and NPC glows stop while paused, but player glows are still
    * drawn.
    */
   public void drawWorldEffects(GL10 gl, int width, int height) {
      gl.glPushMatrix();
      // Tint percentages become clear-colour fractions; for example tint (20, 20, 37, 30) clears
      // to (0.2, 0.2, 0.37, 0.3).
      gl.glClearColor(tintRed / 100.0F, tintGreen / 100.0F, tintBlue / 100.0F, tintAlpha / 100.0F);
      gl.glClear(16384);
      if (!this.paused) {
         float[] params = this.lightParams;
         params[0] = 1.0F;
         params[1] = 1.0F;
         params[2] = 990.0F;
         // GL_LIGHT0's position (4611) takes its fourth component from tintAlpha as 15 - tintAlpha
         // * 15, which is 0 when tintAlpha is 1.
         params[3] = 15.0F - tintAlpha * 15;
         gl.glLightfv(16384, 4611, params, 0);
      }

      if (this.lightingEnabled) {
         SpriteMesh.begin(gl, true);
      }

      gl.glMatrixMode(5888);
      gl.glLoadIdentity();
      gl.glViewport(0, 0, width, height);
      GL11Ext ext = (GL11Ext) gl;
      gl.glTexEnvf(8960, 8704, 8448.0F);
      // Blend (GL_ONE, GL_ONE_MINUS_SRC_ALPHA) lays the glow textures over the tint as
      // premultiplied alpha.
      gl.glBlendFunc(1, 771);
      this.hasActiveEffect = false;
      GLSprite[] sprites = this.gameView.layers[3].sprites;
      // animationFrame counts up once per sprite, giving each sprite its own offset into the
      // flicker table.
      this.animationFrame = 1;
      if (!this.paused) {
         for (GLSprite sprite : sprites) {
            int frame = ++this.animationFrame;
            // Each sprite reads the table at (worldTime / 100 + frame) % 43, and the value stays
            // in flickerValue for the glow helpers called below.
            this.flickerValue = FLICKER_TABLE_A[(int) ((this.worldTime / 100L + frame) % FLICKER_TABLE_A.length)];
            switch (sprite.resourceId) {
               case 303:
               case 310:
               case 714:
               case 715:
               case 721:
               case 722:
               case 727:
               case 734:
               case 739:
               case 740:
               case 741:
               case 748:
               case 755:
               case 3825:
               case 3826:
               case 3827:
               case 9524:
               case 9525: {
                  gl.glBlendFunc(1, 771);
                  // Glow ten tiles wide plus flicker, centred on the tile: with tileSize 32 and
                  // flicker 6, size = 6 * 5.33 + 320 = 352, so the rectangle starts 176 px left of
                  // and below the tile centre.
                  float size = this.flickerValue * (GameView.tileSize / 6.0F) + GameView.tileSize * 10;
                  float half = size / 2.0F;
                  bindTextureSlot(gl, 11001);
                  ext.glDrawTexfOES(sprite.x + cameraX + this.halfTileSize - half, sprite.y + cameraY + this.halfTileSize - half, 0.0F, size, size);
                  break;
               }
               case 567: {
                  gl.glBlendFunc(1, 771);
                  float size = this.flickerValue * (GameView.tileSize / 6.0F) + GameView.tileSize * 10;
                  float half = size / 2.0F;
                  bindTextureSlot(gl, 11003);
                  ext.glDrawTexfOES(sprite.x + cameraX + this.halfTileSize - half, sprite.y + cameraY + this.halfTileSize - half, 0.0F, size, size);
                  break;
               }
               case 568: {
                  gl.glBlendFunc(1, 771);
                  float size = this.flickerValue * (GameView.tileSize / 6.0F) + GameView.tileSize * 10;
                  float half = size / 2.0F;
                  bindTextureSlot(gl, 11002);
                  ext.glDrawTexfOES(sprite.x + cameraX + this.halfTileSize - half, sprite.y + cameraY + this.halfTileSize - half, 0.0F, size, size);
                  break;
               }
               case 833:
               case 840:
               case 883:
               case 886:
               case 890:
               case 893:
                  // Lamp glows appear only on tiles isNightFlicker switches on. The 450 px tall
                  // rectangle, six tiles wide plus flicker, has its top edge tileSize / 1.2 above
                  // the tile centre and extends downward from there.
                  if (isNightFlicker(sprite.tileX, sprite.tileY)) {
                     gl.glBlendFunc(1, 771);
                     float size = GameView.tileSize * 6 + this.flickerValue * (GameView.tileSize / 6.0F);
                     bindTextureSlot(gl, 11004);
                     ext.glDrawTexfOES(sprite.x + cameraX + GameView.tileSize / 2.0F - size / 2.0F, sprite.y + cameraY + this.halfTileSize + GameView.tileSize / 1.2F - 450.0F, 0.0F, size, 450.0F);
                  }
                  break;
               case 835:
               case 842:
               case 885:
               case 888:
               case 892:
               case 895:
                  // Same lamp glow, but centred tileSize / 4.4 from the sprite's left edge instead
                  // of its middle.
                  if (isNightFlicker(sprite.tileX, sprite.tileY)) {
                     gl.glBlendFunc(1, 771);
                     float size = GameView.tileSize * 6 + this.flickerValue * (GameView.tileSize / 6.0F);
                     bindTextureSlot(gl, 11004);
                     ext.glDrawTexfOES(sprite.x + cameraX + GameView.tileSize / 4.4F - size / 2.0F, sprite.y + cameraY + this.halfTileSize + GameView.tileSize / 1.2F - 450.0F, 0.0F, size, 450.0F);
                  }
                  break;
               case 843:
               case 845:
                  // Same lamp glow, centred on the tile and with its top a full tile above the
                  // tile centre.
                  if (isNightFlicker(sprite.tileX, sprite.tileY)) {
                     gl.glBlendFunc(1, 771);
                     float size = GameView.tileSize * 6 + this.flickerValue * (GameView.tileSize / 6.0F);
                     bindTextureSlot(gl, 11004);
                     ext.glDrawTexfOES(sprite.x + cameraX + this.halfTileSize - size / 2.0F, sprite.y + cameraY + this.halfTileSize + GameView.tileSize - 450.0F, 0.0F, size, 450.0F);
                  }
                  break;
               case 6246:
               case 6247:
               case 6248:
               case 6253:
               case 6254:
               case 6262:
               case 6275:
               case 6276:
                  // Fire tiles: the seed tileX + tileY picks one of four glow textures, so
                  // neighbouring fires vary.
                  this.drawFlameSprite(ext, sprite.tileX + sprite.tileY, sprite);
                  break;
               case 9748:
                  // Each of these ids pairs a glow slot with a size multiplier of 7, 4, 2 or 10
                  // tiles; drawSpriteGlow adds a fixed sixth of a tile and no flicker.
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11014, 7);
                  break;
               case 9749:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11002, 7);
                  break;
               case 9750:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11000, 7);
                  break;
               case 9755:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11014, 4);
                  break;
               case 9756:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11002, 4);
                  break;
               case 9757:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11000, 4);
                  break;
               case 9762:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11014, 2);
                  break;
               case 9763:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11002, 2);
                  break;
               case 9764:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11000, 2);
                  break;
               case 9776:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11014, 10);
                  break;
               case 9777:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11002, 10);
                  break;
               case 9778:
                  this.drawSpriteGlow(ext, sprite.tileX + sprite.tileY, sprite, 11000, 10);
                  break;
               default:
                  break;
            }
         }

         // Decals with a light strategy configure GL_LIGHT0 plus lightIndex through
         // applyLightEffect; an error in one decal is logged and the remaining decals still run.
         Decal[] decals = this.decals;
         if (decals != null) {
            for (Decal decal : decals) {
               try {
                  if (decal.strategy != Decal.STRATEGY_NONE) {
                     this.hasActiveEffect = true;
                     this.applyLightEffect(decal, 16384 + this.lightIndex, gl);
                     this.animationFrame++;
                  }
               } catch (Throwable e) {
                  DebugLog.logError(e);
               }
            }
         }

         // Bound once for the whole NPC loop, since every NPC glow here uses slot 11003.
         bindTextureSlot(gl, 11003);
         gl.glBlendFunc(1, 771);
         for (NPC npc : this.npcs) {
            if (npc != null) {
               try {
                  // Tile 567 NPCs get a 450 px glow centred on their screen position. The y
                  // conversion flips rows because GL's origin is at the bottom: with screenHeight
                  // 15, renderOriginY 10 and locY 12, the row is 15 - 11 + 10 = 14, so y = 448
                  // before the camera offset at tileSize 32.
                  if (npc.getTileId() == 567) {
                     double npcX = npc.locX;
                     if (!(npcX < GameView.renderOriginX)) {
                        double npcY = npc.locY;
                        if (!(npcY < GameView.renderOriginY)) {
                           ((GL11Ext) gl).glDrawTexfOES((float) (npcX - GameView.renderOriginX) * GameView.tileSize + cameraX - 225.0F, (float) (this.gameView.screenHeight - (npcY - 1.0) + GameView.renderOriginY) * GameView.tileSize + cameraY - 225.0F, 0.0F, 450.0F, 450.0F);
                        }
                     }
                  }
               } catch (Throwable e) {
                  DebugLog.logError(e);
               }
            }
         }
      }

      // Player glows use the players array drawEntities fetched this frame; dead players (health
      // 0) and players left of or below the render origin are skipped.
      bindTextureSlot(gl, 11001);
      for (this.playerIndex = 0; this.playerIndex < this.players.length; this.playerIndex++) {
         if ((this.currentPlayer = this.players[this.playerIndex]) != null && this.currentPlayer.getHealth() != 0.0) {
            Player player = this.currentPlayer;
            if (!(player.posX < GameView.renderOriginX) && !(player.posY < GameView.renderOriginY)) {
               if (player.hasItem("Light")) {
                  gl.glBlendFunc(1, 771);
                  // A carried Light gives a 750 px glow that grows 10 px per flicker step.
                  float size = this.flickerValue * 10.0F + 750.0F;
                  float half = size / 2.0F;
                  ext.glDrawTexfOES((float) (this.currentPlayer.posX - GameView.renderOriginX) * GameView.tileSize + cameraX - half, (float) (this.gameView.screenHeight - (this.currentPlayer.posY - 1.0) + GameView.renderOriginY) * GameView.tileSize + cameraY - half, 0.0F, size, size);
               }

               if (this.currentPlayer.hasItem("Candle")) {
                  long time = this.worldTime;
                  int frame = this.animationFrame;
                  // Candle motion: x shifts by table A minus 3 (1 to 4 px) every 100 ms, y by the
                  // same table read every 40 ms, and the flame tilts by (table B - 3) / 4 degrees,
                  // -0.25 to 0.75, every 50 ms. The sprite is turned by 90 minus the player's
                  // heading in degrees, plus that tilt.
                  this.flickerValue = FLICKER_TABLE_A[(int) ((time / 100L + frame) % FLICKER_TABLE_A.length)] - 3;
                  int offsetY = FLICKER_TABLE_A[(int) ((time / 40L + frame) % FLICKER_TABLE_A.length)] - 3;
                  float sway = (FLICKER_TABLE_B[(int) ((time / 50L + frame) % FLICKER_TABLE_A.length)] - 3) / 4.0F;
                  gl.glBlendFunc(1, 771);
                  this.candleSprite.resourceId = 11013;
                  this.candleSprite.x = this.flickerValue + ((float) (this.currentPlayer.posX - GameView.renderOriginX) * GameView.tileSize + cameraX);
                  this.candleSprite.y = offsetY + ((float) (this.gameView.screenHeight - (this.currentPlayer.posY - 1.0) + GameView.renderOriginY) * GameView.tileSize + cameraY);
                  // largeQuad is attached only for this draw and the default mesh restored
                  // straight after.
                  this.candleSprite.attachMesh(GameView.getGameView().largeQuad);
                  this.candleSprite.textureId = textureIds[this.candleSprite.resourceId];
                  this.candleSprite.drawRotated(gl, 0.0F, 0.0F, 1.0F, -(float) this.currentPlayer.heading.getDegrees() + 90.0F + sway, this.viewWidth, this.viewHeight, true);
                  this.candleSprite.attachMesh(this.defaultRenderState);
               }
            }
         }
      }

      lastDrawTime = this.currentTime;
      gl.glPopMatrix();
      if (this.lightingEnabled) {
         SpriteMesh.end(gl);
      }
   }

   /**
    * Renders the additive layer into whichever offscreen target is bound: cleared to transparent,
    * then particle glows and, for a ghost local player, a bluish wash. drawFramebufferComposite
    * adds this texture over the lit frame. While paused nothing is drawn, leaving the target
    * cleared.
    */
   public void drawNightTint(GL10 gl, int width, int height) {
      gl.glPushMatrix();
      gl.glLoadIdentity();
      gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      gl.glClear(16384);
      if (this.lightingEnabled) {
         SpriteMesh.begin(gl, true);
      }

      gl.glMatrixMode(5888);
      gl.glLoadIdentity();
      gl.glViewport(0, 0, width, height);
      GL11Ext ext = (GL11Ext) gl;
      gl.glTexEnvf(8960, 8704, 8448.0F);
      gl.glBlendFunc(1, 771);
      if (!this.paused) {
         this.drawFloatingEffects(gl);
         Player player = this.game.getConnection().getPlayer();
         if (player != null) {
            if (player.isGhost()) {
               // The wash ramps 0.05 per frame, reaching about 0.7 in 14 frames, and is applied
               // only above 0.1. At 0.7 the clear colour is (0.7, 0.7, 1.0, 0.75), weighted by its
               // own alpha in the additive composite.
               if (this.nightOverlayAlpha < 0.7F) {
                  this.nightOverlayAlpha += 0.05F;
               }
            } else if (this.nightOverlayAlpha > 0.0F) {
               this.nightOverlayAlpha -= 0.05F;
            }

            if (this.nightOverlayAlpha > 0.1F) {
               gl.glBlendFunc(1, 771);
               float alpha = this.nightOverlayAlpha;
               gl.glClearColor(alpha, alpha, 0.3F + alpha, 0.05F + alpha);
               gl.glClear(16384);
            }
         }
      }

      if (this.lightingEnabled) {
         SpriteMesh.end(gl);
      }

      gl.glPopMatrix();
   }

   /**
    * Draws each live particle's sprite, converting its world position to screen pixels the same
    * way as NPCs. A particle whose age has reached its lifetime is removed from the pool but still
    * drawn this frame. A spriteId of -1 marks a particle with no sprite, which drawFloatingEffects
    * may still draw as a glow.
    */
   public void drawParticles(GL10 gl) {
      for (int i = 0; i < this.particles.length; i++) {
         Particle particle = this.particles[i];
         if (particle != null) {
            if (particle.age >= particle.lifetime) {
               this.particles[i] = null;
            }

            this.spriteScratch.x = (particle.x - GameView.renderOriginX) * GameView.tileSize;
            this.spriteScratch.y = (this.gameView.screenHeight - particle.y + GameView.renderOriginY) * GameView.tileSize;
            int resourceId = particle.spriteId;
            if (resourceId != -1) {
               this.spriteScratch.resourceId = resourceId;
               if ((this.spriteScratch.textureId = textureIds[resourceId]) != -2) {
                  float rotation = particle.angle;
                  this.spriteScratch.drawRotated(gl, cameraX, cameraY, particle.alpha, rotation, this.viewWidth, this.viewHeight, rotation != 0.0F);
               } else {
                  this.queueSpriteLoad(this.spriteScratch);
               }
            }
         }
      }
   }

   /**
    * When the map is enabled, marks the game's last position with sprite 762 if the game reports
    * ready and 761 otherwise, queueing the texture on first use; any error is printed and the
    * frame goes on.
    */
   public final void drawCursor(GL10 gl) {
      try {
         if (this.game.isMapEnabled()) {
            this.game.getSelectedItem();
            Point point = this.game.getLastPosition();
            this.spriteScratch.x = (float) (point.x - GameView.renderOriginX) * GameView.tileSize;
            this.spriteScratch.y = (float) (this.gameView.screenHeight - point.y + GameView.renderOriginY) * GameView.tileSize;
            if (this.game.isReady()) {
               this.spriteScratch.resourceId = 762;
            } else {
               this.spriteScratch.resourceId = 761;
            }

            if ((this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId]) == -2) {
               this.queueSpriteLoad(this.spriteScratch);
               return;
            }

            this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws everything standing on the map in a fixed order so later items cover earlier ones:
    * decals, toggles, dead NPCs, players under 1 health, living NPCs with their icons, living
    * players, and last the looping ground decals. Character sprites pick a quad by scale: below
    * 0.9 a half-tile quad nudged a quarter tile right and up, above 1.1 a double-tile quad shifted
    * half a tile left and a quarter up, otherwise the default tile. A texture still at -2 is
    * queued and that item is skipped this frame.
    */
   public final void drawEntities(GL10 gl) {
      Player localPlayer = this.game.getConnection().getPlayer();
      try {
         for (this.decalIndex = 0; this.decalIndex < this.decals.length; this.decalIndex++) {
            this.lightLevelScale = 1.0F;
            Decal decal = this.decals[this.decalIndex];
            this.currentDecal = decal;
            // Decals are placed half a tile further left and half a tile higher than a character
            // at the same coordinates: the offsets are 1 and 1.25 tiles against 0.5 and 0.75.
            this.spriteScratch.x = (decal.x - 1.0F - GameView.renderOriginX) * GameView.tileSize;
            this.spriteScratch.y = (float) (this.gameView.screenHeight - (decal.y - 1.25) + GameView.renderOriginY) * GameView.tileSize;
            int resourceId = this.spriteScratch.resourceId = decal.tile;
            if ((this.spriteScratch.textureId = textureIds[resourceId]) == -2) {
               this.queueSpriteLoad(this.spriteScratch);
            } else {
               // Fading decals lose alpha over their last 10 seconds: with 2500 ms left the alpha
               // is 0.25, and past the end it is 0.
               if (decal.fades) {
                  float remaining = decal.duration - this.worldTime;
                  if (remaining < 10000.0F && remaining >= 0.0F) {
                     this.lightLevelScale = remaining / 10000.0F;
                  } else if (remaining < 0.0F) {
                     this.lightLevelScale = 0.0F;
                  }
               }

               this.rotationAngle = 0.0F;
               // Spinning decals turn one degree every 5 ms, a full turn every 1.8 s; a
               // fixed-angle strategy then overrides this with angleOffset.
               if (decal.flipped) {
                  this.rotationAngle = SystemClock.elapsedRealtime() / 5L % 360L;
               }

               Decal current = this.currentDecal;
               if (current.strategy == Decal.STRATEGY_FIXED_ANGLE) {
                  this.rotationAngle = current.angleOffset;
               }

               // An expired decal is removed from GameWorld but still drawn this once, at alpha 0
               // if it fades.
               if (this.worldTime > current.duration) {
                  GameWorld.removeDecal(current);
               }

               float angle = this.rotationAngle;
               this.spriteScratch.drawRotated(gl, cameraX, cameraY, this.lightLevelScale, angle, this.viewWidth, this.viewHeight, angle != 0.0F);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      try {
         for (this.toggleIndex = 0; this.toggleIndex < this.toggles.length; this.toggleIndex++) {
            Toggle toggle = this.toggles[this.toggleIndex];
            this.currentToggle = toggle;
            this.spriteScratch.x = (float) (toggle.x - GameView.renderOriginX) * GameView.tileSize;
            this.spriteScratch.y = (float) (this.gameView.screenHeight - toggle.y + GameView.renderOriginY) * GameView.tileSize;
            if (toggle.on) {
               this.spriteScratch.resourceId = toggle.onResourceId;
            } else {
               this.spriteScratch.resourceId = toggle.offResourceId;
            }

            if ((this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId]) == -2) {
               this.queueSpriteLoad(this.spriteScratch);
            } else {
               this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // dead NPCs first so living characters are drawn over them
      this.npcs = GameWorld.getNpcs();
      // The NPC array is fetched again and read while holding GameWorld.stateLock. This pass keeps
      // only NPCs with health 0 or below.
      synchronized (GameWorld.stateLock) {
         try {
            for (this.npcIndex = 0; this.npcIndex < this.npcs.length; this.npcIndex++) {
               NPC npc = this.npcs[this.npcIndex];
               this.currentNpc = npc;
               if (npc == null || npc.getHealth() > 0.0) {
                  continue;
               }

               double npcX = npc.locX;
               if (npcX < GameView.renderOriginX) {
                  continue;
               }

               double npcY = npc.locY;
               if (!(npcY < GameView.renderOriginY)) {
                  this.spriteScratch.x = (float) (npcX - 0.5 - GameView.renderOriginX) * GameView.tileSize;
                  this.spriteScratch.y = (float) (this.gameView.screenHeight - (npcY - 0.75) + GameView.renderOriginY) * GameView.tileSize;
                  this.spriteScratch.resourceId = npc.getTileId();
                  if ((this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId]) == -2) {
                     this.queueSpriteLoad(this.spriteScratch);
                  } else if (this.currentNpc.getScale() < 0.9) {
                     this.spriteScratch.attachMesh(GameView.getGameView().halfTileQuad);
                     this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                     this.spriteScratch.draw(gl, cameraX + GameView.tileSize / 4, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                     this.spriteScratch.attachMesh(this.defaultRenderState);
                  } else if (this.currentNpc.getScale() > 1.1) {
                     this.spriteScratch.attachMesh(GameView.getGameView().doubleTileQuad);
                     this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                     this.spriteScratch.draw(gl, cameraX - GameView.tileSize / 2, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                     this.spriteScratch.attachMesh(this.defaultRenderState);
                  } else {
                     this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                     this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                  }

                  // Stunned NPCs get the cycling stun badge; the status bar is drawn only for the
                  // character the game has selected.
                  if (this.currentNpc.isStunned()) {
                     this.drawCharacterBadge(gl, this.currentNpc.getX(), this.currentNpc.getY(), false, this.currentNpc);
                  }

                  if (this.showHealthBars) {
                     this.drawHealthBar(this.currentNpc, gl, this.currentNpc.locX, this.currentNpc.locY);
                  }

                  if (this.game.getSelectedCharacter() == this.currentNpc) {
                     this.drawStatusBar(gl, this.currentNpc.getX(), this.currentNpc.getY(), false, this.currentNpc);
                  }

                  Entity[] bubbles = this.currentNpc.getBubbles();
                  this.currentEntities = bubbles;
                  if (bubbles != null) {
                     // Bubbles use the sprite's unscaled position, before any half- or double-tile
                     // nudge.
                     this.drawCharacterSprites(this.currentNpc, gl, bubbles, (float) (npcX - 0.5 - GameView.renderOriginX) * GameView.tileSize, (float) (this.gameView.screenHeight - (npcY - 0.75) + GameView.renderOriginY) * GameView.tileSize);
                  }
               }
            }
         } catch (ConcurrentModificationException e) {
            Log.d("WinterSun", "NPC array modified");
         }
      }

      synchronized (GameWorld.stateLock) {
         // Second pass, for players under 1 health. A player is drawn if both they and the local
         // player are ghosts, or if they are not a ghost, so in this pass ghosts appear only to a
         // ghost local player.
         this.players = GameWorld.getPlayers();
         for (this.playerIndex = 0; this.playerIndex < this.players.length; this.playerIndex++) {
            Player player = this.players[this.playerIndex];
            this.currentPlayer = player;
            if (player != null && !(player.getHealth() >= 1.0)) {
               if (!(player.posX < GameView.renderOriginX) && !(player.posY < GameView.renderOriginY) && (this.gameState.getLocalPlayer() != null && this.gameState.getLocalPlayer().isGhost() && this.currentPlayer.isGhost() || this.currentPlayer.getHealth() <= 1.0 && !this.currentPlayer.isGhost())) {
                  this.spriteScratch.x = (float) (player.posX - 0.5 - GameView.renderOriginX) * GameView.tileSize;
                  this.spriteScratch.y = (float) (this.gameView.screenHeight - (player.posY - 0.75) + GameView.renderOriginY) * GameView.tileSize;
                  int tileId = player.getTileId();
                  boolean skinned;
                  // Tinted players draw from their own skin slots, except for tiles 716, 720, 723,
                  // 2222 and 2223, which keep the shared texture.
                  if (this.currentPlayer.getColorTint() != null && this.currentPlayer.getColorTint().length() > 0 && tileId != 720 && tileId != 723 && tileId != 716 && tileId != 2222 && tileId != 2223) {
                     // For example, base 700, tile 705 and skin slot 16040 give 16045.
                     int offset = tileId - this.currentPlayer.getBaseTile();
                     tileId = this.currentPlayer.getSkinSlot() + offset;
                     skinned = true;
                  } else {
                     skinned = false;
                  }

                  this.spriteScratch.resourceId = tileId;
                  // A remapped id past the end of the table means the skin ranges no longer fit;
                  // the whole table is rebuilt next frame, which also resets every skin slot, and
                  // this player is skipped now.
                  if (tileId >= textureIds.length) {
                     DebugLog.logInfo("Tile RESET:" + this.currentPlayer.getId() + "  " + this.currentPlayer.getTileId() + "  " + tileId + "   " + this.currentPlayer.getSkinSlot() + "   " + this.spriteScratch.resourceId);
                     this.requestTextureReload();
                     continue;
                  }

                  // The skin-slot test comes first, so an unallocated slot (-1) never indexes the
                  // table; loadPlayerSprite then allocates a range and queues the tinted tile.
                  if (skinned && this.currentPlayer.getSkinSlot() == -1 || textureIds[this.spriteScratch.resourceId] == -2) {
                     if (skinned) {
                        this.loadPlayerSprite(this.currentPlayer);
                     } else {
                        this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                        this.queueSpriteLoad(this.spriteScratch);
                     }
                  } else if (this.currentPlayer.getScale() < 0.9) {
                     this.spriteScratch.attachMesh(GameView.getGameView().halfTileQuad);
                     this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                     this.spriteScratch.draw(gl, cameraX + GameView.tileSize / 4, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                     this.spriteScratch.attachMesh(this.defaultRenderState);
                  } else if (this.currentPlayer.getScale() > 1.1) {
                     this.spriteScratch.attachMesh(GameView.getGameView().doubleTileQuad);
                     this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                     this.spriteScratch.draw(gl, cameraX - GameView.tileSize / 2, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                     this.spriteScratch.attachMesh(this.defaultRenderState);
                  } else {
                     this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                     this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                  }

                  if (this.game.getSelectedCharacter() == this.currentPlayer) {
                     this.drawStatusBar(gl, this.currentPlayer.posX, this.currentPlayer.posY, false, this.currentPlayer);
                  }

                  if (this.game.isCharacterLoaded(this.currentPlayer) || this.showHealthBars) {
                     this.drawHealthBar(this.currentPlayer, gl, this.currentPlayer.posX, this.currentPlayer.posY);
                  }

                  Entity[] bubbles = this.currentPlayer.getBubbles();
                  this.currentEntities = bubbles;
                  if (bubbles != null) {
                     this.drawCharacterSprites(this.currentPlayer, gl, bubbles, (float) (player.posX - 0.5 - GameView.renderOriginX) * GameView.tileSize, (float) (this.gameView.screenHeight - (player.posY - 0.75) + GameView.renderOriginY) * GameView.tileSize);
                  }
               }
            }
         }
      }

      // Third pass: living NPCs (health not 0), drawn over the dead and the dying.
      this.npcs = GameWorld.getNpcs();
      synchronized (GameWorld.stateLock) {
         try {
            for (this.npcIndex = 0; this.npcIndex < this.npcs.length; this.npcIndex++) {
               NPC npc = this.npcs[this.npcIndex];
               this.currentNpc = npc;
               if (npc != null && npc.getHealth() != 0.0) {
                  if (!(npc.locX < GameView.renderOriginX) && !(npc.locY < GameView.renderOriginY)) {
                     if (localPlayer != null) {
                        // Quest, quest-done and sleep icons are drawn only for NPCs whose owner
                        // name matches the local account name, or NPCs marked shared.
                        if (npc.hasQuests() && (this.currentNpc.ownerName.equals(localPlayer.accountName) || this.currentNpc.isShared())) {
                           this.drawQuestIcon(gl, this.currentNpc.getX(), this.currentNpc.getY(), false);
                        }

                        if (this.currentNpc.hasQuestDone() && (this.currentNpc.ownerName.equals(localPlayer.accountName) || this.currentNpc.isShared())) {
                           this.drawQuestDoneIcon(gl, this.currentNpc.getX(), this.currentNpc.getY(), false);
                        }

                        if (this.currentNpc.isSleeping() && (this.currentNpc.ownerName.equals(localPlayer.accountName) || this.currentNpc.isShared())) {
                           this.drawSleepIcon(gl, this.currentNpc.getX(), this.currentNpc.getY(), false);
                        }
                     }

                     this.spriteScratch.x = (float) (this.currentNpc.locX - 0.5 - GameView.renderOriginX) * GameView.tileSize;
                     this.spriteScratch.y = (float) (this.gameView.screenHeight - (this.currentNpc.locY - 0.75) + GameView.renderOriginY) * GameView.tileSize;
                     this.spriteScratch.resourceId = this.currentNpc.getTileId();
                     if ((this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId]) == -2) {
                        this.queueSpriteLoad(this.spriteScratch);
                     } else if (this.currentNpc.getScale() < 0.9) {
                        this.spriteScratch.attachMesh(GameView.getGameView().halfTileQuad);
                        this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                        this.spriteScratch.draw(gl, cameraX + GameView.tileSize / 4, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                        this.spriteScratch.attachMesh(this.defaultRenderState);
                     } else if (this.currentNpc.getScale() > 1.1) {
                        this.spriteScratch.attachMesh(GameView.getGameView().doubleTileQuad);
                        this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                        this.spriteScratch.draw(gl, cameraX - GameView.tileSize / 2, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                        this.spriteScratch.attachMesh(this.defaultRenderState);
                     } else {
                        this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                        this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                     }

                     if (this.game.getSelectedCharacter() == this.currentNpc) {
                        this.drawStatusBar(gl, this.currentNpc.getX(), this.currentNpc.getY(), false, this.currentNpc);
                     }

                     if (this.showHealthBars) {
                        this.drawHealthBar(this.currentNpc, gl, this.currentNpc.locX, this.currentNpc.locY);
                     }

                     // The rotating target marker goes over NPCs the local player is targeting.
                     if (localPlayer != null && localPlayer.isTargeting(this.currentNpc)) {
                        this.drawTargetMarker(gl, this.currentNpc.getX(), this.currentNpc.getY(), false, this.currentNpc);
                     }

                     Entity[] bubbles = this.currentNpc.getBubbles();
                     this.currentEntities = bubbles;
                     if (bubbles != null) {
                        NPC target = this.currentNpc;
                        this.drawCharacterSprites(target, gl, bubbles, (float) (target.locX - 0.5 - GameView.renderOriginX) * GameView.tileSize, (float) (this.gameView.screenHeight - (target.locY - 0.75) + GameView.renderOriginY) * GameView.tileSize);
                     }
                  }
               }
            }
         } catch (ConcurrentModificationException e) {
            Log.d("WinterSun", "NPC array modified");
         }
      }

      synchronized (GameWorld.stateLock) {
         this.players = GameWorld.getPlayers();
         for (this.playerIndex = 0; this.playerIndex < this.players.length; this.playerIndex++) {
            // Fourth pass, for players whose health is not 0. Unlike the second pass, the skin
            // remap is applied to the tiles from base to base + 20.
            if ((this.currentPlayer = this.players[this.playerIndex]) != null && this.currentPlayer.getHealth() != 0.0) {
               Player player = this.currentPlayer;
               double playerX = player.posX;
               if (!(playerX < GameView.renderOriginX)) {
                  double playerY = player.posY;
                  if (!(playerY < GameView.renderOriginY)) {
                     this.spriteScratch.x = (float) (playerX - 0.5 - GameView.renderOriginX) * GameView.tileSize;
                     this.spriteScratch.y = (float) (this.gameView.screenHeight - (playerY - 0.75) + GameView.renderOriginY) * GameView.tileSize;
                     int tileId = player.getTileId();
                     boolean skinned;
                     if (this.currentPlayer.getColorTint() != null && this.currentPlayer.getColorTint().length() > 0 && tileId >= this.currentPlayer.getBaseTile() && tileId <= this.currentPlayer.getBaseTile() + 20) {
                        // Same slot formula as loadPlayerSprite: tile minus base tile plus skin
                        // slot.
                        tileId = this.currentPlayer.getTileId() - this.currentPlayer.getBaseTile() + this.currentPlayer.getSkinSlot();
                        skinned = true;
                     } else {
                        skinned = false;
                     }

                     this.spriteScratch.resourceId = tileId;
                     // Drawn only when the id is usable: untinted, or tinted with an allocated
                     // skin slot, and its texture past -2. As in the second pass, the skin test
                     // runs before the table is indexed.
                     if ((!skinned || this.currentPlayer.getSkinSlot() != -1) && textureIds[this.spriteScratch.resourceId] != -2) {
                        if (this.currentPlayer.getScale() < 0.9) {
                           this.spriteScratch.attachMesh(GameView.getGameView().halfTileQuad);
                           this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                           this.spriteScratch.draw(gl, cameraX + GameView.tileSize / 4, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                           this.spriteScratch.attachMesh(this.defaultRenderState);
                        } else if (this.currentPlayer.getScale() > 1.1) {
                           this.spriteScratch.attachMesh(GameView.getGameView().doubleTileQuad);
                           this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                           this.spriteScratch.draw(gl, cameraX - GameView.tileSize / 2, cameraY + GameView.tileSize / 4, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                           this.spriteScratch.attachMesh(this.defaultRenderState);
                        } else {
                           this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                           this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
                        }
                     } else if (skinned) {
                        this.loadPlayerSprite(this.currentPlayer);
                     } else {
                        this.spriteScratch.textureId = textureIds[this.spriteScratch.resourceId];
                        this.queueSpriteLoad(this.spriteScratch);
                     }

                     if (this.game.getSelectedCharacter() == this.currentPlayer) {
                        this.drawStatusBar(gl, this.currentPlayer.posX, this.currentPlayer.posY, false, this.currentPlayer);
                     }

                     if (this.game.isCharacterLoaded(this.currentPlayer) || this.showHealthBars) {
                        this.drawHealthBar(this.currentPlayer, gl, this.currentPlayer.posX, this.currentPlayer.posY);
                     }

                     Entity[] bubbles = this.currentPlayer.getBubbles();
                     this.currentEntities = bubbles;
                     if (bubbles != null) {
                        Player target = this.currentPlayer;
                        this.drawCharacterSprites(target, gl, bubbles, (float) (target.posX - 0.5 - GameView.renderOriginX) * GameView.tileSize, (float) (this.gameView.screenHeight - (target.posY - 0.75) + GameView.renderOriginY) * GameView.tileSize);
                     }
                  }
               }
            }
         }
      }

      // Looping ground decals come last, after every character; unlike the first decal pass they
      // are skipped when left of or below the render origin, and they expire through
      // removeLoopingDecal.
      try {
         for (this.groundDecalIndex = 0; this.groundDecalIndex < this.groundDecals.length; this.groundDecalIndex++) {
            this.lightLevelScale = 1.0F;
            Decal decal = this.groundDecals[this.groundDecalIndex];
            this.currentDecal = decal;
            float decalX = decal.x;
            if (!(decalX < GameView.renderOriginX)) {
               float decalY = decal.y;
               if (!(decalY < GameView.renderOriginY)) {
                  this.spriteScratch.x = (decalX - 1.0F - GameView.renderOriginX) * GameView.tileSize;
                  this.spriteScratch.y = (float) (this.gameView.screenHeight - (decalY - 1.25) + GameView.renderOriginY) * GameView.tileSize;
                  int resourceId = this.spriteScratch.resourceId = decal.tile;
                  if ((this.spriteScratch.textureId = textureIds[resourceId]) == -2) {
                     this.queueSpriteLoad(this.spriteScratch);
                  } else {
                     if (decal.fades) {
                        float remaining = decal.duration - this.worldTime;
                        if (remaining < 10000.0F && remaining >= 0.0F) {
                           this.lightLevelScale = remaining / 10000.0F;
                        } else if (remaining < 0.0F) {
                           this.lightLevelScale = 0.0F;
                        }
                     }

                     this.rotationAngle = 0.0F;
                     if (decal.flipped) {
                        this.rotationAngle = SystemClock.elapsedRealtime() / 5L % 360L;
                     }

                     Decal current = this.currentDecal;
                     if (current.strategy == Decal.STRATEGY_FIXED_ANGLE) {
                        this.rotationAngle = current.angleOffset;
                     }

                     if (this.worldTime > current.duration) {
                        GameWorld.removeLoopingDecal(current);
                     }

                     float angle = this.rotationAngle;
                     this.spriteScratch.drawRotated(gl, cameraX, cameraY, this.lightLevelScale, angle, this.viewWidth, this.viewHeight, angle != 0.0F);
                  }
               }
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws sleep icon 3901 0.3 tile right of and 1.4 tiles above the given position, queueing its
    * texture on first use.
    */
   public void drawSleepIcon(GL10 gl, double x, double y, boolean unused) {
      this.spriteScratch.x = (float) (x + 0.3 - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 1.4) + GameView.renderOriginY) * GameView.tileSize;
      this.spriteScratch.resourceId = 3901;
      if ((this.spriteScratch.textureId = textureIds[3901]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
   }

   /**
    * Draws a two-part marker whose left half sits one tile left of the right half. A character
    * with the local player's name uses 208 and 209, one named "Dangerous" uses 1 and 2 (tested
    * last, so it wins), and anyone else 3 and 4. Characters scaled above 1 raise both halves by
    * tileSize / 1.5, 21 px at tileSize 32.
    */
   public void drawStatusBar(GL10 gl, double x, double y, boolean unused, Actor character) {
      Player player = this.game.getConnection().getPlayer();
      int leftResource;
      int rightResource;
      if (player != null && character.getName().equals(player.getName())) {
         leftResource = 208;
         rightResource = 209;
      } else {
         leftResource = 3;
         rightResource = 4;
      }

      if (character.getName().equals("Dangerous")) {
         leftResource = 1;
         rightResource = 2;
      }

      int offset = character.getScale() > 1.0 ? (int) (GameView.tileSize / 1.5) : 0;
      this.spriteScratch.x = (float) (x - 1.0 - GameView.renderOriginX) * GameView.tileSize;
      double markerY = y - 0.75;
      float baseY = (float) (this.gameView.screenHeight - markerY + GameView.renderOriginY) * GameView.tileSize;
      float offsetY = offset;
      this.spriteScratch.y = baseY + offsetY;
      this.spriteScratch.resourceId = leftResource;
      if ((this.spriteScratch.textureId = textureIds[leftResource]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
      } else {
         this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
      }

      this.spriteScratch.x = (float) (x - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - markerY + GameView.renderOriginY) * GameView.tileSize + offsetY;
      this.spriteScratch.resourceId = rightResource;
      if ((this.spriteScratch.textureId = textureIds[rightResource]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
   }

   /**
    * Picks one of six bar sprites by whole-number health percent, later tests overriding earlier
    * ones: 90 and above 3962, 70 to 89 3983, 50 to 69 3969, 35 to 49 3990, 15 to 34 3976, under 15
    * 3997. For example, 40 of 100 gives 40 percent and sprite 3990. The bar sits about 0.9 tile
    * above the position, or 1.9 for characters scaled above 1.1.
    */
   public void drawHealthBar(Actor character, GL10 gl, double x, double y) {
      // Hidden characters at 0 health and characters without a bar draw nothing.
      if (character.getHealth() == 0.0 && character.isHidden() || !character.hasHealthBar()) {
         return;
      }

      int percent = (int) (character.getHealth() / character.getMaxHealth() * 100.0);
      int resourceId;
      if (percent < 90) {
         resourceId = 3983;
      } else {
         resourceId = 3962;
      }

      if (percent < 70) {
         resourceId = 3969;
      }

      if (percent < 50) {
         resourceId = 3990;
      }

      if (percent < 35) {
         resourceId = 3976;
      }

      if (percent < 15) {
         resourceId = 3997;
      }

      this.spriteScratch.x = (float) (x - 0.5 - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 0.8999999761581421) + GameView.renderOriginY) * GameView.tileSize;
      this.spriteScratch.resourceId = resourceId;
      this.spriteScratch.textureId = textureIds[resourceId];
      if (character.getScale() > 1.1) {
         this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 1.899999976158142) + GameView.renderOriginY) * GameView.tileSize;
      }

      if (textureIds[this.spriteScratch.resourceId] == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
   }

   /**
    * Draws weather particles in screen space (camera 0, 0) from the arrays GameWorld owns.
    * Weathers 1 and 4, the ones setWeather gives the rain track, draw the sparkle array; weather 2
    * draws snowflakes. Each group's first alpha stands for the whole group: a group keeps drawing
    * after its weather ends while that alpha is above 0, with setActive(false) applied, and snow
    * is not drawn until the sparkles' alpha reaches 0. Errors are logged and the frame goes on.
    */
   public final void drawWeatherEffects(GL10 gl) {
      try {
         // GameWorld is told of a weather change once, on the first frame that sees the new value.
         if (this.weatherType != this.previousWeather) {
            GameWorld.getInstance().onWeatherChanged();
            this.previousWeather = this.weatherType;
         }

         int weather = this.weatherType;
         if (weather != 1 && weather != 4 && !(this.sparkles[0].alpha > 0.0F)) {
            if (weather == 2 || this.snowflakes[0].alpha > 0.0F) {
               if (weather != 2) {
                  Snowflake.setActive(false);
               } else {
                  Snowflake.setActive(true);
               }

               try {
                  if (this.snowflakes[0].alpha != 0.0F) {
                     for (this.snowflakeIndex = 0; this.snowflakeIndex < this.snowflakes.length; this.snowflakeIndex++) {
                        Snowflake flake = this.snowflakes[this.snowflakeIndex];
                        this.currentSnowflake = flake;
                        this.spriteScratch.x = flake.x;
                        this.spriteScratch.y = flake.y;
                        int resourceId = this.spriteScratch.resourceId = flake.tile;
                        if ((this.spriteScratch.textureId = textureIds[resourceId]) == -2) {
                           this.queueSpriteLoad(this.spriteScratch);
                        } else {
                           // Flakes spin at one degree per 10 ms, each offset 10 degrees from the
                           // one before it.
                           this.spriteScratch.drawRotated(gl, 0.0F, 0.0F, flake.alpha, this.worldTime % 3600L / 10.0F + this.snowflakeIndex * 10, this.viewWidth, this.viewHeight, true);
                        }
                     }
                  }
               } catch (Throwable e) {
                  e.printStackTrace();
               }
            }
         } else {
            if (weather != 1 && weather != 4) {
               Sparkle.setActive(false);
            } else {
               Sparkle.setActive(true);
            }

            try {
               if (this.sparkles[0].alpha != 0.0F) {
                  // Every drop shares texture 3897, so it is checked once: when loaded every drop
                  // is drawn and the method returns, otherwise it is queued and nothing is drawn.
                  this.spriteScratch.resourceId = 3897;
                  if ((this.spriteScratch.textureId = textureIds[3897]) != -2) {
                     for (this.sparkleIndex = 0; this.sparkleIndex < this.sparkles.length; this.sparkleIndex++) {
                        Sparkle drop = this.sparkles[this.sparkleIndex];
                        this.currentSparkle = drop;
                        this.spriteScratch.x = drop.x;
                        this.spriteScratch.y = drop.y;
                        // Drops lean with scrolling by scrollSpeed / 24 degrees.
                        this.spriteScratch.draw(gl, 0.0F, 0.0F, drop.alpha, -(GameView.scrollSpeed / 24.0F), this.viewWidth, this.viewHeight);
                     }

                     return;
                  }

                  this.queueSpriteLoad(this.spriteScratch);
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      } catch (Throwable e) {
         DebugLog.logError(e);
      }
   }

   /**
    * Weather 3 follows the snow pattern: leaves[0].alpha stands for the group, drawing continues
    * while it is above 0, and every leaf uses texture 3899 in screen space.
    */
   public final void drawLeaves(GL10 gl) {
      int weather = this.weatherType;
      if (weather == 3 || this.leaves[0].alpha > 0.0F) {
         if (weather != 3) {
            Leaf.setActive(false);
         } else {
            Leaf.setActive(true);
         }

         try {
            if (this.leaves[0].alpha != 0.0F) {
               for (this.leafIndex = 0; this.leafIndex < this.leaves.length; this.leafIndex++) {
                  Leaf leaf = this.leaves[this.leafIndex];
                  this.currentLeaf = leaf;
                  this.spriteScratch.x = leaf.x;
                  this.spriteScratch.y = leaf.y;
                  this.spriteScratch.resourceId = 3899;
                  this.spriteScratch.textureId = textureIds[3899];
                  if (textureIds[this.spriteScratch.resourceId] == -2) {
                     this.queueSpriteLoad(this.spriteScratch);
                  } else {
                     this.spriteScratch.draw(gl, 0.0F, 0.0F, this.currentLeaf.alpha, 0.0F, this.viewWidth, this.viewHeight);
                  }
               }
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Drops every tint channel to -10 and the threshold to 10, so a check runs within about 11
    * frames and the scheme fades up from near black; lastMusicKind goes back to -1.
    */
   public void resetAtmosphere() {
      this.setTargetTint(-10, -10, -10, -10);
      this.musicRefreshThreshold = 10;
      this.lastMusicKind = -1;
   }

   /**
    * Renders one bubble's text into a new GL texture and returns its name, or -1 when context or
    * gl is null. The bitmap is the entity's baseSize by tileSize, scaled by 3 above density 3, by
    * 2 above 1.5 and by 1 otherwise, so at density 2 a 100 by 20 bubble becomes 200 by 40. Each
    * line is drawn twice, stroke then fill, for an outline. Errors after the texture is generated
    * are logged and the name is still returned.
    */
   public final int createTextTexture(TextRequest request, Context context, GL10 gl, int slot) {
      int textureId = -1;
      if (context != null && gl != null) {
         gl.glPushMatrix();
         gl.glLoadIdentity();
         try {
            gl.glGenTextures(1, this.singleIdBuffer, 0);
            textureId = this.singleIdBuffer[0];
            gl.glBindTexture(3553, textureId);
            gl.glTexParameterf(3553, 10241, 9728.0F);
            gl.glTexParameterf(3553, 10240, 9729.0F);
            gl.glTexParameterf(3553, 10242, 33071.0F);
            gl.glTexParameterf(3553, 10243, 33071.0F);
            gl.glTexEnvf(8960, 8704, 7681.0F);
            float scale = this.uiScale;
            Bitmap bitmap;
            if (scale > 3.0F) {
               Entity entity = request.entity;
               bitmap = Bitmap.createBitmap(entity.baseSize * 3, entity.tileSize * 3, Bitmap.Config.ARGB_4444);
            } else if (scale > 1.5) {
               Entity entity = request.entity;
               bitmap = Bitmap.createBitmap(entity.baseSize * 2, entity.tileSize * 2, Bitmap.Config.ARGB_4444);
            } else {
               Entity entity = request.entity;
               bitmap = Bitmap.createBitmap(entity.baseSize, entity.tileSize, Bitmap.Config.ARGB_4444);
            }

            Canvas canvas = new Canvas(bitmap);
            // Style 0 and other styles fill in yellow, or red when the entity colour equals
            // Color.RED (-65536).
            Paint textPaint = yellowPaint;
            if (request.entity.color == -65536) {
               textPaint = redPaint;
            }

            Paint outline = strokePaint;
            // The height of a sample string serves as the line height that stacks the two lines of
            // style 1.
            outline.getTextBounds("Testing", 0, 7, this.titleBounds);
            int centreX = bitmap.getWidth() / 2;
            Entity entity = request.entity;
            int style = entity.state;
            // Style 1 wraps at 24 characters and shows at most two lines in cyan, the second
            // ending in "...".
            if (style == 1) {
               String[] lines = AppUtils.wrapText(entity.name, 24);
               String secondLine = "";
               String firstLine;
               if (lines.length > 0) {
                  firstLine = lines[0];
               } else {
                  firstLine = "";
               }

               if (lines.length > 1) {
                  secondLine = lines[1] + "...";
               }

               outline.getTextBounds(firstLine, 0, firstLine.length(), this.textBoundsTmp);
               if (secondLine.length() > 0) {
                  canvas.drawText(firstLine, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.titleBounds.height() * 2, outline);
                  canvas.drawText(firstLine, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.titleBounds.height() * 2, cyanPaint);
                  outline.getTextBounds(secondLine, 0, secondLine.length(), this.textBoundsTmp);
                  canvas.drawText(secondLine, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.titleBounds.height(), outline);
                  canvas.drawText(secondLine, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.titleBounds.height(), cyanPaint);
               } else {
                  canvas.drawText(firstLine, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.titleBounds.height(), outline);
                  canvas.drawText(firstLine, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.titleBounds.height(), cyanPaint);
               }
            } else if (style == 2) {
               // Style 2 filters profanity, cuts names over 24 characters to 20 plus "...", and
               // fills in the entity's own colour through greenPaint.
               String name = SwearFilter.filterProfanity(entity.name, false);
               if (name.length() > 24) {
                  name = name.substring(0, 20) + "...";
               }

               outline.getTextBounds(name, 0, name.length(), this.textBoundsTmp);
               canvas.drawText(name, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.uiScale * 4.0F, outline);
               greenPaint.setColor(request.entity.color);
               canvas.drawText(name, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.uiScale * 4.0F, greenPaint);
            } else {
               String text = entity.name;
               blackStrokePaint.getTextBounds(text, 0, text.length(), this.textBoundsTmp);
               canvas.drawText(request.entity.name, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.uiScale * 4.0F, blackStrokePaint);
               canvas.drawText(request.entity.name, centreX - this.textBoundsTmp.width() / 2, bitmap.getHeight() - this.uiScale * 4.0F, textPaint);
            }

            GLUtils.texImage2D(3553, 0, bitmap, 0);
            // The crop rectangle starts at the bottom row with a negative height, so glDrawTex
            // shows the top-down bitmap upright.
            int[] crop = this.cropBuffer;
            crop[0] = 0;
            crop[1] = bitmap.getHeight();
            this.cropBuffer[2] = bitmap.getWidth();
            this.cropBuffer[3] = -bitmap.getHeight();
            ((GL11) gl).glTexParameteriv(3553, 35741, this.cropBuffer, 0);
            int error = gl.glGetError();
            if (error != 0) {
               Log.e("SpriteMethodTest", "Texture Load GLError: (1283=power of 2 size problem?)" + error + "  " + slot + "  " + bitmap.getWidth() + "  " + bitmap.getHeight());
            }

            // The pixels now live in the GL texture, so the bitmap is recycled at once.
            bitmap.recycle();
         } catch (Throwable e) {
            DebugLog.logError(e);
         }

         gl.glPopMatrix();
         return textureId;
      }

      Log.e("WinterSun", "context or gl null for resource:" + slot);
      return -1;
   }

   public int getDayPeriod() {
      long time = timeOfDay;
      if (time >= 0L && time < 1800L) {
         return 1;
      }

      if (time >= 1800L && time < 4000L) {
         return 2;
      }

      return 0;
   }

   public int getForcedTimeOfDay() {
      return this.forcedTimeOfDay;
   }

   /**
    * Every scheme method follows this pattern: fadeTowardTargets steps the tint once. If nothing
    * moved and the call is not immediate, the fade has settled, so the threshold goes to 100 and
    * the tracks are left as they are; otherwise the tracks are set and the counter to 98, bringing
    * the next step four frames later. Here the target is 90 on every channel with every track
    * cleared.
    */
   public void playSilence(boolean immediate) {
      if (!this.fadeTowardTargets(90, 90, 90, 90, immediate) && !immediate) {
         this.musicRefreshThreshold = 100;
         return;
      }

      this.musicTrack = null;
      this.weatherTrack = null;
      this.ambientTrack = null;
      this.musicCheckCounter = 98;
   }

   /**
    * Same tint target as silence, with the wind track at volume 0.07.
    */
   public void playWindMusic(boolean immediate) {
      if (!this.fadeTowardTargets(90, 90, 90, 90, immediate) && !immediate) {
         this.musicRefreshThreshold = 100;
         return;
      }

      this.musicTrack = "howlingWind1.mp3";
      this.musicVolume = 0.07F;
      this.weatherTrack = null;
      this.ambientTrack = null;
      this.musicCheckCounter = 98;
   }

   /**
    * Configures the nine shared paints. All text is 14 times display density (28 px at density 2)
    * with a 0.8 horizontal scale, and each setTypeface with the game font replaces the bold
    * default set just before it. The two stroke paints are 4 px black outlines drawn under the
    * fills. A full texture reload is requested because text textures are baked with these paints.
    */
   public void initPaints() {
      WinterSun.getInstance();
      this.typeface = WinterSun.gameTypeface;
      this.requestTextureReload();
      Paint.Style fill = Paint.Style.FILL;
      boldWhitePaint.setStyle(fill);
      boldWhitePaint.setColor(-1);
      boldWhitePaint.setTextScaleX(0.8F);
      boldWhitePaint.setTypeface(Typeface.defaultFromStyle(1));
      boldWhitePaint.setTextSize(this.uiScale * 14.0F);
      boldWhitePaint.setAntiAlias(true);
      boldWhitePaint.setTypeface(this.typeface);
      yellowPaint.setStyle(fill);
      yellowPaint.setColor(-256);
      yellowPaint.setTextScaleX(0.8F);
      yellowPaint.setTypeface(Typeface.defaultFromStyle(1));
      yellowPaint.setTextSize(this.uiScale * 14.0F);
      yellowPaint.setAntiAlias(true);
      yellowPaint.setTypeface(this.typeface);
      whitePaint.setStyle(fill);
      whitePaint.setColor(-1);
      whitePaint.setTextScaleX(0.8F);
      whitePaint.setTypeface(Typeface.defaultFromStyle(1));
      whitePaint.setTextSize(this.uiScale * 14.0F);
      whitePaint.setAntiAlias(true);
      whitePaint.setTypeface(this.typeface);
      cyanPaint.setStyle(fill);
      cyanPaint.setColor(Color.rgb(128, 255, 255));
      cyanPaint.setTextScaleX(0.8F);
      cyanPaint.setTypeface(Typeface.defaultFromStyle(1));
      cyanPaint.setTextSize(this.uiScale * 14.0F);
      cyanPaint.setAntiAlias(true);
      cyanPaint.setTypeface(this.typeface);
      greenPaint.setStyle(fill);
      greenPaint.setColor(Color.rgb(128, 255, 128));
      greenPaint.setTextScaleX(0.8F);
      greenPaint.setTypeface(Typeface.defaultFromStyle(1));
      greenPaint.setTextSize(this.uiScale * 14.0F);
      greenPaint.setAntiAlias(true);
      greenPaint.setTypeface(this.typeface);
      warningPaint.setStyle(fill);
      warningPaint.setColor(Color.rgb(255, 64, 64));
      warningPaint.setTextScaleX(0.8F);
      warningPaint.setTypeface(Typeface.defaultFromStyle(1));
      warningPaint.setTextSize(this.uiScale * 14.0F);
      warningPaint.setAntiAlias(true);
      warningPaint.setTypeface(this.typeface);
      Paint.Style stroke = Paint.Style.STROKE;
      strokePaint.setStyle(stroke);
      strokePaint.setStrokeWidth(4.0F);
      strokePaint.setColor(-16777216);
      strokePaint.setTextScaleX(0.8F);
      strokePaint.setTypeface(Typeface.defaultFromStyle(1));
      strokePaint.setTextSize(this.uiScale * 14.0F);
      strokePaint.setAntiAlias(true);
      strokePaint.setTypeface(this.typeface);
      redPaint.setStyle(fill);
      redPaint.setColor(Color.rgb(255, 64, 64));
      redPaint.setTextScaleX(0.8F);
      redPaint.setTypeface(Typeface.defaultFromStyle(1));
      redPaint.setTextSize(this.uiScale * 14.0F);
      redPaint.setAntiAlias(true);
      redPaint.setTypeface(this.typeface);
      blackStrokePaint.setStyle(stroke);
      blackStrokePaint.setStrokeWidth(4.0F);
      blackStrokePaint.setColor(-16777216);
      blackStrokePaint.setTextScaleX(0.8F);
      blackStrokePaint.setTypeface(Typeface.defaultFromStyle(1));
      blackStrokePaint.setTextSize(this.uiScale * 14.0F);
      blackStrokePaint.setAntiAlias(true);
      blackStrokePaint.setTypeface(this.typeface);
   }

   /**
    * Warm tint (80, 75, 70, 100) with the bustle and pub tracks.
    */
   public void playPubMusic(boolean immediate) {
      if (!this.fadeTowardTargets(80, 75, 70, 100, immediate) && !immediate) {
         this.musicRefreshThreshold = 100;
         return;
      }

      this.musicTrack = "bustle.mp3";
      this.musicVolume = 0.4F;
      this.weatherTrack = null;
      this.ambientTrack = "pub.mp3";
      this.musicCheckCounter = 98;
   }

   /**
    * True while text requests wait or a full reload is due; queued tile loads are not counted.
    */
   public boolean hasPendingTextures() {
      return pendingTexts.size() > 0 || this.needsTextureReload;
   }

   /**
    * Red-heavy tint (100, 40, 40, 90) with the underworld track at full volume.
    */
   public void playUnderworldMusic(boolean immediate) {
      if (!this.fadeTowardTargets(100, 40, 40, 90, immediate) && !immediate) {
         this.musicRefreshThreshold = 100;
         return;
      }

      this.musicTrack = "underworld.mp3";
      this.musicVolume = 1.0F;
      this.weatherTrack = null;
      this.ambientTrack = null;
      this.musicCheckCounter = 98;
   }

   /**
    * Writes the tint at once with no fade; these are the current values that fadeTowardTargets
    * later steps from.
    */
   public void setTargetTint(int red, int green, int blue, int alpha) {
      tintAlpha = alpha;
      tintRed = red;
      tintGreen = green;
      tintBlue = blue;
   }

   /**
    * Moves each of the four tint channels one fadeSpeed step toward its target, snapping when
    * within a step: at fadeSpeed 1, alpha 30 toward 100 becomes 31 and 99 becomes 100. Returns
    * true if any channel moved. An immediate call sets the tint to the targets and returns true. A
    * pending lightning frame also snaps all channels, after the steps are taken.
    */
   public final boolean fadeTowardTargets(int red, int green, int blue, int alpha, boolean immediate) {
      this.fadeChanged = false;
      int currentAlpha = tintAlpha;
      if (currentAlpha < alpha) {
         if (Math.abs(currentAlpha - alpha) <= this.fadeSpeed) {
            tintAlpha = alpha;
         } else {
            tintAlpha += this.fadeSpeed;
         }

         this.fadeChanged = true;
      } else if (currentAlpha > alpha) {
         if (Math.abs(currentAlpha - alpha) <= this.fadeSpeed) {
            tintAlpha = alpha;
         } else {
            tintAlpha -= this.fadeSpeed;
         }

         this.fadeChanged = true;
      }

      int currentRed = tintRed;
      if (currentRed < red) {
         if (Math.abs(currentRed - red) <= this.fadeSpeed) {
            tintRed = red;
         } else {
            tintRed += this.fadeSpeed;
         }

         this.fadeChanged = true;
      } else if (currentRed > red) {
         if (Math.abs(currentRed - red) <= this.fadeSpeed) {
            tintRed = red;
         } else {
            tintRed -= this.fadeSpeed;
         }

         this.fadeChanged = true;
      }

      int currentGreen = tintGreen;
      if (currentGreen < green) {
         if (Math.abs(currentGreen - green) <= this.fadeSpeed) {
            tintGreen = green;
         } else {
            tintGreen += this.fadeSpeed;
         }

         this.fadeChanged = true;
      } else if (currentGreen > green) {
         if (Math.abs(currentGreen - green) <= this.fadeSpeed) {
            tintGreen = green;
         } else {
            tintGreen -= this.fadeSpeed;
         }

         this.fadeChanged = true;
      }

      int currentBlue = tintBlue;
      if (currentBlue < blue) {
         if (Math.abs(currentBlue - blue) <= this.fadeSpeed) {
            tintBlue = blue;
         } else {
            tintBlue += this.fadeSpeed;
         }

         this.fadeChanged = true;
      } else if (currentBlue > blue) {
         if (Math.abs(currentBlue - blue) <= this.fadeSpeed) {
            tintBlue = blue;
         } else {
            tintBlue -= this.fadeSpeed;
         }

         this.fadeChanged = true;
      }

      // Each call uses up one lightning frame; the snap does not count as a change in the return
      // value.
      int frames = this.lightningFrames;
      if (frames > 0) {
         this.lightningFrames = frames - 1;
         tintBlue = blue;
         tintRed = red;
         tintGreen = green;
         tintAlpha = alpha;
      }

      if (immediate) {
         this.setTargetTint(red, green, blue, alpha);
         return true;
      }

      if (this.fadeChanged || immediate) {
         this.gameView.requestRender();
      }

      return this.fadeChanged;
   }

   /**
    * Decodes one tile from the named tileset and uploads it as a new texture on texture unit 0,
    * returning the name for the caller to store in textureIds. The crop is flipped as in
    * createTextTexture. A missing tile returns 0 and an exception returns whatever name was
    * generated (-1 if none); since only -2 triggers queueing, such an id is not requested again
    * until the next full reload.
    */
   public final int loadTileTexture(Context context, GL10 gl, String tileset, int resourceId) {
      int textureId = -1;
      if (context != null && gl != null) {
         synchronized (gl) {
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glActiveTexture(33984);
            int result = 0;
            try {
               TileBitmap tile = TileLoader.loadTile(tileset, resourceId, false);
               if (tile == null) {
                  Log.e("WinterSun", "Texture not found1:" + resourceId);
               } else {
                  Bitmap tileBitmap = tile.bitmap;
                  // GL names are unsigned, so a name that reads as negative in Java is passed over
                  // and another generated.
                  while (textureId < 0) {
                     gl.glGenTextures(1, this.textureIdBuffer, 0);
                     textureId = this.textureIdBuffer[0];
                  }

                  gl.glBindTexture(3553, textureId);
                  // Linear filtering while the sidebar is open, nearest otherwise; the choice is
                  // fixed into each texture as it loads, so a toggle affects only textures loaded
                  // afterwards.
                  if (this.game.isSidebarOpen()) {
                     gl.glTexParameterf(3553, 10241, 9729.0F);
                     gl.glTexParameterf(3553, 10240, 9729.0F);
                  } else {
                     gl.glTexParameterf(3553, 10241, 9728.0F);
                     gl.glTexParameterf(3553, 10240, 9728.0F);
                  }

                  gl.glTexParameterf(3553, 10242, 33071.0F);
                  gl.glTexParameterf(3553, 10243, 33071.0F);
                  gl.glTexEnvf(8960, 8704, 7681.0F);
                  GLUtils.texImage2D(3553, 0, tileBitmap, 0);
                  int[] crop = this.cropBuffer;
                  crop[0] = 0;
                  crop[1] = tileBitmap.getHeight();
                  this.cropBuffer[2] = tileBitmap.getWidth();
                  this.cropBuffer[3] = -tileBitmap.getHeight();
                  ((GL11) gl).glTexParameteriv(3553, 35741, this.cropBuffer, 0);
                  tileBitmap.recycle();
                  result = textureId;
               }
            } catch (Throwable e) {
               Log.e("WinterSun", e.getMessage(), e);
               result = textureId;
            }

            gl.glPopMatrix();
            return result;
         }
      }

      Log.e("WinterSun", "context or gl null for resource:" + resourceId);
      return -1;
   }

   @Override
   public final int[] getConfigSpec() {
      // EGL attribute list asking for a depth size of 0 (EGL_DEPTH_SIZE 12325, value 0, closed by
      // EGL_NONE 12344), matching the depth test onSizeChanged turns off.
      return new int[]{12325, 0, 12344};
   }

   /**
    * Same upload as loadTileTexture, except the tile is first tinted with the player's skin
    * through AppUtils.applyColorTint and any GL error is logged with the bitmap's details;
    * onDrawFrame stores the result in the player's skin slot.
    */
   public final int loadPlayerTexture(Context context, GL10 gl, String tileset, int resourceId, int slot, String skin, Player player) {
      int textureId = -1;
      if (context != null && gl != null) {
         synchronized (gl) {
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glActiveTexture(33984);
            int result = 0;
            try {
               TileBitmap tile = TileLoader.loadTile(tileset, resourceId, false);
               if (tile == null) {
                  Log.e("WinterSun", "Texture not found2:" + resourceId);
               } else {
                  Bitmap bitmap = AppUtils.applyColorTint(tile.bitmap, skin, player);
                  while (textureId < 0) {
                     gl.glGenTextures(1, this.textureIdBuffer, 0);
                     textureId = this.textureIdBuffer[0];
                  }

                  gl.glBindTexture(3553, textureId);
                  if (this.game.isSidebarOpen()) {
                     gl.glTexParameterf(3553, 10241, 9729.0F);
                     gl.glTexParameterf(3553, 10240, 9729.0F);
                  } else {
                     gl.glTexParameterf(3553, 10241, 9728.0F);
                     gl.glTexParameterf(3553, 10240, 9728.0F);
                  }

                  gl.glTexParameterf(3553, 10242, 33071.0F);
                  gl.glTexParameterf(3553, 10243, 33071.0F);
                  gl.glTexEnvf(8960, 8704, 7681.0F);
                  GLUtils.texImage2D(3553, 0, bitmap, 0);
                  int error = gl.glGetError();
                  if (error != 0) {
                     Log.e("SpriteMethodTest", "Texture Load GLError: " + error + "  " + resourceId + "  " + bitmap.getDensity() + "  " + bitmap.getHeight() + "  " + bitmap.getWidth() + "  " + bitmap.getConfig().toString());
                  }

                  int[] crop = this.cropBuffer;
                  crop[0] = 0;
                  crop[1] = bitmap.getHeight();
                  this.cropBuffer[2] = bitmap.getWidth();
                  this.cropBuffer[3] = -bitmap.getHeight();
                  ((GL11) gl).glTexParameteriv(3553, 35741, this.cropBuffer, 0);
                  bitmap.recycle();
                  result = textureId;
               }
            } catch (Throwable e) {
               Log.e("WinterSun", e.getMessage(), e);
               result = textureId;
            }

            gl.glPopMatrix();
            return result;
         }
      }

      Log.e("WinterSun", "context or gl null for resource:" + resourceId);
      return -1;
   }

   @Override
   public final void shutdown(GL10 gl) {
      // Issues a delete for each of the 19000 table entries, one call per entry, then releases
      // GameView's textures when the overlay is on.
      for (int i = 0; i < textureIds.length; i++) {
         gl.glDeleteTextures(1, new int[]{textureIds[i]}, 0);
      }

      if (this.overlayEnabled) {
         GameView.getGameView().releaseTextures(gl);
      }
   }

   @Override
   public final void onSizeChanged(GL10 gl, int width, int height) {
      // Sets a pixel-space orthographic projection with the origin at the bottom left and depth 0
      // to 1, plus the fixed state the sprite passes assume: dithering, depth test and culling
      // off; blending, texturing, lighting with GL_LIGHT0, normalisation and colour material on;
      // vertex and texture-coordinate arrays enabled. glColor4x takes 16.16 fixed point, so 65536
      // is full white. Clearing initialized makes the next frame rebuild the offscreen targets at
      // this size.
      gl.glViewport(0, 0, width, height);
      gl.glMatrixMode(5889);
      gl.glLoadIdentity();
      gl.glOrthof(0.0F, width, 0.0F, height, 0.0F, 1.0F);
      gl.glDisable(3024);
      gl.glShadeModel(7425);
      gl.glEnable(3042);
      gl.glColor4x(65536, 65536, 65536, 65536);
      gl.glEnable(3553);
      gl.glEnable(2896);
      gl.glEnable(16384);
      gl.glEnable(2977);
      gl.glEnable(2903);
      gl.glDisable(2929);
      gl.glDisable(2884);
      gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      gl.glEnableClientState(32888);
      gl.glEnableClientState(32884);
      this.screenWidth = width;
      this.screenHeight = height;
      this.initialized = false;
   }

   /**
    * Ranges are tested in order and the first match wins: up to 1700 is night, 1700 to 1900 a warm
    * middle tint, up to 4800 daylight, to 5100 a sunset tint, and after that night again.
    */
   public void playDayNightMusic(boolean immediate) {
      long time = timeOfDay;
      if (time <= 1700L) {
         if (!this.fadeTowardTargets(20, 20, 37, 30, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "night.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = "music_night.mp3";
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 1700L && time <= 1900L) {
         if (!this.fadeTowardTargets(40, 40, 30, 50, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "daytime.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = "music_daytime.mp3";
         this.musicCheckCounter = 98;
         return;
      }

      // Weather 4 raises the level: 100 - (-20) = 120 on every channel.
      if (time > 1800L && time <= 4800L) {
         int level = 100 - (this.weatherType == 4 ? -20 : 0);
         if (!this.fadeTowardTargets(level, level, level, level, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "daytime.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = "music_daytime.mp3";
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 4800L && time <= 5100L) {
         if (!this.fadeTowardTargets(90, 80, 65, 40, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "daytime.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = "music_daytime.mp3";
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 5100L) {
         if (!this.fadeTowardTargets(20, 20, 37, 30, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "night.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = "music_night.mp3";
         this.musicCheckCounter = 98;
      }
   }

   @Override
   public final void drawSprites(GL10 gl, GLSprite[] sprites) {
      this.checkFramebufferSupport(gl);
      GameView view = this.gameView;
      int extent = this.mapExtent = view.screenWidth;
      int mapHeight = view.screenHeight;
      if (mapHeight > extent) {
         this.mapExtent = mapHeight;
      }

      float width = view.getWidth();
      float height = this.gameView.getHeight();
      synchronized (OVERLAY_LOCK) {
         if (sprites != null) {
            for (GLSprite sprite : sprites) {
               int textureId = sprite.textureId;
               this.currentSprite = sprite;
               if (textureId > 0) {
                  this.spriteAlpha = 1.0F;
                  sprite.draw(gl, cameraX, cameraY, 1.0F, 0.0F, width, height);
               } else if (textureId == -2) {
                  this.queueSpriteLoad(sprite);
               }
            }
         }
      }
   }

   /**
    * Queues all sixteen light textures and marks them -1 so queueSpriteLoad does not queue them a
    * second time.
    */
   public void initLightTextures() {
      for (int i = 0; i < LIGHT_SPRITE_IDS.length; i++) {
         pendingLoads.add(new StringIntPair("lights", LIGHT_SPRITE_IDS[i]));
         textureIds[LIGHT_SPRITE_IDS[i]] = -1;
      }
   }

   @Override
   public final void surfaceCreated(GL10 gl) {
      gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      gl.glShadeModel(7425);
      gl.glEnable(3553);
      gl.glDisable(3024);
      gl.glEnable(3042);
      gl.glDisable(2884);
      gl.glEnable(2903);
      gl.glEnable(2896);
      gl.glEnable(16384);
      gl.glDisable(2929);
      gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      // Targets from an earlier size are deleted first; onSurfaceCreated zeroes fboA after a new
      // context, so names from a lost context are not deleted.
      if (this.fboA != 0) {
         ((GL11ExtensionPack) gl).glDeleteFramebuffersOES(2, new int[]{this.fboA, this.fboB}, 0);
         gl.glDeleteTextures(2, new int[]{this.texA, this.texB}, 0);
      }

      int textureA = this.texA = this.createRenderTexture(gl, this.screenWidth, this.screenHeight);
      this.fboA = this.createFramebuffer(gl, this.screenWidth, this.screenHeight, textureA);
      int textureB = this.texB = this.createRenderTexture(gl, this.screenWidth, this.screenHeight);
      this.fboB = this.createFramebuffer(gl, this.screenWidth, this.screenHeight, textureB);
   }

   /**
    * Queues the fixed map tiles with a null tileset, resolved to the current map's tile directory
    * at load time, and marks them -1.
    */
   public void initTileTextures() {
      for (int i = 0; i < TILE_SPRITE_IDS.length; i++) {
         pendingLoads.add(new StringIntPair(null, TILE_SPRITE_IDS[i]));
         textureIds[TILE_SPRITE_IDS[i]] = -1;
      }
   }

   /**
    * Synchronized on the renderer; when all 300 slots are full the particle is dropped.
    */
   public synchronized void addParticle(Particle particle) {
      for (int i = 0; i < this.particles.length; i++) {
         if (this.particles[i] == null) {
            this.particles[i] = particle;
            return;
         }
      }
   }

   /**
    * Ensures the player's current tile is queued, allocating the player's skin range first if
    * needed. Nothing happens while a reload is pending, because the reload resets every skin slot.
    * Each player gets a contiguous block from 16000 + nextTextureSlot: a first player with 21 skin
    * tiles takes 16000 to 16020 and the next starts at 16021.
    */
   public final void loadPlayerSprite(Player player) {
      if (!this.needsTextureReload) {
         synchronized (TEXTURE_LOCK) {
            synchronized (player) {
               if (player.getSkinSlot() == -1) {
                  player.setSkinSlot(this.nextTextureSlot + 16000);
                  this.nextTextureSlot += player.getSkinTileCount();
               }
            }
         }

         int tileId = player.getTileId();
         int slot = tileId - player.getBaseTile() + player.getSkinSlot();
         boolean plainTile;
         // Tiles from base to base + 20 map into the skin range. For example, base 700, tile 705
         // and skin slot 16040 give slot 16045. Any other tile loads plainly from the map tileset.
         if (tileId >= player.getBaseTile() && tileId <= player.getBaseTile() + 20) {
            plainTile = false;
         } else {
            plainTile = true;
            slot = tileId;
         }

         // Tinted tiles are queued as PlayerInfo carrying the original tile id, from which
         // onDrawFrame recomputes the slot; plain tiles load into their own id. The slot is marked
         // -1 so only one load is queued.
         synchronized (textureIds) {
            if (textureIds[slot] == -2) {
               if (plainTile) {
                  pendingLoads.add(new StringIntPair(this.gameView.mapConfig.tileDir, slot));
               } else {
                  pendingLoads.add(new PlayerInfo(this.gameView.mapConfig.tileDir, tileId, player));
               }

               textureIds[slot] = -1;
            }
         }
      }
   }

   /**
    * Sends the chosen tracks to SoundManager: musicTrack to playAmbience at musicVolume,
    * ambientTrack to playMusic and weatherTrack to playEnvironment. A ghost local player replaces
    * the music with a storm track and clears the others, and on the main menu the ambient track
    * becomes the menu theme.
    */
   public void updateMusic() {
      if (this.gameState.getLocalPlayer() != null && this.gameState.getLocalPlayer().isGhost()) {
         this.musicTrack = "windsnowstorm.mp3";
         this.musicVolume = 1.0F;
         this.weatherTrack = null;
         this.ambientTrack = null;
      }

      SoundManager.getInstance().playAmbience(this.musicTrack, this.musicVolume);
      if (WinterSun.getInstance().isMainMenu()) {
         this.ambientTrack = "main.mp3";
         this.weatherTrack = null;
      }

      SoundManager.getInstance().playMusic(this.ambientTrack);
      SoundManager.getInstance().playEnvironment(this.weatherTrack);
   }

   /**
    * Queues the sprite's resource id from the current map's tileset if its entry is -2, marking
    * both the entry and the sprite -1 so the request is made once. Locks the table array, as
    * loadPlayerSprite does, and does nothing while a full reload is pending.
    */
   public final void queueSpriteLoad(GLSprite sprite) {
      if (!this.needsTextureReload) {
         int resourceId = sprite.resourceId;
         synchronized (textureIds) {
            if (textureIds[resourceId] == -2) {
               pendingLoads.add(new StringIntPair(this.gameView.mapConfig.tileDir, resourceId));
               sprite.textureId = -1;
               textureIds[resourceId] = -1;
            }
         }
      }
   }

   /**
    * True when any colour channel or the light level is positive. onDrawFrame uses it to cap loads
    * per frame; once a pause has faded the tint to 0 and the light below 0 it gives false, and the
    * whole queue loads in one frame.
    */
   public boolean hasTint() {
      return tintBlue > 0 || tintRed > 0 || tintGreen > 0 || lightLevel > 0.0F;
   }

   /**
    * Draws a glow five tiles wide plus flicker, centred on the tile; seed % 4 picks the texture, 1
    * giving 11002, 2 giving 11003, 3 giving 11001 and 0 giving 11009.
    */
   public void drawFlameSprite(GL11Ext ext, int seed, GLSprite sprite) {
      float size = this.flickerValue * (GameView.tileSize / 6.0F) + GameView.tileSize * 5;
      float half = size / 2.0F;
      GL10 gl = (GL10) ext;
      gl.glBlendFunc(1, 771);
      int variant = seed % 4;
      if (variant == 1) {
         bindTextureSlot(gl, 11002);
      } else if (variant == 2) {
         bindTextureSlot(gl, 11003);
      } else if (variant == 3) {
         bindTextureSlot(gl, 11001);
      } else {
         bindTextureSlot(gl, 11009);
      }

      ext.glDrawTexfOES(sprite.x + cameraX + this.halfTileSize - half, sprite.y + cameraY + this.halfTileSize - half, 0.0F, size, size);
   }

   /**
    * Day/night tint and tracks, with the ambient track replaced only on an immediate change.
    */
   public void playArutolEntranceMusic(boolean immediate) {
      this.playDayNightMusic(immediate);
      if (immediate) {
         this.ambientTrack = "arutollentrance.mp3";
      }
   }

   /**
    * Re-reads GameView's default mesh into spriteScratch and into defaultRenderState, which the
    * helpers restore after temporary quads.
    */
   public void refreshOverlayTarget() {
      this.spriteScratch.attachMesh(GameView.getGameView().getDefaultRenderState());
      this.defaultRenderState = GameView.getGameView().getDefaultRenderState();
   }

   /**
    * On the main menu the tint is (10, 20, 30, 80) with the menu theme; elsewhere a red (80, 30,
    * 40, 90) with battle music.
    */
   public void playBattleOrMainMusic(boolean immediate) {
      if (WinterSun.getInstance().isMainMenu()) {
         if (!this.fadeTowardTargets(10, 20, 30, 80, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = null;
         this.musicVolume = 1.0F;
         this.weatherTrack = null;
         this.ambientTrack = "main.mp3";
         this.musicCheckCounter = 98;
         return;
      }

      if (!this.fadeTowardTargets(80, 30, 40, 90, immediate) && !immediate) {
         this.musicRefreshThreshold = 100;
         return;
      }

      this.musicTrack = "battle.mp3";
      this.musicVolume = 1.0F;
      this.weatherTrack = null;
      this.ambientTrack = null;
      this.musicCheckCounter = 98;
   }

   public void setPaused(boolean paused) {
      this.paused = paused;
   }

   public void setShowHealthBars(boolean showHealthBars) {
      this.showHealthBars = showHealthBars;
   }

   public void setForceDraw(boolean forceDraw) {
      this.forceDraw = forceDraw;
   }

   /**
    * Reads the GL_EXTENSIONS string (7939) once and enables the offscreen passes if it lists
    * GL_OES_framebuffer_object.
    */
   public final void checkFramebufferSupport(GL10 gl) {
      if (!this.extensionsChecked) {
         this.extensionsChecked = true;
         if (gl.glGetString(7939).contains("GL_OES_framebuffer_object")) {
            this.supportsFramebuffers = true;
         }
      }
   }

   /**
    * A threshold of -10 makes the next frame's check apply the new time.
    */
   public void setForcedTimeOfDay(int forcedTimeOfDay) {
      this.forcedTimeOfDay = forcedTimeOfDay;
      this.musicRefreshThreshold = -10;
   }

   /**
    * Only sets the flag; onDrawFrame does the rebuild on the GL thread at the start of the next
    * frame.
    */
   public final void requestTextureReload() {
      this.needsTextureReload = true;
   }

   public void setLightLevel(float level) {
      lightLevel = level;
   }

   public void triggerLightning() {
      this.lightningFrames = 10;
   }

   @Override
   public final void onDrawFrame(GL10 gl) {
      // Loaders and the composite bind textures directly, so the bind cache starts every frame
      // empty.
      boundTextureId = -1;
      try {
         long elapsed = (this.frameStartTime = SystemClock.elapsedRealtime()) - this.lastFrameStart;
         this.lastFrameDelta = elapsed;
         if (this.powerSaveMode && !this.paused && elapsed < 40L) {
            // power save caps the frame rate at about 25 frames a second
            Thread.sleep(Math.max(1L, 40L - elapsed));
         }

         this.lastFrameStart = SystemClock.elapsedRealtime();
         // Nothing to draw until GameView has layers; the lock is released in case this thread
         // still holds it.
         if (this.gameView.layers == null) {
            if (glLock.isHeldByCurrentThread()) {
               glLock.unlock();
            }

            return;
         }

         if (!this.initialized) {
            this.initialized = true;
            this.surfaceCreated(gl);
         }

         // Full reload: delete every loaded texture, mark every entry -2, clear the queue, restart
         // the skin range and drop every player's skin slot, all under TEXTURE_LOCK so
         // loadPlayerSprite cannot allocate meanwhile. The light and tile textures are then queued
         // again.
         if (this.needsTextureReload && textureIds != null) {
            synchronized (TEXTURE_LOCK) {
               pendingLoads.clear();
               for (int i = 0; i < textureIds.length; i++) {
                  int textureId = textureIds[i];
                  if (textureId > 0) {
                     this.deleteTextures(gl, new int[]{textureId});
                  }

                  textureIds[i] = -2;
               }

               this.needsTextureReload = false;
               this.nextTextureSlot = 0;
               Player[] currentPlayers = this.players;
               if (currentPlayers != null) {
                  synchronized (currentPlayers) {
                     for (Player player : this.players) {
                        if (player != null) {
                           player.setSkinSlot(-1);
                        }
                     }
                  }
               }
            }

            this.initLightTextures();
            this.initTileTextures();
         }

         // Drains the load queue from the front; each result is stored at its own id, or for
         // PlayerInfo at the tile's offset from the base tile plus the skin slot.
         if (pendingLoads.size() > 0) {
            int loaded = 0;
            // While hasTint is true the post-increment test first passes on the eighth load, so at
            // most eight loads run per frame; otherwise the queue empties in one frame.
            while (pendingLoads.size() > 0) {
               StringIntPair load = pendingLoads.remove(0);
               if (load.name == null) {
                  load.name = this.gameView.mapConfig.tileDir;
               }

               if (load instanceof PlayerInfo) {
                  PlayerInfo info = (PlayerInfo) load;
                  Player player = info.getPlayer();
                  // The same skin slot loadPlayerSprite worked out for this tile.
                  int slot = info.count - player.getBaseTile() + player.getSkinSlot();
                  int textureId = this.loadPlayerTexture(this.context, gl, load.name, info.count, slot, player.getColorTint(), player);
                  textureIds[slot] = textureId;
               } else {
                  int textureId = this.loadTileTexture(this.context, gl, load.name, load.count);
                  textureIds[load.count] = textureId;
               }

               // while a tint is showing, spread the loading over several frames
               if (loaded++ > 6 && !this.paused && this.hasTint()) {
                  break;
               }
            }

            this.gameView.requestRedraw();
         }

         this.drawTextRequests(gl);
         // Decals, weather particles and toggles are read again from GameWorld on every frame.
         this.decals = GameWorld.getDecals();
         this.groundDecals = GameWorld.getLoopingDecals();
         this.sparkles = GameWorld.sparkles;
         this.snowflakes = GameWorld.snowflakes;
         this.leaves = GameWorld.leaves;
         this.toggles = GameWorld.getToggles();
         this.halfTileSize = GameView.tileSize / 2;
         cameraX = GameView.offsetX;
         cameraY = GameView.offsetY;
         gl.glMatrixMode(5888);
         if (this.lightingEnabled) {
            SpriteMesh.begin(gl, true);
         }

         gl.glPushMatrix();
         gl.glLoadIdentity();
         gl.glTexEnvf(8960, 8704, 8448.0F);
         long now = SystemClock.elapsedRealtime();
         this.currentTime = now;
         this.worldTime = now - this.gameState.serverTime;
         // Every 1.5 s the map area is refreshed around the local player's tile.
         if (now - 1500L > lastCameraSnapTime && this.gameState.getLocalPlayer() != null) {
            lastCameraSnapTime = this.currentTime;
            this.gameView.mapConfig.updateArea((int) this.gameState.getLocalPlayer().posX, (int) this.gameState.getLocalPlayer().posY);
         }

         gl.glPopMatrix();
         boolean isPaused = this.paused;
         if (!isPaused) {
            targetLightLevel = 1.0F;
         }

         // While paused the tint fades toward 0 one step per frame and the light target is -2,
         // darkening the scene.
         if (isPaused) {
            this.fadeTowardTargets(0, 0, 0, 0, false);
            targetLightLevel = -2.0F;
            this.musicRefreshThreshold = 10;
         } else if (this.gameState != null && this.gameState.getLocalPlayer() != null && this.gameState.getLocalPlayer().getHealth() == 0.0 && !this.gameState.getLocalPlayer().isGhost()) {
            this.fadeTowardTargets(100, 0, 0, 0, false);
            this.musicRefreshThreshold = 1;
         } else {
            if (this.gameState != null && this.gameState.getLocalPlayer() != null) {
               double health = this.gameState.getLocalPlayer().getHealth();
               double previousHealth = this.lastHealth;
               // A drop in health flashes the tint red at once (keeping alpha) when the
               // flashScreenOnHit preference allows, and sets the threshold to -1 so the next
               // frame's check starts fading back.
               if (previousHealth != health) {
                  if (health < previousHealth) {
                     if (WinterSun.getInstance().getBoolPref("flashScreenOnHit", true)) {
                        this.setTargetTint(100, 0, 0, tintAlpha);
                     }

                     this.musicRefreshThreshold = -1;
                  }

                  this.lastHealth = health;
               }
            }

            // The check runs on request, when the counter passes the threshold, or on every
            // lightning frame. It refreshes timeOfDay, lets the map's scheme step the tint and set
            // tracks, and sends the tracks to SoundManager; a scheme number not listed changes
            // neither tint nor tracks.
            if (this.musicChangeRequested || this.musicCheckCounter++ > this.musicRefreshThreshold || this.lightningFrames > 0) {
               this.musicCheckCounter = 0;
               if (this.forcedTimeOfDay != -1) {
                  timeOfDay = this.forcedTimeOfDay;
               } else {
                  timeOfDay = this.worldTime % 7200000L / 1000L;
               }

               boolean immediate = this.musicChangeRequested;
               int mapType = this.gameView.mapConfig.scheme;
               if (mapType == 0) {
                  this.playDayNightMusic(immediate);
               } else if (mapType == 1) {
                  this.playSilence(immediate);
               } else if (mapType == 2 || mapType == 4) {
                  this.playCaveMusic(immediate);
               } else if (mapType == 10) {
                  this.playCaveMusic(immediate);
               } else if (mapType == 5) {
                  this.playUnderworldMusic(immediate);
               } else if (mapType == 9) {
                  this.playSnowMusic(immediate, true);
               } else if (mapType == 11) {
                  this.playWindMusic(immediate);
               } else if (mapType == 6) {
                  this.playPubMusic(immediate);
               } else if (mapType == 7) {
                  this.playBattleOrMainMusic(immediate);
               } else if (mapType == 8) {
                  this.playArutolEntranceMusic(immediate);
               }

               this.updateMusic();
               this.musicChangeRequested = false;
               this.lastMusicKind = this.gameView.mapConfig.scheme;
            }
         }

         gl.glPushMatrix();
         gl.glLoadIdentity();
         gl.glTranslatef(this.gameView.getWidth() / 2, this.gameView.getHeight() / 2, 5.0F);
         gl.glPopMatrix();
         gl.glPushMatrix();
         gl.glLoadIdentity();
         float level = lightLevel;
         float[] params = this.lightParams;
         params[0] = level;
         params[1] = level;
         params[2] = level;
         params[3] = level;
         // GL_LIGHT0's ambient (4608) is the current light level on all four components.
         gl.glLightfv(16384, 4608, params, 0);
         // Held from here to the end of the frame; released after the catch, or inside it if
         // logging fails.
         glLock.lock();
         if (this.drawPass > -1) {
            // Entities, leaves and particles are drawn straight after layer 3's sprites and the
            // cursor and weather after layer 4's, so later layers cover them.
            for (MapLayer layer : this.gameView.layers) {
               this.drawSprites(gl, layer.sprites);
               GameView view = this.gameView;
               if (layer == view.layer3) {
                  this.drawEntities(gl);
                  this.drawLeaves(gl);
                  this.drawParticles(gl);
               } else if (layer == view.layer4) {
                  this.drawCursor(gl);
                  this.drawWeatherEffects(gl);
               }
            }
         }

         gl.glPopMatrix();
         gl.glPushMatrix();
         gl.glLoadIdentity();
         GL11ExtensionPack pack = (GL11ExtensionPack) gl;
         // Both offscreen passes finish before the composite reads texA and texB; drawing then
         // returns to the default framebuffer (0) with no texture bound.
         if (this.supportsFramebuffers) {
            pack.glBindFramebufferOES(36160, this.fboB);
            this.drawNightTint(gl, this.screenWidth, this.screenHeight);
            pack.glBindFramebufferOES(36160, this.fboA);
            this.drawWorldEffects(gl, this.screenWidth, this.screenHeight);
            pack.glBindFramebufferOES(36160, 0);
            gl.glBindTexture(3553, 0);
            this.drawFramebufferComposite(gl, this.screenWidth, this.screenHeight);
         }

         gl.glPopMatrix();
         if (this.lightingEnabled) {
            SpriteMesh.end(gl);
         }
      } catch (Throwable e) {
         try {
            DebugLog.logError(e);
         } catch (Throwable e1) {
            if (glLock.isHeldByCurrentThread()) {
               glLock.unlock();
            }

            throw e1;
         }
      }

      if (glLock.isHeldByCurrentThread()) {
         glLock.unlock();
      }

      // A one-shot request: it captures only when screenshot is null and the API level is 17 or
      // more.
      if (this.takeScreenshot) {
         this.takeScreenshot = false;
         if (this.screenshot == null && AppUtils.getSdkVersion() >= 17) {
            this.screenshot = AppUtils.captureGlPixels(0, 0, WinterSun.getInstance().getMapView().getWidth(), WinterSun.getInstance().getMapView().getHeight(), gl);
         }
      }
   }

   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
      if (WinterSun.getInstance().getBoolPref("powersave", true)) {
         this.powerSaveMode = true;
      }

      try {
         glLock.lock();
         this.onSizeChanged(gl, width, height);
      } finally {
         glLock.unlock();
      }
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      this.viewWidth = this.gameView.getWidth();
      this.viewHeight = this.gameView.getHeight();
      this.fboA = 0;
      this.fboB = 0;
      this.texA = 0;
      this.texB = 0;
      this.requestTextureReload();
   }

   public void setFadeSpeed(int fadeSpeed) {
      this.fadeSpeed = fadeSpeed;
   }

   /**
    * Draws a steady glow centred on the tile, multiplier tiles plus a sixth of a tile wide: at
    * tileSize 32 and multiplier 7 that is 5.33 + 224 = 229.3 px.
    */
   public void drawSpriteGlow(GL11Ext ext, int seed, GLSprite sprite, int slot, int multiplier) {
      int tileSize = GameView.tileSize;
      float size = tileSize / 6.0F + tileSize * multiplier;
      float half = size / 2.0F;
      GL10 gl = (GL10) ext;
      gl.glBlendFunc(1, 771);
      bindTextureSlot(gl, slot);
      ext.glDrawTexfOES(sprite.x + cameraX + this.halfTileSize - half, sprite.y + cameraY + this.halfTileSize - half, 0.0F, size, size);
   }

   /**
    * The overlay can be on only while lighting is; turning lighting off also turns the overlay
    * off.
    */
   public final void setRenderFlags(boolean lighting, boolean overlay) {
      this.lightingEnabled = lighting;
      if (!lighting) {
         overlay = false;
      }

      this.overlayEnabled = overlay;
   }

   /**
    * Dark blue-leaning tint (30, 30, 50, 30) with the cave tracks at full volume.
    */
   public void playCaveMusic(boolean immediate) {
      if (!this.fadeTowardTargets(30, 30, 50, 30, immediate) && !immediate) {
         this.musicRefreshThreshold = 100;
         return;
      }

      this.musicTrack = "cave.mp3";
      this.musicVolume = 1.0F;
      this.weatherTrack = null;
      this.ambientTrack = "music_cave.mp3";
      this.musicCheckCounter = 98;
   }

   /**
    * Weathers 1 and 4 get the rain track and others clear it; updateMusic applies the change at
    * once instead of waiting for the next check.
    */
   public void setWeather(int weather) {
      this.weatherType = weather;
      if (weather != 1 && weather != 4) {
         this.weatherTrack = null;
      } else {
         this.weatherTrack = "rain.mp3";
      }

      this.updateMusic();
   }

   /**
    * Type 22 plays an explosion at the decal and shakes the view by 1 - min(distance / 10, 1),
    * measured to the local player. For example, 4 tiles away gives 0.6, and beyond 10 tiles gives 0.
    * It also spawns one explosion and ten debris particles.
    */
   public void triggerEffect(Decal decal) {
      if (decal.strategy == Decal.STRATEGY_EXPLOSION) {
         GameWorld.getInstance().playSoundAt(decal.x, decal.y, SoundManager.EXPLOSION);
         double x = decal.x;
         double y = decal.y;
         Player player = this.gameState.getLocalPlayer();
         if (player != null) {
            float falloff = Math.min(AppUtils.distance(x, y, player.posX, player.posY) / 10.0F, 1.0F);
            WinterSun.getInstance().getMapView().shakeCamera(1.0F - falloff, 10);
         }
         // These particles go into the shared pool; any beyond its 300 slots are dropped.
         this.addParticle(new FloatingParticle(decal.x, decal.y));
         for (int i = 0; i < 10; i++) {
            this.addParticle(new DropParticle((int) decal.x, (int) decal.y));
         }
      }
   }

   /**
    * Sets up GL light `light` from a decal. Types 6 to 9 make a spot light at the decal with white
    * specular and an 85-degree cutoff (4614); they differ only in ambient colour. Types 11 to 14
    * advance decal.frameIndex once per call and flash the light on chosen frames.
    */
   public void applyLightEffect(Decal decal, int light, GL10 gl) {
      int type = decal.strategy;
      // Types 6 to 9 set ambient (4608) first: 6 uses (6, -1, -10), 7 uses (-0.8, 8, -0.8), 8 uses
      // (-0.8, -0.8, 8) and 9 uses (2, 2, 2), all with alpha 1.
      if (type == 6) {
         float[] params = this.lightParams;
         params[0] = 6.0F;
         params[1] = -1.0F;
         params[2] = -10.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4608, params, 0);
         params[0] = 1.0F;
         params[1] = 1.0F;
         params[2] = 1.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4610, params, 0);
         // The light sits at the decal sprite's screen position moved half a tile left and down
         // (half a tile minus a whole tile). Its z is 3 times density, truncated, so 6 at density
         // 2, and w = 1 makes it a positional light.
         float x = (decal.x - 1.0F - GameView.renderOriginX) * GameView.tileSize;
         float y = (float) (this.gameView.screenHeight - (decal.y - 1.25) + GameView.renderOriginY);
         int tileSize = GameView.tileSize;
         params[0] = x + cameraX + this.halfTileSize - tileSize;
         params[1] = y * tileSize + cameraY + this.halfTileSize - tileSize;
         params[2] = (int) (this.uiScale * 3.0F);
         params[3] = 1.0F;
         gl.glLightfv(light, 4611, params, 0);
         gl.glLightf(light, 4614, 85.0F);
         gl.glEnable(light);
         return;
      }

      if (type == 7) {
         float[] params = this.lightParams;
         params[0] = -0.8F;
         params[1] = 8.0F;
         params[2] = -0.8F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4608, params, 0);
         params[0] = 1.0F;
         params[1] = 1.0F;
         params[2] = 1.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4610, params, 0);
         float x = (decal.x - 1.0F - GameView.renderOriginX) * GameView.tileSize;
         float y = (float) (this.gameView.screenHeight - (decal.y - 1.25) + GameView.renderOriginY);
         int tileSize = GameView.tileSize;
         params[0] = x + cameraX + this.halfTileSize - tileSize;
         params[1] = y * tileSize + cameraY + this.halfTileSize - tileSize;
         params[2] = (int) (this.uiScale * 3.0F);
         params[3] = 1.0F;
         gl.glLightfv(light, 4611, params, 0);
         gl.glLightf(light, 4614, 85.0F);
         gl.glEnable(light);
         return;
      }

      if (type == 8) {
         float[] params = this.lightParams;
         params[0] = -0.8F;
         params[1] = -0.8F;
         params[2] = 8.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4608, params, 0);
         params[0] = 1.0F;
         params[1] = 1.0F;
         params[2] = 1.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4610, params, 0);
         float x = (decal.x - 1.0F - GameView.renderOriginX) * GameView.tileSize;
         float y = (float) (this.gameView.screenHeight - (decal.y - 1.25) + GameView.renderOriginY);
         int tileSize = GameView.tileSize;
         params[0] = x + cameraX + this.halfTileSize - tileSize;
         params[1] = y * tileSize + cameraY + this.halfTileSize - tileSize;
         params[2] = (int) (this.uiScale * 3.0F);
         params[3] = 1.0F;
         gl.glLightfv(light, 4611, params, 0);
         gl.glLightf(light, 4614, 85.0F);
         gl.glEnable(light);
         return;
      }

      if (type == 9) {
         float[] params = this.lightParams;
         params[0] = 2.0F;
         params[1] = 2.0F;
         params[2] = 2.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4608, params, 0);
         params[0] = 1.0F;
         params[1] = 1.0F;
         params[2] = 1.0F;
         params[3] = 1.0F;
         gl.glLightfv(light, 4610, params, 0);
         float x = (decal.x - 1.0F - GameView.renderOriginX) * GameView.tileSize;
         float y = (float) (this.gameView.screenHeight - (decal.y - 1.25) + GameView.renderOriginY);
         int tileSize = GameView.tileSize;
         params[0] = x + cameraX + this.halfTileSize - tileSize;
         params[1] = y * tileSize + cameraY + this.halfTileSize - tileSize;
         params[2] = (int) (this.uiScale * 3.0F);
         params[3] = 1.0F;
         gl.glLightfv(light, 4611, params, 0);
         gl.glLightf(light, 4614, 85.0F);
         gl.glEnable(light);
         return;
      }

      // lightning strikes flash on chosen frames of their sequence
      if (type == 11) {
         // frameIndex is tested before it is incremented, so the thunder plays on the seventeenth
         // call, long after the flash.
         if (decal.frameIndex == 16) {
            SoundManager.getInstance().playOneShotTrack("thunderClap1.mp3");
         }

         // Type 11 flashes once, on the call that brings frameIndex to 3: a dim 0.1 ambient and a
         // position whose w is 15 - tintAlpha * 15.
         if (++decal.frameIndex == 3) {
            float[] params = this.lightParams;
            params[0] = 0.1F;
            params[1] = 0.1F;
            params[2] = 0.1F;
            params[3] = 0.1F;
            gl.glLightfv(light, 4608, params, 0);
            params[0] = 1.0F;
            params[1] = 1.0F;
            params[2] = 990.0F;
            params[3] = 15.0F - tintAlpha * 15;
            gl.glLightfv(light, 4611, params, 0);
            gl.glEnable(light);
         }
      } else if (type == 12) {
         if (decal.frameIndex == 16) {
            SoundManager.getInstance().playOneShotTrack("thunderClap2.mp3");
         }

         int frame = decal.frameIndex + 1;
         decal.frameIndex = frame;
         // Type 12 flashes on frames 2 and 4 with the same dim ambient and position.
         if (frame == 2 || frame == 4) {
            float[] params = this.lightParams;
            params[0] = 0.1F;
            params[1] = 0.1F;
            params[2] = 0.1F;
            params[3] = 0.1F;
            gl.glLightfv(light, 4608, params, 0);
            params[0] = 1.0F;
            params[1] = 1.0F;
            params[2] = 990.0F;
            params[3] = 15.0F - tintAlpha * 15;
            gl.glLightfv(light, 4611, params, 0);
            gl.glEnable(light);
         }
      } else if (type == 13) {
         if (decal.frameIndex == 16) {
            SoundManager.getInstance().playOneShotTrack("thunderClap3.mp3");
         }

         int frame = decal.frameIndex + 1;
         decal.frameIndex = frame;
         // Type 13 flashes three times, on frames 3, 5 and 8.
         if (frame == 3 || frame == 5 || frame == 8) {
            float[] params = this.lightParams;
            params[0] = 0.1F;
            params[1] = 0.1F;
            params[2] = 0.1F;
            params[3] = 0.1F;
            gl.glLightfv(light, 4608, params, 0);
            params[0] = 1.0F;
            params[1] = 1.0F;
            params[2] = 990.0F;
            params[3] = 15.0F - tintAlpha * 15;
            gl.glLightfv(light, 4611, params, 0);
            gl.glEnable(light);
         }
      } else if (type == 14) {
         if (decal.frameIndex == 16) {
            SoundManager.getInstance().playOneShotTrack("thunderClap4.mp3");
         }

         int frame = decal.frameIndex + 1;
         decal.frameIndex = frame;
         // Type 14 flashes four times, on frames 3, 5, 8 and 10, with a dimmer 0.05 ambient.
         if (frame == 3 || frame == 5 || frame == 8 || frame == 10) {
            float[] params = this.lightParams;
            params[0] = 0.05F;
            params[1] = 0.05F;
            params[2] = 0.05F;
            params[3] = 0.05F;
            gl.glLightfv(light, 4608, params, 0);
            params[0] = 1.0F;
            params[1] = 1.0F;
            params[2] = 990.0F;
            params[3] = 15.0F - tintAlpha * 15;
            gl.glLightfv(light, 4611, params, 0);
            gl.glEnable(light);
         }
      }
   }

   /**
    * Deletes one texture name, the array's first; each caller here passes a one-element array.
    */
   public void deleteTextures(GL10 gl, int[] textures) {
      gl.glDeleteTextures(1, textures, 0);
   }

   /**
    * Snow-map atmosphere. On the main menu the tint depends on the map name and weather is forced
    * to 2, snow. Otherwise bands of timeOfDay set the tint with the wind track: night up to 1500
    * and from 6000 to 7200, warm dawn to 1800, day to 5500 (105 on every channel in weather 4),
    * and a sunset tint to 6000.
    */
   public void playSnowMusic(boolean immediate, boolean unused) {
      if (WinterSun.getInstance().isMainMenu()) {
         if ((this.gameView.mapName.equals("underworld") ? !this.fadeTowardTargets(100, 40, 40, 90, immediate) : !this.fadeTowardTargets(20, 20, 40, 90, immediate)) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = null;
         this.musicVolume = 1.0F;
         this.weatherTrack = null;
         this.ambientTrack = "main.mp3";
         this.musicCheckCounter = 98;
         this.weatherType = 2;
         return;
      }

      long time = timeOfDay;
      if (time <= 1500L) {
         if (!this.fadeTowardTargets(20, 20, 37, 0, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "howlingWind1.mp3";
         this.musicVolume = 0.25F;
         this.ambientTrack = null;
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 1500L && time <= 1800L) {
         if (!this.fadeTowardTargets(40, 40, 30, 50, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "howlingWind1.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = null;
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 1800L && time <= 5500L) {
         int level = 100 - (this.weatherType == 4 ? -5 : 0);
         if (!this.fadeTowardTargets(level, level, level, level, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "howlingWind1.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = null;
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 5500L && time <= 6000L) {
         if (!this.fadeTowardTargets(100, 90, 75, 10, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "howlingWind1.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = null;
         this.musicCheckCounter = 98;
         return;
      }

      if (time > 6000L && time <= 7200L) {
         if (!this.fadeTowardTargets(20, 20, 37, 0, immediate) && !immediate) {
            this.musicRefreshThreshold = 100;
            return;
         }

         this.musicTrack = "howlingWind1.mp3";
         this.musicVolume = 0.25F;
         this.weatherTrack = null;
         this.ambientTrack = null;
         this.musicCheckCounter = 98;
      }
   }

   /**
    * Runs on the GL thread each frame before drawing, turning each queued request into a texture
    * and storing its name in the request's slot, so a bubble queued on one frame is drawn on the
    * next.
    */
   public void drawTextRequests(GL10 gl) {
      if (pendingTexts.size() > 0) {
         while (pendingTexts.size() > 0) {
            TextRequest request = pendingTexts.remove(0);
            int textureId = this.createTextTexture(request, this.context, gl, request.textureSlot);
            textureIds[request.textureSlot] = textureId;
         }
      }
   }

   public void stopDrawing() {
      this.drawPass = -9999;
   }

   /**
    * Draws marker 226 1.1 tiles above the character, plus tileSize / 1.5 when scaled above 1,
    * rotated by worldTime % 3600 / 4, which runs from 0 to 900 degrees over each 3.6 s.
    */
   public void drawTargetMarker(GL10 gl, double x, double y, boolean unused, Actor character) {
      int offset = character.getScale() > 1.0 ? (int) (GameView.tileSize / 1.5) : 0;
      this.spriteScratch.x = (float) (x - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 1.1) + GameView.renderOriginY) * GameView.tileSize + offset;
      this.spriteScratch.resourceId = 226;
      if ((this.spriteScratch.textureId = textureIds[226]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.drawRotated(gl, cameraX, cameraY, 1.0F, this.worldTime % 3600L / 4.0F, this.viewWidth, this.viewHeight, true);
   }

   /**
    * Steps the light level and spawns ambient particles from map tiles and NPCs, then advances
    * every particle. Chances apply per call: Math.random() > 0.92 spawns on about 8 percent of
    * calls, and smoke also waits for its tick modulo, so tiles in one group puff on the same
    * ticks. NPC effects match exact classes, so subclasses of the listed types do not emit.
    */
   public void updateEffectsNew() {
      float level = lightLevel;
      float target = targetLightLevel;
      // Same step-and-snap rule as the tint, with a fixed step of 0.1.
      if (level < target) {
         if (Math.abs(level - target) <= 0.1F) {
            lightLevel = targetLightLevel;
         } else {
            lightLevel += 0.1F;
         }

         this.fadeChanged = true;
      } else if (level > target) {
         if (Math.abs(level - target) <= 0.1F) {
            lightLevel = targetLightLevel;
         } else {
            lightLevel -= 0.1F;
         }

         this.fadeChanged = true;
      }

      this.tickCounter++;
      GLSprite[] sprites = this.gameView.layers[3].sprites;
      for (GLSprite sprite : sprites) {
         switch (sprite.resourceId) {
            case 303:
            case 310:
            case 714:
            case 715:
            case 727:
            case 734:
            case 739:
            case 740:
            case 741:
            case 748:
            case 755:
            case 9524:
            case 9525:
               if (Math.random() > 0.92) {
                  this.addParticle(new EmberParticle(sprite.tileX, sprite.tileY, 11001));
               }
               break;
            case 3921:
            case 3924:
            case 3932:
            case 4064:
            case 4196:
            case 4197:
            case 4204:
            case 4251:
            case 4252:
            case 4288:
            case 4295:
               if (Math.random() > 0.96) {
                  this.addParticle(new EmberParticle(sprite.tileX, sprite.tileY, 11001));
               }
               break;
            case 6246:
            case 6255:
            case 6262:
               if (this.tickCounter % 30 == 6 && Math.random() > 0.92) {
                  this.addParticle(new SmokeParticle(sprite.tileX, sprite.tileY));
               }
               break;
            case 6247:
            case 6248:
               if (this.tickCounter % 40 == 15 && Math.random() > 0.92) {
                  this.addParticle(new SmokeParticle(sprite.tileX, sprite.tileY));
               }
               break;
            case 6253:
            case 6261:
               if (this.tickCounter % 50 == 3 && Math.random() > 0.92) {
                  this.addParticle(new SmokeParticle(sprite.tileX, sprite.tileY));
               }
               break;
            case 6254:
               if (this.tickCounter % 60 == 20 && Math.random() > 0.92) {
                  this.addParticle(new SmokeParticle(sprite.tileX, sprite.tileY));
               }
               break;
            case 6268:
            case 6269:
            case 6275:
            case 6276:
               if (this.tickCounter % 20 == 2 && Math.random() > 0.92) {
                  this.addParticle(new SmokeParticle(sprite.tileX, sprite.tileY));
               }
               break;
            default:
               break;
         }
      }

      // npcs is the array drawEntities last fetched; it is null before the first frame draws
      // entities.
      NPC[] currentNpcs = this.npcs;
      if (currentNpcs != null) {
         for (NPC npc : currentNpcs) {
            if (npc != null) {
               // Every tenth tick an emitting NPC bursts; every twentieth, the Hunter types shed
               // embers with glow 11010, the Health types 11008 and the Mana types 11007.
               if (npc.isEmitting() && this.tickCounter % 10 == 1) {
                  this.addParticle(new BurstParticle((float) npc.getX(), (float) npc.getY()));
               }

               if (this.tickCounter % 20 == 4) {
                  Class<?> type = npc.getClass();
                  if (!type.equals(HunterPillar.class) && !type.equals(HunterCrystal.class) && !type.equals(HunterTotem.class)) {
                     if (!type.equals(HealthPillar.class) && !type.equals(HealthCrystal.class) && !type.equals(HealthTotem.class)) {
                        if (type.equals(ManaPillar.class) || type.equals(ManaCrystal.class) || type.equals(ManaTotem.class)) {
                           this.addParticle(new EmberParticle((float) npc.getX(), (float) npc.getY(), 11007));
                        }
                     } else {
                        this.addParticle(new EmberParticle((float) npc.getX(), (float) npc.getY(), 11008));
                     }
                  } else {
                     this.addParticle(new EmberParticle((float) npc.getX(), (float) npc.getY(), 11010));
                  }
               }

               if (this.tickCounter % 80 == 4 && npc.getClass().equals(Teleport.class)) {
                  this.addParticle(new FadeParticle((float) npc.getX(), (float) npc.getY()));
               }

               if (this.tickCounter % 3 == 2 && npc.getClass().equals(FusedExplosives.class)) {
                  this.addParticle(new FallingParticle((int) npc.getX(), (int) npc.getY()));
               }

               if (this.tickCounter % 80 == 4) {
                  Class<?> type = npc.getClass();
                  if (type.equals(Minerals1.class) || type.equals(Minerals2.class)) {
                     this.addParticle(new SmokeParticle((float) npc.getX() - 0.5F, (float) npc.getY() - 0.5F));
                  }
               }
            }
         }
      }

      Player localPlayer = WinterSun.getInstance().getConnection().getPlayer();
      // Ghost players trail spirals every third tick, but only while the local player is a ghost
      // too.
      if (this.tickCounter % 3 == 1) {
         for (Player player : GameWorld.getPlayers()) {
            if (player != null && localPlayer != null && player.isGhost() && localPlayer.isGhost()) {
               this.addParticle(new SpiralParticle((float) player.getX(), (float) player.getY()));
            }
         }
      }

      for (GLSprite sprite : this.gameView.layers[4].sprites) {
         int resourceId = sprite.resourceId;
         if (resourceId != 333) {
            if (resourceId == 1099 && this.tickCounter % 4 == 1) {
               this.addParticle(new FlickerParticle(sprite.tileX, sprite.tileY));
            }
         } else if (this.nextEffectTime < this.currentTime && this.gameView.mapConfig.scheme == 0 && this.weatherType == 0) {
            long time = timeOfDay;
            if ((time <= 1500L || time > 6000L) && Math.random() > 0.9990000128746033) {
               this.addParticle(new FlutterParticle(sprite.tileX, sprite.tileY));
               this.nextEffectTime = this.currentTime + 2000L;
            }
         }
      }

      for (GLSprite sprite : this.gameView.layers[2].sprites) {
         if (sprite.resourceId == 3932 && Math.random() > 0.99) {
            this.addParticle(new EmberParticle(sprite.tileX, sprite.tileY, 11001));
         }
      }

      // Each particle is advanced with worldTime and its own slot index.
      for (int i = 0; i < this.particles.length; i++) {
         Particle particle = this.particles[i];
         if (particle != null) {
            particle.update(this.worldTime, i);
         }
      }
   }

   /**
    * Quest icon 3818 half a tile up from the character; drawQuestDoneIcon uses 3835 at the same
    * spot.
    */
   public void drawQuestIcon(GL10 gl, double x, double y, boolean unused) {
      this.spriteScratch.x = (float) (x - 0.5 - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 0.5) + GameView.renderOriginY) * GameView.tileSize;
      this.spriteScratch.resourceId = 3818;
      if ((this.spriteScratch.textureId = textureIds[3818]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
   }

   public void requestMusicChange() {
      this.musicChangeRequested = true;
   }

   /**
    * Cycles the five stun frames every 300 ms, 1.5 s per loop; Math.abs keeps the index
    * non-negative when worldTime is negative, which happens while serverTime is ahead of the local
    * clock.
    */
   public void drawCharacterBadge(GL10 gl, double x, double y, boolean unused, Actor character) {
      int offset = character.getScale() > 1.0 ? (int) (GameView.tileSize / 1.5) : 0;
      int resourceId = this.stunFrames[Math.abs((int) (this.worldTime / 300L)) % this.stunFrames.length];
      this.spriteScratch.x = (float) (x - 0.5 - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 0.8) + GameView.renderOriginY) * GameView.tileSize + offset;
      this.spriteScratch.resourceId = resourceId;
      if ((this.spriteScratch.textureId = textureIds[resourceId]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
   }

   public void drawQuestDoneIcon(GL10 gl, double x, double y, boolean unused) {
      this.spriteScratch.x = (float) (x - 0.5 - GameView.renderOriginX) * GameView.tileSize;
      this.spriteScratch.y = (float) (this.gameView.screenHeight - (y - 0.5) + GameView.renderOriginY) * GameView.tileSize;
      this.spriteScratch.resourceId = 3835;
      if ((this.spriteScratch.textureId = textureIds[3835]) == -2) {
         this.queueSpriteLoad(this.spriteScratch);
         return;
      }

      this.spriteScratch.draw(gl, cameraX, cameraY, 1.0F, 0.0F, this.viewWidth, this.viewHeight);
   }

   /**
    * Draws a glow for each particle that names one (layer not -1), sized particle.size + flicker *
    * scale and faded by the particle's alpha through glColor4f. The colour goes back to opaque
    * white at the end because it stays in effect for every later draw. animationFrame advances per
    * particle so neighbouring glows flicker out of step.
    */
   public void drawFloatingEffects(GL10 gl) {
      gl.glBlendFunc(1, 771);
      for (int i = 0; i < this.particles.length; i++) {
         Particle particle = this.particles[i];
         if (particle != null) {
            int lightResourceId = particle.layer;
            if (lightResourceId != -1) {
               int flicker = this.flickerValue = FLICKER_TABLE_A[(int) ((this.worldTime / 100L + this.animationFrame) % FLICKER_TABLE_A.length)];
               float size = particle.size + flicker * particle.scale;
               float half = size / 2.0F;
               bindTextureSlot(gl, lightResourceId);
               gl.glColor4f(1.0F, 1.0F, 1.0F, particle.alpha);
               ((GL11Ext) gl).glDrawTexfOES((particle.x - GameView.renderOriginX) * GameView.tileSize + cameraX - half, (this.gameView.screenHeight - particle.y + GameView.renderOriginY) * GameView.tileSize + cameraY - half, 0.0F, size, size);
               this.animationFrame++;
            }
         }
      }

      gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Pairs a bubble entity with the table slot its rendered text texture will be written to.
    */
   public final class TextRequest {
      public Entity entity;
      public int textureSlot;
   }

   /**
    * Unit-cube data in 16.16 fixed point, where 65536 is 1.0: 8 corners of 3 ints (96 bytes), 8
    * RGBA colours of 4 ints (128 bytes) and 36 byte indices, two triangles per face.
    */
   class CubeBuffers {
      private IntBuffer vertices;
      private IntBuffer colours;
      private ByteBuffer indices;

      public CubeBuffers() {
         ByteBuffer vertexBytes = ByteBuffer.allocateDirect(96);
         // GL reads client arrays straight from memory, so buffers are direct and in native byte
         // order; each is rewound after filling so reads start at the first element.
         vertexBytes.order(ByteOrder.nativeOrder());
         this.vertices = vertexBytes.asIntBuffer();
         this.vertices.put(new int[]{-65536, -65536, -65536, 65536, -65536, -65536, 65536, 65536, -65536, -65536, 65536, -65536, -65536, -65536, 65536, 65536, -65536, 65536, 65536, 65536, 65536, -65536, 65536, 65536});
         ((Buffer) this.vertices).position(0);
         ByteBuffer colourBytes = ByteBuffer.allocateDirect(128);
         colourBytes.order(ByteOrder.nativeOrder());
         this.colours = colourBytes.asIntBuffer();
         this.colours.put(new int[]{0, 0, 0, 65536, 65536, 0, 0, 65536, 65536, 65536, 0, 65536, 0, 65536, 0, 65536, 0, 0, 65536, 65536, 65536, 0, 65536, 65536, 65536, 65536, 65536, 65536, 0, 65536, 65536, 65536});
         ((Buffer) this.colours).position(0);
         this.indices = ByteBuffer.allocateDirect(36);
         this.indices.put(new byte[]{0, 4, 5, 0, 5, 1, 1, 5, 6, 1, 6, 2, 2, 6, 7, 2, 7, 3, 3, 7, 4, 3, 4, 0, 4, 7, 6, 4, 6, 5, 3, 0, 1, 3, 1, 2});
         ((Buffer) this.indices).position(0);
      }
   }

   /**
    * One textured triangle: 3 vertices of 3 floats (36 bytes), 3 texture coordinates of 2 floats
    * (24 bytes) and 3 short indices (6 bytes).
    */
   class TriangleBuffers {
      private static final int VERTEX_COUNT = 3;
      private FloatBuffer vertices;
      private FloatBuffer texCoords;
      private ShortBuffer indices;

      public TriangleBuffers() {
         ByteBuffer vertexBytes = ByteBuffer.allocateDirect(36);
         vertexBytes.order(ByteOrder.nativeOrder());
         this.vertices = vertexBytes.asFloatBuffer();
         ByteBuffer texBytes = ByteBuffer.allocateDirect(24);
         texBytes.order(ByteOrder.nativeOrder());
         this.texCoords = texBytes.asFloatBuffer();
         ByteBuffer indexBytes = ByteBuffer.allocateDirect(6);
         indexBytes.order(ByteOrder.nativeOrder());
         this.indices = indexBytes.asShortBuffer();
         float[] coords = new float[]{-0.5F, -0.25F, 0.0F, 0.5F, -0.25F, 0.0F, 0.0F, 0.559017F, 0.0F};

         // Vertices are the template doubled: (-1, -0.5), (1, -0.5) and (0, about 1.118), all at z
         // 0.
         for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
               this.vertices.put(coords[i * 3 + j] * 2.0F);
            }
         }

         // Texture coordinates are the doubled x and y shifted by 0.5, giving (-0.5, 0), (1.5, 0)
         // and (0.5, about 1.618).
         for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
               this.texCoords.put(coords[i * 3 + j] * 2.0F + 0.5F);
            }
         }

         for (int i = 0; i < 3; i++) {
            this.indices.put((short) i);
         }

         ((Buffer) this.vertices).position(0);
         ((Buffer) this.texCoords).position(0);
         ((Buffer) this.indices).position(0);
      }

      /**
       * Draws the triangle as a three-index strip (mode 5) with counter-clockwise front faces,
       * from float vertex and texture arrays and unsigned-short indices; it needs the vertex and
       * texture-coordinate client states that onSizeChanged enables.
       */
      public void draw(GL10 gl) {
         gl.glFrontFace(2305);
         gl.glVertexPointer(3, 5126, 0, this.vertices);
         gl.glEnable(3553);
         gl.glTexCoordPointer(2, 5126, 0, this.texCoords);
         gl.glDrawElements(5, 3, 5123, this.indices);
      }
   }
}
