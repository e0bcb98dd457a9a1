package org.soltetec.wintersunrpg;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import java.text.NumberFormat;
import java.util.LinkedList;

import app.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.Settings;
import org.soltetec.wintersunrpg.gui.SignDialog;
import org.soltetec.wintersunrpg.layers.LayerType;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.BitmapUtils;
import org.soltetec.wintersunrpg.views.GameView;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener,
		DialogInterface.OnCancelListener,
		View.OnDragListener {

	// Not sure if we should be using static here, probably ok to help us get access back to
	// whatever stands up in the instance of the activity.
	public static WinterSun instance;

	// The scale of the device we are running on
	public static float scale = 1.0f;

	public static int iconSize = (int) (24f * scale);

	public static Typeface typeface;
	public static Typeface bodyTypeface;

	static ServerConnection connection;
	public static Paint textPaint;
	private static Paint outlinePaint;
	private static Paint fillPaint;
	private static Paint highlightPaint;
	private static boolean started = false;

	private static final String LOGOUT = "Logout";
	private static final String LEAVE_TEAM = "Leave the team";
	private static final String SETTINGS = "Settings";
	private static final String QUIT_LABEL = "Quit";
	private static final String REMOVE_IGNORE = "Remove ignore";

	// The view the game is drawn on
	private GameView gameView;

	private int level = 0;
	private boolean hidePointer;
	private int keyRepeatCount = 0;
	private GestureDetector gestureDetector;

	private long lastTapTime = 0;
	private Actor selectedCharacter = null;
	private NumberFormat numberFormat = NumberFormat.getInstance();
	private boolean needsLayout = false;
	private boolean compactLayout = false;
	private boolean hasTouchscreen = true;
	private boolean hasNavBar = false;
	public boolean isInForeground = false;


	private SharedPreferences preferences;
	private NotificationManager notificationManager;
	private PowerManager powerManager;
	Handler handler;
	private Item dragTarget;
	private Point dragPoint;
	private boolean itemSelected = false;
	public boolean isMoving = false;
	long lastClickTime = 0;
	int moveDirection = 0;
	int lastMoveDirection = 0;
	boolean runToggle = false;
	boolean tapLockEnabled = false;
	long pointerDownTime = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		setTheme(R.style.MainTheme);
		super.onCreate(savedInstanceState);
		hasNavBar = hasNavigationBar(getResources());
		scale = getResources().getDisplayMetrics().density;
		Rect visibleFrame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// scale must be set first. The static initialiser computed iconSize with scale 1.0. At
		// density 2.0 this subtracts 48 px from the status bar height.
		iconSize = getStatusBarHeight() - (int) (24f * scale);

		typeface = Typeface.createFromAsset(getAssets(), "fonts/tradewindsregular.ttf");
		bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/georegular.ttf");
		if (AppUtils.getSdkVersion() >= 16) {
			if (AppUtils.getSdkVersion() >= 19) {
				// level stays 0 below API 16, and on 16 to 18 unless getNavBarTransparencyFlag()
				// is non-zero.
				level = (int) (24 * scale) + iconSize;
			} else if (getNavBarTransparencyFlag() != 0) {
				level = (int) (24 * scale) + iconSize;
			}
		}

		hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

		// At most one decimal and no grouping: 1234.56 formats as "1234.6".
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setGroupingUsed(false);
		preferences = getSharedPreferences("org.soltetec.wintersun",
				Context.MODE_PRIVATE);
		needsLayout = false;
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		handler = new Handler();
		gestureDetector = new GestureDetector(this, this, handler);
		// Long presses are off, so a held touch never produces a long-press callback.
		gestureDetector.setIsLongpressEnabled(false);

		// Pad bitmaps are sized in dp: 160x160 normal, 160x120 compact. At density 2 the normal
		// one is 320x320 px.
		bitmapNormal =
				BitmapUtils.loadResourceScaled(getResources(), R.mipmap.controlsdirection, BitmapUtils.highQualityConfig,
						160 * scale, 160 * scale);
		bitmapAlt =
				BitmapUtils.loadResourceScaled(getResources(), R.drawable.controlsdirectionold, BitmapUtils.highQualityConfig,
						160 * scale, 120 * scale);
		if (!hidePointer) {
			pointerBitmap = BitmapUtils
					.loadResourceScaled(getResources(), R.drawable.pointer, BitmapUtils.highQualityConfig, 100 * scale,
							100 * scale);
		}
		hud = new MiniMap(this);

		KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		EventBus.getDefault().register(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create some options
		MenuItem item = menu.add(SETTINGS);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		item = menu.add(QUIT_LABEL);
		item.setIcon(android.R.drawable.ic_menu_delete);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the activity goes away. System.exit then ends the process, so static
		// state such as instance and connection never carries into a new activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		DebugLog.logInfo("Terminating WinterSun VM");
		System.exit(0);
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Any drop or drag end clears dragging everywhere. Returning true keeps this listener
		// receiving the rest of the drag.
		if (event.getAction() == DragEvent.ACTION_DRAG_ENDED || event
				.getAction() == DragEvent.ACTION_DROP) {
			setAllDraggingActive(false);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keyHeld becomes true when a key down in the same direction arrives within 100 ms of the
		// last one, as with auto-repeat. It stays true until onKeyUp clears it while moving.
		if (moveDirection == lastMoveDirection && !keyHeld) {
			keyHeld = SystemClock.elapsedRealtime() - lastKeyTime < 100;
		}
		lastMoveDirection = moveDirection;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// -9999 matches no direction value used here (0 and 1000 to 4000), so the next key or
			// touch down never counts as a repeat of the previous direction.
			moveDirection = -9999;
			// Back first cancels a selected item and only shows the quit dialog when nothing is
			// selected. Returning true stops the default finish.
			if (itemSelected) {
				itemSelected = false;
				dragTarget = null;
				dragPoint = null;
			} else {
				showQuitDialog();
			}
			return true;
		}
		handleMoveKey(event.getKeyCode(), event);
		lastKeyTime = SystemClock.elapsedRealtime();
		return super.onKeyDown(keyCode, event);
	}

	private boolean keyHeld = false;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// With zero or one pending key, releasing stops movement and clears the list. With more
		// held, only the released key is dropped and movement switches to the most recently
		// pressed key still held.
		if (isMoving) {
			if (pendingKeys.size() == 0 || pendingKeys.size() == 1) {
				connection.sendMove(0, false);
				isMoving = false;
				keyHeld = false;
				gameView.setUserIsMoving(false);
				pendingKeys.clear();
			} else {
				// Cast to Integer so LinkedList.remove(Object) drops the key code itself; with an
				// int it would remove by index instead.
				pendingKeys.remove((Integer) event.getKeyCode());
				if (pendingKeys.size() > 0) {
					handleMoveKey(pendingKeys.getLast(), event);
				}
			}
		} else {
			pendingKeys.remove((Integer) event.getKeyCode());
		}

		keyRepeatCount = 0;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (SETTINGS.equals(item.getTitle().toString())) {
			// Settings
			leaveTeam();
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else if (QUIT_LABEL.equals(item.getTitle().toString())) {
			quitGame();
		}
		return true;
	}

	@TargetApi(24)
	@Override
	protected void onPause() {
		super.onPause();
		// From API 24, an activity in multi-window mode stays visible while paused. There the game
		// pauses and resumes in onStop/onStart instead; otherwise it happens only here and in
		// onResume.
		if (AppUtils.getSdkVersion() >= 24) {
			if (!isInMultiWindowMode()) {
				pauseGame();
			}
		} else {
			pauseGame();
		}
	}

	@TargetApi(24)
	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtils.getSdkVersion() >= 24) {
			if (!isInMultiWindowMode()) {
				startGameSession();
			}
		} else {
			startGameSession();
		}
	}

	float scrollX = 0;
	float scrollY = 0;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							final float distanceY) {
		Player localPlayer = GameWorld.getInstance().getLocalPlayer();
		if (isMoving) {
			return false;
		}
		// Check if the area the user's moved on is away from being in the middle
		double playerTileX = 0;
		double playerTileY = 0;
		if (localPlayer != null) {
			playerTileX = (double) localPlayer.getXPos() - (double) (
					gameView.getXPosition() + gameView.screenWidth / 2);
			playerTileY = (double) localPlayer.getYPos() - (double) (
					gameView.getYPosition() + gameView.screenHeight / 2);
		}

		// Within a sixth of the smaller screen dimension (in blocks) of centre, the camera follows
		// the finger. Past that it only drifts 0.05 tiles per event toward the player. For an
		// 18x30-block screen the bound is 3.
		int bounds = Math.min(gameView.getScreenHeightBlocks(), gameView.getScreenWidthBlocks()) / 6;

		if (Math.abs(playerTileX) < bounds) {
			// Converts pixel distance to tiles: with tileSize 32, a 64 px drag moves 2 tiles.
			scrollX = (float) gameView.getXPosition() + (distanceX / GameView.tileSize);
		} else {
			if (playerTileX > 0) {
				scrollX = (float) gameView.getXPosition() + 0.05f;
			} else {
				scrollX = (float) gameView.getXPosition() - 0.05f;
			}
		}

		if (Math.abs(playerTileY) < bounds) {
			scrollY = (float) gameView.getYPosition() + (distanceY / GameView.tileSize);
		} else {
			if (playerTileY > 0) {
				scrollY = (float) gameView.getYPosition() + 0.05f;
			} else {
				scrollY = (float) gameView.getYPosition() - 0.05f;
			}
		}

		// isInForeground marks a scroll in progress. While it is true, onTouchEvent skips the
		// direction pad until ACTION_UP clears it.
		isInForeground = true;
		gameView.setCameraPosition(scrollX, scrollY);
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		try {
			if (gameView == null) {
				return false;
			}

			if (GameWorld.getInstance().getLocalPlayer() == null) {
				return false;
			}

			// Action menu hotspot: the 155dp strip at the right edge, between 90dp and 30dp above
			// the bottom. flashCount and viewWidth come from the last onTouchEvent, so both are 0
			// before the first touch.
			if (e.getX() > viewWidth - 155 * scale) {
				if (e.getX() < viewWidth) {
					if (e.getY() > flashCount - 90 * scale) {
						if (e.getY() < flashCount - 30 * scale) {
							showActionMenu();
							return true; // We handled it
						}
					}
				}
			}

			// Tapping the top-right area
			if (e.getX() > viewWidth - 155 * scale) {
				if (e.getX() < viewWidth) {
					if (e.getY() > 0) {
						if (e.getY() < 60 * scale) {
							showPlayerMenu();
						}
					}
				}
			}

			float x = e.getX();
			float y = e.getY();

			double tileX = gameView.screenToWorldX(x);
			double tileY = gameView.screenToWorldY(y);

			GameWorld world = GameWorld.getInstance();
			// Check for entity
			Actor entity = world.findEntityAt(tileX, tileY);

			if (entity != null) {
				if (!(selectedCharacter == entity)) {
					// The click sounds only when the tapped entity differs from the one already
					// selected.
					SoundManager.getInstance().playOneShotTrack("single_click_13.wav");
				}
			}

			showTargetActions(entity);
			if (entity == null) {
				int tx = (int) (tileX);
				int ty = (int) (tileY);
				// If we find the entity is a sign, open it up
				if (hasEntityId(gameView.layer3.getTileLayer().getTile(tx, ty, LayerType.SMALL))) {
					Player whoami = world.localPlayer;
					if (distanceBetween(tileX, tileY, whoami.locationX, whoami.locationY) > 4) {
						showToast("Too far away from sign!");
					} else {
						world.setViewPosition(tx, ty);
						new SignDialog(this, null, "sign" + tx + "," + ty);
					}
				} else if (world.findChunk(tx, ty) != null) {
					Player whoami = world.localPlayer;
					// A switch needs the player within 3 tiles and with health above 0.
					if (distanceBetween(tileX, tileY, whoami.locationX, whoami.locationY) > 3) {
						showToast("Too far away from switch!");
					} else if (connection.getPlayer().getHealth() > 0) {
						connection.sendPosition(world.findChunk(tx, ty));
					} else {
						showToast("You're dead");
					}
				}
			} else if (entity instanceof NPC) {
				// If the entity is a NPC oracle, open the dialog
				NPC npc = (NPC) entity;
				// Invulnerable NPCs act as oracles and open within 4 tiles.
				if (npc.isInvulnerable()) {
					Player whoami = world.localPlayer;
					if (distanceBetween(tileX, tileY, whoami.locationX, whoami.locationY) > 4) {
						showToast("Too far away from oracle!");
					} else {
						world.markNpcActive((NPC) selectedCharacter);
						openNpcDialog((NPC) selectedCharacter);
					}
				}
			}
			if (entity == null) {
				showTargetActions(GameWorld.getInstance().findEntityAt(tileX, tileY));
			}
			lastTapTime = SystemClock.elapsedRealtime();

		} catch (Throwable ex) {
			DebugLog.logError(ex);
		}
		return false;
	}

	@TargetApi(24)
	@Override
	public void onStart() {
		super.onStart();
		if (AppUtils.getSdkVersion() >= 24) {
			if (isInMultiWindowMode()) {
				startGameSession();
			}

		}
	}

	@TargetApi(24)
	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getSdkVersion() >= 24) {
			if (isInMultiWindowMode()) {
				pauseGame();
			}
		}
	}

	float cameraZoom;
	float touchY;
	int flashCount;
	int viewWidth;
	private Bitmap bitmapNormal;
	private Bitmap bitmapAlt;
	private MiniMap hud;
	private Bitmap pointerBitmap;
	int buttonWidth;
	int activeTab;
	private long lastKeyTime = 0;
	private LinkedList<Integer> pendingKeys = new LinkedList<Integer>();

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		try {
			// While paused, every touch is consumed unprocessed.
			if (isPaused()) {
				return true;
			}
			// While an item is selected, ACTION_UP sends the final drop and falls through. Other
			// actions send a position only when the target tile changes, and consume the event.
			if (itemSelected) {
				if (e.getAction() == MotionEvent.ACTION_UP) { // Dropped this
					// item, send a
					// message
					getConnection().sendItemAt(dragTarget, dragPoint, true);
				} else {
					isInForeground = false;
					// The drop point is the tile two rows above the finger's tile.
					Point newPos = new Point((int) gameView.screenToWorldX(e.getX()),
							(int) gameView.screenToWorldY((e.getY() - 0.5f)) - 2);
					if (dragPoint == null || !dragPoint.equals(newPos)) {
						dragPoint = newPos;
						getConnection().sendItemAt(dragTarget, dragPoint, false);
					}
					return true;
				}
			}

			// Detect a two-finger tap
			if (e.getPointerCount() == 2) {
				int action = e.getAction();
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int maskedAction = (action & MotionEvent.ACTION_MASK);
				if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
					e.getPointerId(
							(e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
									>> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					// The index of the new finger
					pointerDownTime = SystemClock.elapsedRealtime();

				} else if (maskedAction == MotionEvent.ACTION_POINTER_UP) {
					e.getPointerId(
							(e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
									>> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					// The index of the finger that is up
					long timeToPress = (SystemClock.elapsedRealtime() - pointerDownTime);
					// Tap was < 200ms
					if (timeToPress > 10 && timeToPress < 200) {
						onSingleTapUp(MotionEvent
								.obtain(timeToPress, e.getEventTime(), e.getAction(), e.getX(pointerIndex),
										e.getY(pointerIndex), e.getMetaState()));
					}
				}
			}

			if (gameView != null) {
				// Determine direction
				flashCount = gameView.getHeight();
				viewWidth = gameView.getWidth();
				cameraZoom = e.getX();
				touchY = e.getY();

				if (this.compactLayout) {
					tapLockEnabled = false; // There's no option to do this
					// here
					buttonWidth = bitmapAlt.getWidth() / 3;
					buttonWidth = bitmapAlt.getHeight() / 2;
					activeTab = 0;
				} else {
					buttonWidth = bitmapNormal.getWidth() / 3;
					// Normal pad: three columns of buttonWidth and three rows of activeTab,
					// starting 220dp above the bottom. A 320 px bitmap gives 106 px cells.
					activeTab = bitmapNormal.getHeight() / 3;
				}

				// Lifting the finger stops movement unless tap lock is on. The compact layout
				// always turns tap lock off.
				if (e.getAction() == MotionEvent.ACTION_UP && isMoving) {
					if (!tapLockEnabled) {
						stopUserMovement();
						return true;
					}
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					isInForeground = false;
				}

				if (!isInForeground && !itemSelected) {

					// Keep track of when the tap occurred, then also check if the
					// same direction was tapped just
					// before, and if it was, do a double tap. Then after the move
					// starts, mark all moves as
					// "doubletap" until the touch ACTION_UP stops all moves.

					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						runToggle = false;
						if (moveDirection == lastMoveDirection) {
							// A touch down within 450 ms of the previous one in the same direction
							// runs. The alwaysRun preference, true by default, forces running
							// regardless.
							runToggle = SystemClock.elapsedRealtime() - lastClickTime < 450;
							lastClickTime = SystemClock.elapsedRealtime();
						} else {
							runToggle = false;
						}
						if (getBoolPref("alwaysRun", true)) {
							runToggle = true;
						}
					}

					lastMoveDirection = moveDirection;

					if (compactLayout) {

						if (cameraZoom > (buttonWidth + 5)) {
							if (cameraZoom < (bitmapAlt.getWidth() - buttonWidth)) {
								if (touchY > (flashCount - (160 * scale))) {
									if (touchY < (flashCount - (160 * scale) + (bitmapAlt.getHeight() / 2))) {
										moveDirection = 3000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											// Each touch event inside a button resends the move.
											// This pause blocks the UI thread, so those sends are
											// at least 20 ms apart.
											Thread.sleep(20);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

						if (cameraZoom > (buttonWidth + 5)) {
							if (cameraZoom < (bitmapAlt.getWidth() - buttonWidth)) {
								if (touchY > ((flashCount - (160 * scale)) + activeTab)) {
									if (touchY < (((flashCount - (160 * scale))) + bitmapAlt.getHeight())) {
										moveDirection = 4000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(20);
										} catch (InterruptedException e1) {
											// ignore
										}

										return true;
									}
								}
							}
						}

						if (cameraZoom > 5) {
							if (cameraZoom < (bitmapAlt.getWidth() - (buttonWidth * 2))) {
								if (touchY > ((flashCount - (160 * scale)) + (activeTab))) {
									if (touchY < (((flashCount - (160 * scale))) + (bitmapAlt.getHeight()))) {
										moveDirection = 2000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(20);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

						if (cameraZoom > ((buttonWidth * 2) + 5)) {
							if (cameraZoom < (bitmapAlt.getWidth())) {
								if (touchY > ((flashCount - (160 * scale)) + activeTab)) {
									if (touchY < (((flashCount - (160 * scale))) + bitmapAlt.getHeight())) {
										moveDirection = 1000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(20);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

					} else {

						if (cameraZoom > (buttonWidth + 5)) {
							if (cameraZoom < (bitmapNormal.getWidth() - buttonWidth)) {
								if (touchY > (flashCount - (220 * scale))) {
									if (touchY < (((flashCount - (220 * scale)) + activeTab))) {
										// Normal layout codes: 3000 top row middle, 4000 bottom
										// row middle, 2000 middle row left, 1000 middle row right.
										moveDirection = 3000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(10);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

						if (cameraZoom > (buttonWidth + 5)) {
							if (cameraZoom < (bitmapNormal.getWidth() - buttonWidth)) {
								if (touchY > (flashCount - (220 * scale)) + (activeTab * 2)) {
									if (touchY < ((flashCount - (220 * scale)) + (activeTab * 3))) {
										moveDirection = 4000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(10);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

						if (cameraZoom > 5) {
							if (cameraZoom < (bitmapNormal.getWidth() - (buttonWidth * 2))) {
								if (touchY > ((flashCount - (220 * scale)) + (activeTab))) {
									if (touchY < (((flashCount - (220 * scale)) + (activeTab * 2)))) {
										moveDirection = 2000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(10);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

						if (cameraZoom > ((buttonWidth * 2) + 5)) {
							if (cameraZoom < (bitmapNormal.getWidth())) {
								if (touchY > ((flashCount - (220 * scale)) + activeTab)) {
									if (touchY < (((flashCount - (220 * scale)) + (activeTab * 2)))) {
										moveDirection = 1000;
										isMoving = true;
										connection.sendMove(moveDirection, runToggle);
										gameView.setUserIsMoving(true);
										try {
											Thread.sleep(10);
										} catch (InterruptedException e1) {
											// ignore
										}
										return true;
									}
								}
							}
						}

						// Covers the whole pad, so it must stay after the direction checks. A
						// touch on the centre or corners sends a stop. isMoving is cleared only
						// under tap lock; otherwise ACTION_UP stops movement.
						if (cameraZoom > 5) {
							if (cameraZoom < (bitmapNormal.getWidth())) {
								if (touchY > (flashCount - (220 * scale))) {
									if (touchY < (((flashCount - (220 * scale)) + (activeTab * 3)))) {
										if (tapLockEnabled) {
											isMoving = false;
										}
										connection.sendMove(0, false);
										gameView.setUserIsMoving(false);
										return true;
									}
								}
							}
						}

					}
				}
			}

			// Touches the pad did not consume go to the gesture detector for scrolling and taps.
			return gestureDetector.onTouchEvent(e);
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
		return false;
	}
}
