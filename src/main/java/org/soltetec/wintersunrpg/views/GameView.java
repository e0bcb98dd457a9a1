/*
 * Runs the tile-map game screen: it owns the GL renderer, six map layers, the camera and the
 * collision queries that player movement relies on. The constructor picks tileSize from the
 * display and starts a renderer that only draws on request. surfaceChanged and onResume call
 * rebuildLayout, which sizes the sprite grid, rebuilds the overlay quads, reopens the layers and
 * loads the map properties. startPositionTimer then runs updateCamera every 30 ms. updateCamera
 * eases the camera toward its target, and updateViewport clamps it, publishes the static origin
 * and offset fields under OVERLAY_LOCK, and refills the sprites through drawLayers when the
 * whole-tile origin changes. isWalkable, getEdgeType and getBlockingTile answer blocking questions
 * from layers 2 and 3 and the MapConfig id sets.
 */
package org.soltetec.wintersunrpg.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.animation.TileAnimator;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.layers.MapConfig;
import org.soltetec.wintersunrpg.layers.MapLayer;
import org.soltetec.wintersunrpg.layers.TileLayer;
import org.soltetec.wintersunrpg.layers.LayerType;
import org.soltetec.wintersunrpg.views.gl.GLSprite;
import org.soltetec.wintersunrpg.views.gl.SpriteMesh;
import org.soltetec.wintersunrpg.utils.IntegerCache;

/**
 * Our GL game view
 *
 */
public final class GameView extends GLSurfaceView {

	/**
	 * Built in the constructor and passed to setRenderer; the time of day, weather, pause, effects
	 * and texture reloads are all forwarded to it.
	 */
	public org.soltetec.wintersunrpg.views.gl.GameRenderer renderer;

	private boolean renderPending = false;

	public void markDirty() {
		renderPending = true;
	}


	public static final int SLOT_FIRST = 1;
	public static final int SLOT_SECOND = 2;
	public static final int SLOT_THIRD = 3;
	public static final int SLOT_NONE = 0;

	/**
	 * Index 0 is the map properties checksum given to loadMap, and indexes 1 to 6 go to layers 0
	 * to 5 in rebuildLayout. A replacement from setChecksums needs at least seven entries, or
	 * rebuildLayout fails on the array index.
	 */
	private String[] checksums = new String[] {
			"default",
			"default",
			"default",
			"default",
			"default",
			"default",
			"default"
	};

	public static final int MAX_ZOOM = 10;
	public static final int DEFAULT_ZOOM = 5;
	/**
	 * Whole-tile part of the camera, written by updateViewport under OVERLAY_LOCK.
	 */
	public static int viewOriginX = 0;
	public static int viewOriginY = 0;
	/**
	 * Snapshot of the view origin taken at the start of drawLayers. toLocalX/Y, screenToWorldX/Y
	 * and updateLightGrid use it, so their conversions match the sprites that were last filled
	 * rather than the live camera.
	 */
	public static int renderOriginX = 0;
	public static int renderOriginY = 0;
	/**
	 * Separate origin snapshot for drawCell, so single-cell updates don't disturb the one
	 * drawLayers is using.
	 */
	public static int pendingOriginX = 0;
	public static int pendingOriginY = 0;
	/**
	 * Pixel offsets of the grid that updateViewport computes from the fractional part of the
	 * camera plus a five-tile margin.
	 */
	public static float offsetX = 0;
	public static float offsetY = -1;
	/**
	 * Grid origin at the last full redraw; updateViewport compares against it to decide whether
	 * the sprites must be refilled.
	 */
	public static int lastGridX = 0;
	public static int lastGridY = 0;

	
	/**
	 * Forces the next updateViewport to redraw even if the grid origin has not moved; onResume
	 * sets it.
	 */
	public boolean needsRefresh = true;

	/**
	 * Grid size in blocks including the off-screen margin, or -1 before the first layout;
	 * drawWorldTile treats -1 as no size limit.
	 */
	public int screenWidth = -1;
	public int screenHeight = -1;
	/**
	 * Blocks that actually fit on the view, without the margin.
	 */
	public int realWidthBlocks = -1;
	public int realHeightBlocks = -1;
	
	private Activity activity;
	
	public WinterSun game;

	/**
	 * Passed to every MapLayer when rebuildLayout runs; setMap changes it.
	 */
	private int forcedTime = -1;
	/**
	 * While true, drawLayers and requestRedraw return without work.
	 */
	boolean paused = false;

	/**
	 * Tile size in pixels, scaled by the display density and screen size.
	 */
	public static int tileSize = 32;

	/**
	 * Set by the layout methods; drawCell uses them to build the lookup key into
	 * TileAnimator.frameCache.
	 */
	public static int cellCount;
	public static int gridColumns;
	public float density = 1;
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	/**
	 * Camera position at the end of the last updateViewport; updateCamera measures the per-tick
	 * movement from it.
	 */
	private double lastX = 0;
	private double lastY = 0;

	/**
	 * The map used when no map name or local player is available
	 */
	public static final String DEFAULT_MAP = "snow1";

	public boolean allowSlowTileLoad = false;


	/**
	 * Becomes true at the end of the first rebuildLayout, once layers and map config exist.
	 */
	private boolean ready = false;

	/**
	 * layer4 also receives the dimming tint around the player in drawLayers.
	 */
	public MapLayer layer5;
	public MapLayer layer4;

	/**
	 * layer3 and layer2 supply the tile ids for the blocking checks.
	 */
	public MapLayer layer3;

	/**
	 * layer2 also receives the per-cell light tint from updateLightGrid.
	 */
	private MapLayer layer2;
	private MapLayer layer1;
	private MapLayer layer0;

	/**
	 * The five layers, 0 to 4, that drawLayers fills each redraw; layer5 is only in allLayers and
	 * soundLayers.
	 */
	public MapLayer[] layers;

	public MapLayer[] allLayers;

	public MapLayer[] soundLayers;

	/**
	 * Compared with screen height times width in density-independent pixels; HIGH and MAX choose
	 * the larger tile sizes.
	 */
	public static final int THRESHOLD_LOW = 230000;
	public static final int THRESHOLD_MID = 270000;
	public static final int THRESHOLD_HIGH = 470000;
	public static final int THRESHOLD_MAX = 850000;

	public String mapName = DEFAULT_MAP;

	/**
	 * Built by loadMap; until then isWalkable, getEdgeType and drawLayers' background fill cannot
	 * run, while updateViewport skips clamping when it is null.
	 */
	public MapConfig mapConfig;

	// Contains an array of mapChanges.
	public org.soltetec.wintersunrpg.layers.MapLink[] mapChanges;

	private boolean loadPending = false;

	/**
	 * Blocking results per block, keyed x + y * mapSize; loadMap clears it because tile ids change
	 * with the map.
	 */
	private HashMap<Integer, Boolean> walkableCache = new HashMap<Integer, Boolean>();

	private Timer redrawTimer;

	/**
	 * Thread for running the screen shake effect.
	 */
	private Thread renderThread;

	/**
	 * Serialises camera changes between the position timer in updateCamera and the shake thread.
	 */
	private final Object cameraLock = new Object();

	private static final Paint paint = new Paint();


	public SpriteMesh quadA;
	public SpriteMesh quadB;
	public SpriteMesh quadC;
	public SpriteMesh  halfTileQuad;
	public SpriteMesh  doubleTileQuad;
	public SpriteMesh largeQuad;

	private TileAnimator animator;
	private Timer positionTimer;
	int loopX;
	int loopY;

	/**
	 * Last constructed view; drawLayers and updateLightGrid write tints through it rather than
	 * through this.
	 */
	private static GameView current;

	public static 	final GameView getGameView() {
		return current;
	}

	/**
	 * Orders sprites by ascending drawId, so lower ids come first after the sort in drawLayers.
	 */
	public final class DepthComparator implements Comparator<GLSprite> {
		@Override
		public final int compare(GLSprite first,
								 GLSprite second) {
			return first.drawId - second.drawId;
		}
	}

	final float smallOffset = 0.5f;

	/**
	 * A 2x2-vertex square of size pixels, with texture v flipped so v is 1 at y 0. It is added to
	 * overlays, so drawOverlays draws it until a caller removes it again, as rebuildLayout does
	 * before replacing quads.
	 */
	public SpriteMesh createQuad(int size) {
		SpriteMesh quad = new SpriteMesh(2, 2);
		quad.setVertex(0, 0, 0, 0, 0, 0, 1);

		quad.setVertex(1,0,size,0,0,1,1);
		quad.setVertex(0,1,0,size,0,0,0);
		quad.setVertex(1,1,size,size,0,1,0);
		overlays.add(quad);
		return quad;
	}

	/**
	 * Same square as createQuad but sized by tileSize at the time of the call, so it goes stale if
	 * tileSize later changes until rebuildLayout makes a new one.
	 */
	public SpriteMesh createOverlayQuad() {
		SpriteMesh quad = new SpriteMesh(2, 2);
		quad.setVertex(0, 0, 0, 0, 0, 0, 1);

		quad.setVertex(1,0,tileSize,0,0,1,1);
		quad.setVertex(0,1,0,tileSize,0,0,0);
		quad.setVertex(1,1,tileSize,tileSize,0,1,0);
		overlays.add(quad);
		return quad;
	}

	private SpriteMesh defaultQuad;

	/**
	 * The tile-sized quad sprites are drawn with by default. The renderer asks for it before the
	 * first layout, so it is made on first use; rebuildLayout makes it again for the current
	 * tileSize.
	 */
	public SpriteMesh getDefaultRenderState() {
		if (defaultQuad == null) {
			defaultQuad = createOverlayQuad();
		}
		return defaultQuad;
	}

	/**
	 * Called by the renderer's shutdown when the overlay is enabled. The overlay quads are vertex
	 * buffers only and hold no GL textures, so there is nothing to delete.
	 */
	public void releaseTextures(GL10 gl) {
	}

	final float largeOffset = 5;
	/**
	 * Returned by getLightTint when a blocked tile lies between the cell and the light; the array
	 * is shared, so callers must not modify it.
	 */
	float[] blockedTint = new float[] { .5f, .5f, .5f, 1 };
	float[] whiteTint = new float[] { 1,1,1,1 };
	/**
	 * Reused by every getLightTint call, so a returned tint is overwritten by the next call.
	 */
	float[] tempTint = new float[] { 1,1,1,1 };

	HashMap<Integer, float[]> lightCache = new HashMap<Integer,float[]>();


	/**
	 * A Vector so drawOverlays can iterate under its monitor while layout code adds and removes
	 * quads.
	 */
	Vector<SpriteMesh> overlays = new Vector<SpriteMesh>();
	/**
	 * The tile size is 42, 54 or 70 density-independent pixels depending on screen area. A
	 * 1080x1920 phone at density 3 is 360x640 = 230400 dp², below 470000, so tileSize = 126. An
	 * 800x1280 dp tablet is 1024000 dp², at least 850000, so 70 * density is used.
	 */
	public GameView(Context context,Activity baseActivity, String map) {
		super(context);
		this.mapName = map;
		density = getResources().getDisplayMetrics().density;
		tileSize = (int)(42 * density);
		// Despite the name, this is the screen area in dp², the product of both sides.
		int smallestWidth = (int)((float)(getResources().getDisplayMetrics().heightPixels / density) * (float)(getResources().getDisplayMetrics().widthPixels / density));
		if (smallestWidth >= THRESHOLD_HIGH) {
			tileSize = (int)(54 * density);
		}
		if (smallestWidth >= THRESHOLD_MAX) {
			tileSize = (int)(70 * density);
		}

		// The context must be the WinterSun activity or this cast fails.
		game = (WinterSun) context;
		activity = baseActivity;
		current = this;
		
		renderer = new org.soltetec.wintersunrpg.views.gl.GameRenderer(this.activity);
		renderer.setRenderFlags(game.getBoolPref("lighting", true), false);
		// 8 bits for each colour channel and alpha, with no depth or stencil buffer.
		this.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		this.getHolder().setFormat(PixelFormat.RGBA_8888);
		setRenderer(renderer);
		// Frames are produced only on requestRender, which updateCamera calls every tick.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		init();

	}

	public final boolean isReady() {
		return ready;
	}

	public boolean hasRenderer() {
		return renderer != null;
	}

	/**
	 * Centers the map on a given x/y position.
	 *
	 * @param x
	 * @param y
	 */
	public void centerOn(double x, double y) {
		// Puts the point in the middle of the grid, so with screenWidth 18 and x 50 cameraX
		// becomes 50 - 9 - 0.5 = 40.5. The target is set to the same value so updateCamera has no
		// easing left to do.
		cameraX = x - (screenWidth / 2.0d) - 0.5d;
		cameraY = y - (screenHeight / 2.0d) - 0.5d;
		targetX = cameraX;
		targetY = cameraY;
		updateViewport();

	}


	/**
	 * Reads the properties from the cache directory and falls back to the bundled asset of the
	 * same name when no cached file exists. Any other I/O error is logged and loading continues
	 * with empty properties, giving no map links and a MapConfig built from nothing.
	 */
	public void loadMap(String mapName, String checksum) {
		Properties mapProperties = new Properties();
		try {
			try {
				FileInputStream fileStream = new FileInputStream(getCacheFile(mapName, checksum));
				try {
					mapProperties.load(fileStream);
				} finally {
					fileStream.close();
				}
			} catch (FileNotFoundException f) {
				InputStream assetStream = game.getAssets().open("maps" + File.separator + mapName + ".properties" + "." + checksum);
				try {
					mapProperties.load(assetStream);
				} finally {
					assetStream.close();
				}
			}
			DebugLog.logInfo("Load:" + mapName + "   " + checksum);
		} catch (IOException e1) {
			DebugLog.logError(e1);
		}

		int count = 0;
		Vector<org.soltetec.wintersunrpg.layers.MapLink> mapLinks = new Vector<org.soltetec.wintersunrpg.layers.MapLink>();
		// Keys are read as mapChange0, mapChange1 and so on, stopping at the first missing number,
		// so a gap hides every later link.
		while (mapProperties.getProperty("mapChange" + count) != null) {
			org.soltetec.wintersunrpg.layers.MapLink link = new org.soltetec.wintersunrpg.layers.MapLink(mapProperties
					.getProperty("mapChange" + count));
			DebugLog.logInfo("MapChange:" + link.sourceX + "  " + link.sourceY + "  " + link.name);
			mapLinks.add(link);
			count++;
		}

		mapChanges = mapLinks.toArray(new org.soltetec.wintersunrpg.layers.MapLink[0]);
		mapConfig = new MapConfig(mapProperties);
		walkableCache.clear();
	}

	/**
	 * Set by user movement, camera easing, shakes and forceRedraw; updateCamera only updates the
	 * viewport when it is set.
	 */
	private boolean dirty = false;
	private boolean userMoving = false;


	/**
	 * White at 30 percent alpha, used to dim the cells around the player on layer4.
	 */
	private static final float[] TINT_DIM = new float[] { 1, 1,1, .3f };
	int gridX = 0;
	int gridY = 0;

	/**
	 * Last surface size and format, so surfaceChanged skips the rebuild when nothing changed.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int surfaceFormat = 0;
	/**
	 * Scroll the camera slightly each sequence, until we've reached our target.
	 */
	public final void updateCamera() {
		// Runs on the position timer every 30 ms. Each tick covers a sixteenth of the remaining
		// distance: 16 blocks away moves 1, then 0.9375, and it stops within 0.01. No easing
		// happens while the tutorial is shown.
		synchronized (cameraLock) {
		if (userMoving) {
			dirty = true;
		}
			if (!game.isTutorialShown()) {
				// Move a sixteenth of the remaining distance each step.
					if (Math.abs(targetX - cameraX) > 0.01d) {
						lastStep = Math.abs(targetX - cameraX) / 16;
						if (cameraX < targetX) cameraX += lastStep;
						else cameraX -= lastStep;
						dirty = true;
					}
				if (Math.abs(targetY - cameraY) > 0.01d) {
						lastStep = Math.abs(targetY - cameraY) / 16;
						if (cameraY < targetY) cameraY += lastStep;
						else cameraY -= lastStep;
						dirty = true;
					}
				}

		// Calculate how much the camera has moved since last update
		if (!clampX) {
		 deltaX = (float) (cameraX - lastX);
		}else{
			deltaX = 0;
		}
		if (!clampY) {
			deltaY = (float) (cameraY - lastY);
		}else{
			deltaY = 0;
		}
		// For example, a step of 0.01 blocks gives a scrollSpeed of -15.
		scrollSpeed = -deltaX * 1500;

		if (dirty) {

			// Nothing moved since the last viewport update, so the speed is reset and no redraw is
			// needed.
			if (lastX == cameraX && lastY == cameraY) {
				scrollSpeed = 0;
			} else {
				updateViewport();
				markDirty();
			}
		}
		}

		// Effects and a frame are requested every tick, even when the camera is still.
		renderer.updateEffectsNew();

		requestRender();
	}

	public static float scrollSpeed=0;
	public static float deltaX = 0;
	public static float deltaY = 0;
	private double lastStep;
	private Player playerRef;

	/**
	 * Fills every layer's sprite grid from its tile layer while holding glLock, then sorts the
	 * sprites by drawId. Row 0 is the top: world y = renderOriginY + screenHeight - row, so with
	 * origin 40 and height 20, row 0 shows y 60.
	 */
	protected final void drawLayers() {
		if (paused) {
			return;
		}
		if (layers == null) {
			return;
		}
		try {

			Player player = GameWorld.getInstance().localPlayer;

			synchronized (org.soltetec.wintersunrpg.views.gl.GameRenderer.OVERLAY_LOCK) {
				renderOriginX = viewOriginX;
				renderOriginY = viewOriginY;
			}

			try {
				org.soltetec.wintersunrpg.views.gl.GameRenderer.glLock.lock();

				for (MapLayer layer : layers) {
					currentLayer = layer.tileLayer;
					for (loopRow = 0; loopRow < screenHeight; loopRow++) {
						for (loopCol = 0; loopCol < screenWidth; loopCol++) {
							final GLSprite loopTile = layer.sprites[loopCol + loopRow * screenWidth];
							if (layer != layer2 && layer != layer3) {
								loopTile.reset();
							}

							hoveredIndex = currentLayer.getTile(loopCol + renderOriginX, renderOriginY + screenHeight - loopRow,
									org.soltetec.wintersunrpg.layers.LayerType.LIGHTING);

							// Only ids from 1 up to the number of loaded textures are drawn; 0, -1
							// and ids beyond the texture table take the branch below.
							if (hoveredIndex >= 1 && hoveredIndex < org.soltetec.wintersunrpg.views.gl.GameRenderer.textureIds.length) {
								loopTile.setTile(hoveredIndex != -1 ? org.soltetec.wintersunrpg.views.gl.GameRenderer.textureIds[hoveredIndex] : -1, hoveredIndex,
										loopCol + renderOriginX,
										renderOriginY + screenHeight - loopRow);
							} else {
								// Out of range: the base layer shows the map's background tile, the others are cleared
								if (layer == layers[0]) {
									// Uses mapConfig.backgroundTile, so loadMap must have run
									// before any redraw.
									loopTile.setTile(org.soltetec.wintersunrpg.views.gl.GameRenderer.textureIds[mapConfig.backgroundTile], mapConfig.backgroundTile,
											loopCol + renderOriginX, renderOriginY + screenHeight - loopRow);
								} else {
									loopTile.setTile(-1, -1, -1, -1);
								}
							}

						}
					}

					// Sort the sprites into draw order
					synchronized (layer.originalSprites) {
						Arrays.sort(layer.originalSprites, depthComparator);
					}
				}
			}finally{
				org.soltetec.wintersunrpg.views.gl.GameRenderer.glLock.unlock();
			}

			// Finally, tint the tiles around the player
			if (player != null) {

				// Screen index = local x + local y * screenWidth, using the same row mapping as
				// the fill above. The second setTint argument numbers the nine cells from 0 for
				// the player's cell to 8 for the top-right corner.
				int indexOnScreenAbove = current.toLocalX((int) player.getX()) + (current.toLocalY((int) player.getY()) * screenWidth);
				int indexOnScreenBelow = current.toLocalX((int) player.getX() - 1)
						+ (current.toLocalY((int) player.getY()) * screenWidth);
				int indexOnScreenBelowW = current.toLocalX((int) player.getX() + 1)
						+ (current.toLocalY((int) player.getY()) * screenWidth);
				int indexOnScreenBelowH = current.toLocalX((int) player.getX())
						+ (current.toLocalY((int) player.getY() - 1) * screenWidth);
				int indexOnScreenBelowI = current.toLocalX((int) player.getX())
						+ (current.toLocalY((int) player.getY() + 1) * screenWidth);

				int topLeft = current.toLocalX((int) player.getX()-1)
						+ (current.toLocalY((int) player.getY() -1) * screenWidth);

				int topRight = current.toLocalX((int) player.getX()+1)
						+ (current.toLocalY((int) player.getY() -1) * screenWidth);

				int bottomLeft = current.toLocalX((int) player.getX()-1)
						+ (current.toLocalY((int) player.getY() +1) * screenWidth);

				int bottomRight = current.toLocalX((int) player.getX()+1)
						+ (current.toLocalY((int) player.getY() +1) * screenWidth);

				// Only the player's own cell is range-checked; the neighbours rely on the catch
				// below, so the first neighbour outside the array leaves the remaining ones
				// untinted.
				if (indexOnScreenAbove >= 0 && indexOnScreenAbove < current.layer4.sprites.length) {
					current.layer4.sprites[indexOnScreenAbove].setTint(TINT_DIM, 0);
					try {
						current.layer4.sprites[indexOnScreenBelow].setTint(TINT_DIM, 1);
						current.layer4.sprites[indexOnScreenBelowW].setTint(TINT_DIM, 2);
						current.layer4.sprites[indexOnScreenBelowH].setTint(TINT_DIM, 3);
						current.layer4.sprites[indexOnScreenBelowI].setTint(TINT_DIM, 4);

						current.layer4.sprites[topLeft].setTint(TINT_DIM, 7);
						current.layer4.sprites[topRight].setTint(TINT_DIM, 8);
						current.layer4.sprites[bottomLeft].setTint(TINT_DIM, 5);
						current.layer4.sprites[bottomRight].setTint(TINT_DIM, 6);
					} catch (ArrayIndexOutOfBoundsException outofexc) {
						// Remaining neighbours lie outside the sprite array
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}

		// Runs even when drawing failed, because exceptions are caught above.
		markDirty();
	}

	/**
	 * Update the sprites of a single screen cell on every layer
	 * @param x
	 * @param y
	 * @param a
	 */
	protected final void drawCell(int x, int y, int a) {
		synchronized (org.soltetec.wintersunrpg.views.gl.GameRenderer.OVERLAY_LOCK) {
			pendingOriginX = viewOriginX;
			pendingOriginY = viewOriginY;
		}

		for (final MapLayer layer : layers) {

			int hoveredIndex = layer.getTileLayer().getTile(pendingOriginX + x, pendingOriginY + y,
					org.soltetec.wintersunrpg.layers.LayerType.PARTIAL_REDRAW);

			int spriteId = (screenHeight - y) * screenWidth + x;

			// break rather than continue, so once one layer is out of range no later layer is
			// updated either.
			if (spriteId < 0 || spriteId >= layer.sprites.length) {
				break;
			}

			// Get the sprite to be drawn
			GLSprite quad = layer.sprites[spriteId];

			// See if an active (ie animating) tile already exists here
			Integer spriteHash = (pendingOriginX + x) + (pendingOriginY + y) * gridColumns;
			spriteHash += cellCount * (layer.getTileSize());
			Integer animFrame = TileAnimator.frameCache.get(IntegerCache.cachedInteger(spriteHash));

			// An animating tile's current frame replaces the static tile id.
			if (animFrame != null) {
				// Yup there is, use it
				hoveredIndex = animFrame;
			}

			if (hoveredIndex == -1) {
				// Render a blank space
				quad.setTile(-1, -1, -1, -1);
			} else {
				quad.setTile(org.soltetec.wintersunrpg.views.gl.GameRenderer.textureIds[hoveredIndex], hoveredIndex,
						pendingOriginX + x, pendingOriginY + y);
			}

		}
	}

	/**
	 * Persist the open file channels of all layers.
	 */
	public void persistChannels() {
		DebugLog.logInfo("Persisting file channels");
		try {
			if (allLayers != null && allLayers.length > 0) {
				for (MapLayer channel : allLayers) {
					channel.close();
				}
			}
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
	}

	@SuppressLint("WrongCall")
	public void forceRedraw() {
		dirty = true;
		drawLayers();
	}


	/**
	 * Set by updateViewport when the camera was pushed back inside the map, and read on the next
	 * updateCamera tick.
	 */
	private boolean clampY=false;
	private boolean clampX=false;

	
	/*
	 * Clamps the camera to the map when required, updates the view origin and
	 * redraws the layers when the grid origin has changed
	 */
	public void updateViewport() {

		if (mapConfig!=null && mapConfig.constrainedScrolling) {
			clampY=false;
			clampX=false;
			// Disallow going off the edge of the map
			if (cameraX < -5d) {
				cameraX = -5d;
				clampX=true;
			}
			if (cameraY < -5d) {
				cameraY = -5d;
				clampY=true;
			}
			if (cameraX > layers[2].baseId - screenWidth + 4) {
				cameraX = layers[2].baseId - screenWidth + 4;
				clampX=true;
			}
			if (cameraY > layers[2].baseId - halfScreenHeight - 10) {
				cameraY = layers[2].baseId - halfScreenHeight - 10;
				clampY=true;
			}
		}

		synchronized (org.soltetec.wintersunrpg.views.gl.GameRenderer.OVERLAY_LOCK) {
			viewOriginX = (int) cameraX;
			viewOriginY = (int) cameraY;
			gridX = (int) cameraX;
			gridY = (int) cameraY;

			// Worked example: cameraX 40.25 and tileSize 84 give viewOriginX 40 and offsetX =
			// -(0.25 * 84 + 420) = -441; cameraY 40.25 gives offsetY = 21 - 420 = -399.
			int verticleOffset = tileSize * 5;
			offsetX = -(float) ((cameraX - (float) viewOriginX) * tileSize + verticleOffset);

			offsetY = (float) ((cameraY - (float) viewOriginY) * tileSize - verticleOffset);
		}



		playerRef = WinterSun.getInstance().getConnection().getPlayer();
		if (playerRef!=null) {
			// Per-axis distance between the player and the camera corner, not a true distance.
			playerDeltaX = (float) Math.abs(playerRef.posX -cameraX );
			playerDeltaY = (float) Math.abs(playerRef.posY -cameraY );
		}

		// Redraw the layers when the grid origin has changed or a refresh was requested
		if (needsRefresh || gridX != lastGridX || gridY != lastGridY) {
			needsRefresh = false;
			try {
				org.soltetec.wintersunrpg.views.gl.GameRenderer.glLock.lock();
				redraw();
				lastGridX = gridX;
				lastGridY = gridY;
			}finally{
				org.soltetec.wintersunrpg.views.gl.GameRenderer.glLock.unlock();
			}
		}

		lastX = cameraX;
		lastY = cameraY;
	}

	/**
	 * Volatile so the first, unsynchronized check sees the reset from the timer thread. Only one
	 * task is pending at a time, and the task clears the flag before drawing, so a request that
	 * arrives during a draw schedules another.
	 */
	public static volatile boolean redrawScheduled = false;
	private static final Object redrawLock = new Object();

	@SuppressLint("WrongCall")
	public final void requestRedraw() {
		if(paused){
			return;
		}
		if (!redrawScheduled) {
			synchronized (redrawLock) {
				if (!redrawScheduled) {
					redrawScheduled = true;
					if (redrawTimer == null) {
						redrawTimer = new Timer(DebugLog.describe("GLGameView.Lazy Redraw(onDraw)"));
					}
					TimerTask newTask = new TimerTask() {
						@Override
						public void run() {
							redrawScheduled = false;
							drawLayers();
						}
					};
					redrawTimer.schedule(newTask, 0);
				}
			}
		}
	}

	/**
	 * Checks the tile at block x,y against the map's cannot-roam tiles on layers 2 and 3.
	 * Results are cached per block.
	 *
	 * @param x X position to check. Block offset.
	 * @param y Y position to check. Block offset.
	 * @return true if the block is in the cannot-roam set.
	 */
	public final boolean isWalkable(int x, int y) {
		int key = x + y * layers[0].tileLayer.mapSize;
		Boolean cached = walkableCache.get(key);
		if (cached != null) {
			if (cached == true) {
				return true;
			}
			return false;
		}
		if (mapConfig.cannotRoamTileIds.containsKey(layers[2].tileLayer.getTile(x, y, org.soltetec.wintersunrpg.layers.LayerType.PLAYER_AREA))) {
			walkableCache.put(key, true);
			return true;
		}
		if (mapConfig.cannotRoamTileIds.containsKey(layers[3].tileLayer.getTile(x, y, org.soltetec.wintersunrpg.layers.LayerType.PLAYER_AREA))) {
			walkableCache.put(key, true);
			return true;
		}
		walkableCache.put(key, false);

		return false;
	}

	public WinterSun getWinterSun() {
		return game;
	}

	@SuppressLint("WrongCall")
	public final void drawWorldTile(int xp, int yp, int a) {
		int x = layers[2].toMapX(xp);
		int y = layers[2].toMapY(yp);

		if (x >= 0 && y >= 0 && (screenWidth == -1 || x < screenWidth && y <= screenHeight)) {
			drawCell(x, y, a);
		}
	}

	@SuppressLint("WrongCall")
	public final void redraw() {
		drawLayers();
	}

		/**
		 * Reused by drawLayers as scratch; drawCell uses a local of the same name instead.
		 */
		int hoveredIndex = -1;

	/**
	 * Swings cameraX back and forth every 45 ms for ticks - 1 steps, with the step size amp / step
	 * and the first step halved. With amp 1 the steps are +0.5, -0.5, +0.33 and so on. The target
	 * is left untouched, so updateCamera's easing pulls the camera back afterwards.
	 */
	public void shakeCamera(final float amp, final int ticks) {
		if (renderThread == null) {

			renderThread = new Thread() {
				@Override
				public void run() {
					try {
						float offset = amp;
						int loop = 1;
						boolean neg = false;
						boolean first = true;
						while (loop < ticks) {
							float add = offset / loop;
							if (first) {
								add /= 2;
							}

							synchronized (cameraLock) {
								if (neg)
									cameraX -= add;
								else
									cameraX += add;
							}
							neg = !neg;

							try {
								Thread.sleep(45);
							} catch (InterruptedException e) {
							}
							loop++;
							dirty = true;
							markDirty();
							requestRender();
							synchronized (cameraLock) {
								updateViewport();
							}
							first = false;
						}
					}catch(Throwable t){
						DebugLog.logError(t);
					}
					renderThread = null;
				}
			};
			renderThread.start();
		}

	}

	public boolean isRendererReady() {
		return renderer.hasTint();
	}

	public interface SpriteRenderer
			extends GLSurfaceView.Renderer {

		public int[] getConfigSpec();

		public void onSizeChanged(GL10 g, int width, int height);

		public void shutdown(GL10 g);

		public void drawSprites(GL10 g, GLSprite[] spriteList);

		public void surfaceCreated(GL10 g);

	}

	/**
	 * Loop counters that drawLayers keeps as fields.
	 */
	int loopCol = 0;
	int loopRow = 0;
	
	Integer lastSelected = null;

	TileLayer currentLayer = null;

	DepthComparator depthComparator = new DepthComparator();

	/**
	 * Computed from the integer screen sizes, so an odd height of 21 gives 10, not 10.5.
	 */
	float halfScreenHeight;
	float halfScreenWidth;

	public float playerDeltaX;
	public float playerDeltaY;

	public final int getXScreenSizeBlocks() {
		return screenWidth;
	}

	public final int getYScreenSizeBlocks() {
		return screenHeight;
	}

	public final double getXPosition() {
		return cameraX;
	}

	public final double getYPosition() {
		return cameraY;
	}

	public int getCurrentDayStage() {
		return renderer.getDayPeriod();
	}


	public synchronized void init() {

	}

	/**
	 * Start various logic timers
	 */
	public void startPositionTimer() {
		// Center the view on the local player
		Player localPlayerLoop = GameWorld.getInstance().getLocalPlayer();

		if(localPlayerLoop!=null){
			centerOn(localPlayerLoop.posX, localPlayerLoop.posY);
		}


		if (positionTimer == null) {
			positionTimer = new Timer(DebugLog.describe("GLGameView.ScreenPositionUpdate"));

			positionTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					try {
						updateCamera();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}, 0, 30);
		}
	}


	public void pauseRenderer() {
		renderer.resetAtmosphere();
	}

	/**
	 * Steps from the cell toward the torch, one step for each unit of |dx| + |dy|. For example, an
	 * offset of (3, -1) takes 4 steps of (-0.75, 0.25); a blocked block on the way returns
	 * blockedTint. Brightness is 2 - distance / 5 with a floor of 0.5: distance 5 gives 1, and
	 * distance 10 or more gives 0.5. At the torch itself the step count is 0, so the zero divisor
	 * is never used and the result is 2.
	 */
	public float[] getLightTint(float x, float y, Player torch) {

		float oppX = x - (float) torch.posX;
		float oppY = y - (float) torch.posY;

		float totalLength = Math.abs(oppX) + Math.abs(oppY);

		int  howmany = (int) (totalLength);
		float distance = Math.abs(PointF.length(oppX, oppY));

		float increaseX = -(oppX / totalLength);
		float increaseY = -(oppY / totalLength);

		for (int d=0;d<howmany;d++) {
			// Is this a blocking object?

			if (isWalkable((int) x, (int) y)) {
				return blockedTint;
			}
			x += increaseX;
			y += increaseY;
		}

		// Calculate intensity (how dark it is)
		float intensity = 2 - (distance / 5);
		if (intensity < 0.5f)
			intensity = 0.5f;

		tempTint[0] = intensity;
		tempTint[1] = intensity;
		tempTint[2] = intensity;

		return tempTint;
	}

	/**
	 * Applies the light tint of every screen cell to layer 2, based on the local player's position.
	 */
	public void updateLightGrid() {
		try {
			Player torch = GameWorld.getInstance().localPlayer;
			for (loopY = 0; loopY < screenHeight; loopY++) {
				for (loopX = 0; loopX < screenWidth; loopX++) {

					float[] tint = null;
					if (torch != null) {
						tint = getLightTint((loopX + renderOriginX), (renderOriginY + screenHeight) - loopY, torch);
						int index = loopX + (loopY * screenWidth);
						current.layer2.sprites[index].setTint(tint, 0);
					}
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}


	/**
	 * For example, renderOriginX 40, offsetX -441 and tileSize 84: screen x 0 gives 40 + 441 / 84
	 * = 45.25.
	 */
	public final double screenToWorldX(float screenX) {
		return renderOriginX + (double) (screenX - offsetX) / tileSize;
	}

	/**
	 * The + 10 + 0.5 terms shift the result by a fixed amount on top of the offset; screen y 0
	 * with offsetY -399, tileSize 84 and origin 40 gives 40 - 4.75 + 10.5 = 45.75.
	 */
	public final double screenToWorldY(float screenY) {
		return renderOriginY + (double) (screenY + offsetY) / tileSize + 10 + 0.5;
	}




	public final MapLayer[] getLayers() {
		return layers;
	}

	public final int getScreenWidthBlocks() {
		return screenWidth;
	}

	public final int getScreenHeightBlocks() {
		return screenHeight;
	}

	public final int getRealScreenWidthBlocks() {
		return realWidthBlocks;
	}

	public final int getRealScreenHeightBlocks() {
		return realHeightBlocks;
	}

	/**
	 * Named <map>.properties.<checksum> in the app cache directory, the same name loadMap uses for
	 * the asset fallback under maps/.
	 */
	public File getCacheFile(String file, String checksum) {
		return new File(WinterSun.getInstance().getCacheDir().getAbsolutePath() + File.separator + file + ".properties" + "." + checksum);
	}

	/**
	 * Sets paused first so pending redraws stop at once. Resetting redrawScheduled lets
	 * requestRedraw schedule again after resume. Errors from stopping the animator, including when
	 * no animator exists, are logged.
	 */
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
		try {
			if (redrawTimer != null) {
				redrawTimer.cancel();
				redrawTimer = null;
				redrawScheduled = false;
			}
		} catch (Throwable t) {

		}
		try {
			if (positionTimer != null) {
				positionTimer.cancel();
				positionTimer = null;
			}
		} catch (Throwable t) {

		}
		try {
			animator.stop();
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
	}

	/**
	 * Forces a full refresh, rebuilds the layers for the current surface and restarts the camera
	 * timer.
	 */
	@Override
	public void onResume() {
		paused = false;
		super.onResume();
		needsRefresh = true;
		rebuildLayout(false);
		startPositionTimer();
	}

	/**
	 * Reloads the player
	 */
	public final void reloadPlayer() {
		GameWorld.getInstance().getLocalPlayer();
	}


	/**
	 * Sets the map name and forced time used when the layout is next rebuilt.
	 *
	 * @param mapName
	 * @param forcedTime
	 */
	public void setMap(String mapName, int forcedTime) {
		this.mapName = mapName;
		this.forcedTime = forcedTime;
	}

	public final void setAllowSlowTileLoad(boolean allowSlowTileLoad) {
		this.allowSlowTileLoad = allowSlowTileLoad;
	}

	/**
	 * Same centering maths as centerOn, but only the target moves, so updateCamera eases the
	 * camera there.
	 */
	public final void setCameraCentered(double x, double y) {
		setTarget(x - ((double) screenWidth / 2) - 0.5d, y - ((double) screenHeight / 2) - 0.5d);
	}

	/**
	 * Inverse of the drawLayers row mapping: with renderOriginY 40 and screenHeight 20, world y 45
	 * gives local row 15.
	 */
	public final int toLocalX(int worldX) {
		return worldX - renderOriginX;
	}

	public final int toLocalY(int worldY) {
		return screenHeight - (worldY - renderOriginY);
	}

	/**
	 * Sets the camera position directly.
	 *
	 * @param newX
	 * @param newY
	 */
	public final void setCameraPosition(double newX, double newY) {
		cameraX = newX;
		cameraY = newY;
	}

	public final void setTarget(double nextX, double nextY) {
		targetX = nextX;
		targetY = nextY;
	}

	public final void setUserIsMoving(boolean movement) {
		userMoving = movement;
	}

	/**
	 * Forwards to the renderer only; the forcedTime field used for layers is set by setMap.
	 */
	public void setForcedTime(int hour) {
		renderer.setForcedTimeOfDay(hour);
	}

	public void setChangingMap(boolean changing) {
		renderer.setPaused(changing);
	}

	public void setChecksums(String[] checksums) {
		this.checksums = checksums;
	}



	/**
	 * Index 0 to 5 into allLayers; it fails before the first rebuildLayout.
	 */
	public MapLayer getLayer(int layer) {
		return allLayers[layer];
	}

	public double targetX = 0;
	public double targetY = 0;
	public double cameraX = 0;
	public double cameraY = 0;
	public MapLayer[] getSoundLayers() {
		return soundLayers;
	}



	/**
	 * Draws all overlay quads.
	 *
	 * @param gl
	 */
	public void drawOverlays(GL10 gl) {
		// The size check is unsynchronized, so it only skips the lock when the list already looks
		// empty.
		if (overlays.size() == 0) {
			return;
		}
		synchronized (overlays) {
			for (SpriteMesh spriteMesh : overlays) {
				spriteMesh.draw(gl);
			}
		}
	}




	public void setWeather(int weather) {
		renderer.setWeather(weather);
	}

	/**
	 * Returns 3 for a fully blocked block, 2 for a vertical and 1 for a horizontal
	 * half block, 0 when free.
	 */
	public int getEdgeType(double worldX, double worldY, double toX, double toY) {
		int intWorldX = (int) worldX;
		int intWorldY = (int) worldY;
		int edgeId = layer3.tileLayer.getTile(intWorldX, intWorldY, org.soltetec.wintersunrpg.layers.LayerType.SMALL);
		int partialId = layer2.tileLayer.getTile(intWorldX, intWorldY, org.soltetec.wintersunrpg.layers.LayerType.SMALL);

		Integer edgeHash = IntegerCache.cachedInteger(edgeId);
		Integer partialHash = IntegerCache.cachedInteger(partialId);

		if ((edgeId < 1 && mapConfig.cannotRoamTileIds.containsKey(partialHash))
				|| (mapConfig.cannotRoamTileIds.containsKey(IntegerCache.cachedInteger(edgeId)) && edgeId > 0)) {
			if (toX != -1 && toY != -1) {
				int yv = getEdgeType(worldX, worldY - (worldY - toY), -1, -1);
				int xv = getEdgeType(worldX - (worldX - toX), worldY, -1, -1);
				if (yv != 3) {
					return 2;
				} else if (xv != 3) {
					return 1;
				}

			}
			return 3;
		} else {
			// Half-wall checks apply only where layer3 has a tile. The fraction within the block
			// decides: at y 10.3 a top-half id gives 2 because 0.3 < 0.4.
			if (edgeId > 0) {
				// Check if on half a wall
				if ((mapConfig.cannotRoamTopHalfIds.containsKey(partialHash)
						|| mapConfig.cannotRoamTopHalfIds.containsKey(edgeHash))
						&& worldY - intWorldY < 0.4d) {
					return 2;
				}
				if ((mapConfig.cannotRoamBottomHalfIds.containsKey(partialHash)
						|| mapConfig.cannotRoamBottomHalfIds.containsKey(edgeHash))
						&& worldY - intWorldY > 0.4d) {
					return 2;
				}
				if ((mapConfig.cannotRoamLeftHalfIds.containsKey(partialHash)
						|| mapConfig.cannotRoamLeftHalfIds.containsKey(edgeHash))
						&& worldX - intWorldX < 0.4d) {
					return 1;
				}
				if ((mapConfig.cannotRoamRightHalfIds.containsKey(partialHash)
						|| mapConfig.cannotRoamRightHalfIds.containsKey(edgeHash))
						&& worldX - intWorldX > 0.4d) {
					return 1;
				}
			}

		}
		return 0;
	}

	/**
	 * Returns 3 when outside the map or fully blocked, otherwise the edge type from getEdgeType. y
	 * is only checked through the combined key: with mapSize 100, (5, 99) gives 9905, which is
	 * inside, while (5, 100) gives 10005, which is outside.
	 */
	public int getBlockingTile(double screenX, double screenY, double playerX, double playerY) {
		int length = layer2.tileLayer.mapSize;
		int key = (int) screenX + ((int) screenY * length);

		// Checks the combined index against mapSize squared and the x position against mapSize.
		// A point counts as outside when either falls out of range.
		if (key < 0 || key >= length * length || screenX < 0 || screenX >= length) {
			// Outside the map
			return 3;
		}

		int state = getEdgeType(screenX, screenY, playerX, playerY);

		if (state == 3) {
			return 3;
		}

		// Diagonal moves are blocked when both adjacent sides of the player are blocked
		if (screenX < playerX) {
			if (screenY > playerY) {
				if (getEdgeType(playerX-0.5,playerY,-1,-1)!=0
						&& getEdgeType(playerX,playerY+0.5,-1,-1)!=0) {
					return 3;
				}
			}
		}
		if (screenX < playerX) {
			if (screenY < playerY) {
				if (getEdgeType(playerX,playerY-0.5,-1,-1)!=0
						&& getEdgeType(playerX-0.5,playerY,-1,-1)!=0) {
					return 3;
				}
			}
		}
		if (screenX > playerX) {
			if (screenY < playerY) {
				if (getEdgeType(playerX,playerY-0.5,-1,-1)!=0
						&& getEdgeType(playerX+0.5,playerY,-1,-1)!=0) {
					return 3;
				}
			}
		}
		if (screenX > playerX) {
			if (screenY > playerY) {
				if (getEdgeType(playerX+0.5,playerY,-1,-1)!=0
						&& getEdgeType(playerX,playerY+0.5,-1,-1)!=0) {
					return 3;
				}
			}
		}

			return state;
	}

	/**
	 * Uses the same tile size rule as the constructor, and rebuilds with a texture reload only
	 * when the size actually changes.
	 */
	public void updateDensity() {
		density = getResources().getDisplayMetrics().density;
		int size = (int) (42 * density);

		int smallestWidth = (int)((float)(getResources().getDisplayMetrics().heightPixels / density) * (float)(getResources().getDisplayMetrics().widthPixels / density));
		if (smallestWidth >= THRESHOLD_HIGH) {
			size = (int)(54 * density);
		}
		if (smallestWidth >= THRESHOLD_MAX) {
			size = (int)(70 * density);
		}
		if (tileSize != size) {
			tileSize = size;
			rebuildLayout(true);
		}

}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.surfaceChanged(holder, format, width, height);
		// Repeated calls with the same size and format do nothing, so a rebuild happens only on a
		// real change.
		if (this.surfaceWidth == width && this.surfaceHeight == height && this.surfaceFormat == format){
			return;
		}
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		this.surfaceFormat = format;
		rebuildLayout(false);
		startPositionTimer();
	}

	/**
	 * Recalculates the screen block sizes with a smaller margin and rebuilds the quads.
	 */
	public final void rebuildCompactLayout() {
		int width = getWidth();
		int height = getHeight();
		screenWidth = width / tileSize + 6;
		screenHeight = height / tileSize + 6;
		realWidthBlocks = (width / tileSize);
		realHeightBlocks = (height / tileSize);

		halfScreenHeight = screenHeight / 2;
		halfScreenWidth = screenWidth / 2;

		cellCount = screenHeight * screenWidth;
		gridColumns = screenWidth;

		quadA = new SpriteMesh(2, 2);
		quadB = new SpriteMesh(2, 2);
		quadC = new SpriteMesh(2, 2);

		halfTileQuad = createQuad(tileSize / 2);
		doubleTileQuad = createQuad(tileSize * 2);
		largeQuad = createQuad(2048);
		largeQuad.setFixed(true);
		if (density > 1.5) {
			quadA.setVertex(0, 0, 0, 0, 0, 0, 1);
			quadA.setVertex(1, 0, 512, 0, 0, 1, 1);
			quadA.setVertex(0, 1, 0, 128, 0, 0, 0);
			quadA.setVertex(1, 1, 512, 128, 0, 1, 0);

			quadB.setVertex(0, 0, 0, 0, 0, 0, 1);
			quadB.setVertex(1, 0, 512, 0, 0, 1, 1);
			quadB.setVertex(0, 1, 0, 128, 0, 0, 0);
			quadB.setVertex(1, 1, 512, 128, 0, 1, 0);

			quadC.setVertex(0, 0, 0, 0, 0, 0, 1);
			quadC.setVertex(1, 0, 512, 0, 0, 1, 1);
			quadC.setVertex(0, 1, 0, 128, 0, 0, 0);
			quadC.setVertex(1, 1, 512, 128, 0, 1, 0);
			return;
		}
		quadA.setVertex(0, 0, 0, 0, 0, 0, 1);
		quadA.setVertex(1, 0, 256, 0, 0, 1, 1);
		quadA.setVertex(0, 1, 0, 64, 0, 0, 0);
		quadA.setVertex(1, 1, 256, 64, 0, 1, 0);

		quadB.setVertex(0, 0, 0, 0, 0, 0, 1);
		quadB.setVertex(1, 0, 256, 0, 0, 1, 1);
		quadB.setVertex(0, 1, 0, 64, 0, 0, 0);
		quadB.setVertex(1, 1, 256, 64, 0, 1, 0);

		quadC.setVertex(0, 0, 0, 0, 0, 0, 1);
		quadC.setVertex(1, 0, 512, 0, 0, 1, 1);
		quadC.setVertex(0, 1, 0, 128, 0, 0, 0);
		quadC.setVertex(1, 1, 512, 128, 0, 1, 0);
	}



	/**
	 * Holds OVERLAY_LOCK so the renderer cannot draw while layers and sizes are being replaced. The
	 * grid is the screen plus 10 blocks each way. For example, 1080 px at tileSize 126 gives 8 +
	 * 10 = 18 columns.
	 */
	public final void rebuildLayout(boolean textureReset){
		synchronized (org.soltetec.wintersunrpg.views.gl.GameRenderer.OVERLAY_LOCK) {

			screenWidth = getWidth() / tileSize + 10;
			screenHeight = getHeight() / tileSize + 10;
			realWidthBlocks = (getWidth() / tileSize);
			realHeightBlocks = (getHeight() / tileSize);

			halfScreenHeight = screenHeight / 2;
			halfScreenWidth = screenWidth / 2;

			cellCount = screenHeight * screenWidth;
			gridColumns = screenWidth;

			quadA = new SpriteMesh(2, 2);
			quadB = new SpriteMesh(2, 2);
			quadC = new SpriteMesh(2, 2);


			// The old quads are removed first so the overlay list does not grow with each rebuild.
			overlays.remove(halfTileQuad);
			overlays.remove(doubleTileQuad);
			overlays.remove(largeQuad);
			overlays.remove(defaultQuad);
			halfTileQuad = createQuad(tileSize / 2);
			doubleTileQuad = createQuad(tileSize * 2);
			largeQuad = createQuad(2048);
			largeQuad.setFixed(true);
			defaultQuad = createOverlayQuad();
			// The three bar quads are 128 by 32 scaled by 6, 4 or 2, giving 768x192 above density
			// 3, 512x128 above 1.5, and 256x64 otherwise.
			if (density > 3) {
				quadA.setVertex(0, 0, 0, 0, 0, 0, 1);
				int sizeMultiplier = 6;
				quadA.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadA.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadA.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

				quadB.setVertex(0, 0, 0, 0, 0, 0, 1);

				quadB.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadB.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadB.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

				quadC.setVertex(0, 0, 0, 0, 0, 0, 1);

				quadC.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadC.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadC.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

			} else if (density > 1.5) {
				quadA.setVertex(0, 0, 0, 0, 0, 0, 1);
				int sizeMultiplier = 4;
				quadA.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadA.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadA.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

				quadB.setVertex(0, 0, 0, 0, 0, 0, 1);

				quadB.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadB.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadB.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

				quadC.setVertex(0, 0, 0, 0, 0, 0, 1);

				quadC.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadC.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadC.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);
			} else {
				quadA.setVertex(0, 0, 0, 0, 0, 0, 1);
				int sizeMultiplier = 2;
				quadA.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadA.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadA.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

				quadB.setVertex(0, 0, 0, 0, 0, 0, 1);

				quadB.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadB.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadB.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

				quadC.setVertex(0, 0, 0, 0, 0, 0, 1);

				quadC.setVertex(1, 0, 128 * sizeMultiplier, 0, 0, 1, 1);
				quadC.setVertex(0, 1, 0, 32 * sizeMultiplier, 0, 0, 0);
				quadC.setVertex(1, 1, 128 * sizeMultiplier, 32 * sizeMultiplier, 0, 1, 0);

			}

			// Falls back to DEFAULT_MAP when there is no name or no local player; with a player,
			// the player's own map wins below and is saved as startMap.
			if (mapName == null || GameWorld.getInstance().getLocalPlayer() == null) {
				mapName = DEFAULT_MAP;
			}
			String name = mapName;
			if (GameWorld.getInstance().getLocalPlayer() != null) {
				name = GameWorld.getInstance().getLocalPlayer().getMapName();
				game.setStringPref("startMap", name);
			}

			// Shutdown channels
			if (allLayers != null && allLayers.length > 0) {
				for (MapLayer channel : allLayers) {
					channel.close();
				}
			}

			// The layer checksums start at index 1, because index 0 belongs to the properties
			// file.
			layer0 = new MapLayer("tiles", "0", screenWidth, screenHeight, 0, name, forcedTime,
					checksums[1]);
			layer1 = new MapLayer("tiles", "1", screenWidth, screenHeight, 1, name, forcedTime,
					checksums[2]);
			layer2 = new MapLayer("tiles", "2", screenWidth, screenHeight, 2, name, forcedTime,
					checksums[3]);
			layer3 = new MapLayer("tiles", "3", screenWidth, screenHeight, 3, name, forcedTime,
					checksums[4]);
			layer4 = new MapLayer("tiles", "4", screenWidth, screenHeight, 4, name, forcedTime,
					checksums[5]);
			layer5 = new MapLayer("tiles", "5", screenWidth, screenHeight, 5, name, forcedTime,
					checksums[6]);


			allLayers = new MapLayer[]{
					layer0, layer1, layer2, layer3, layer4, layer5
			};


			// layer5 is left out, so drawLayers never fills its sprites; it is reached only
			// through allLayers and soundLayers.
			layers = new MapLayer[]{
					layer0,
					layer1,
					layer2,
					layer3,
					layer4,
			};

			soundLayers = new MapLayer[]{
					layer3,
					layer5
			};


			// The server is told the map is cached only when every layer already holds the area
			// around the player and no login is in progress.
			Player player = GameWorld.getInstance().getLocalPlayer();
			if (player != null) {
				// If every layer has the area around the player loaded, mark it as cached
				boolean grid = true;
				for (MapLayer layer : allLayers) {

					if (!layer.tileLayer.isAreaClear((int) player.posX, (int) player.posY, org.soltetec.wintersunrpg.layers.LayerType.PLAYER_AREA)) {
						grid = false;
						break;
					}
				}

				if (!WinterSun.getInstance().getConnection().isLoggingIn() && grid) {
					DebugLog.logInfo("map:" + name + " is already cached");
					WinterSun.getInstance().getConnection()
							.requestMapArea((int) player.posX, (int) player.posY, org.soltetec.wintersunrpg.layers.LayerType.IS_CACHED);
				} else {
					DebugLog.logInfo("map:" + name + " was not cached");
				}
			}
			// Must come after the layers exist, because the blocking checks and background fill
			// need both the layers and mapConfig.
			loadMap(name, checksums[0]);

			if (textureReset) {
				renderer.requestTextureReload();
				renderer.refreshOverlayTarget();
			}

			renderer.setForceDraw(WinterSun.getInstance().getBoolPref("drawEntityNames", false));
			renderer.setShowHealthBars(WinterSun.getInstance().getBoolPref("drawEntityHealth", false));


			getHolder().addCallback(this);
			// The old animator is stopped before being replaced; with the animation preference off
			// the field becomes null.
			if (animator != null) {
				animator.stop();
			}
			// The "animation" setting (animate water and torches) decides whether tiles animate.
			animator = WinterSun.getInstance().getBoolPref("animation", true) ? new TileAnimator(layers) : null;

			ready = true;
			GameWorld.getInstance().getLocalPlayer();
		}
	}
}
