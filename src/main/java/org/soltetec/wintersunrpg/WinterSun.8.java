package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import app.item.Item;
import app.group.ItemGroup;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.BitmapUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.MenuAdapter;
import org.soltetec.wintersunrpg.utils.MenuEntry;
import org.soltetec.wintersunrpg.utils.SwearFilter;
import org.soltetec.wintersunrpg.utils.TreeNode;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * The main activity of the client.
 */
public class WinterSun extends Activity implements GestureDetector.OnGestureListener,
		DialogInterface.OnCancelListener, View.OnDragListener {
	public static final int defaultFlag = 0;
	private static final String SETTINGS_TAB = "Settings";
	private static final String STORY_GUIDE_TAB = "Story/Guide";
	static ServerConnection connection;

	// Paints
	private static Paint outlinePaint;
	private static Paint shadowPaint;
	public static Paint defaultPaint2;
	private static Paint borderPaint2;

	// Fonts
	public static Typeface bodyTypeface;
	public static Typeface typeface;
	private static final String SETTINGS = "Settings";
	private static final String QUIT_LABEL = "Quit";
	private static final String DISBAND_TEAM = "Disband team";
	private static final String SHOW_FRIENDS = "Show friends";
	private static final String ADD_FRIEND = "Add as friend";
	private static final String removeFriendLabel = "Remove as friend";
	public static final String[] mapNames = { "snow1", "begin", "underworld", "map0",
			"monsterbegin" };
	/**
	 * Every pixel size in this class is multiplied by scale; 1 means unscaled.
	 */
	public static float scale = 1f;
	public static long activeOwnerId = 0L;
	private float offset = 0f;

	private int level = 0;
	private String pendingMessage = "";
	private String expText = "";
	private int chatIndex = 0;
	private Boolean allyFlag = null;
	private boolean busy3 = false;
	private boolean isAwake = false;
	private boolean isActive = true;
	private ArrayList<InventoryItemBox> items = new ArrayList<InventoryItemBox>();
	private String currentTitle = "";

	private Actor selectedCharacter;
	private boolean buttonsVisible;
	private Timer areaTimer;
	private PowerManager.WakeLock wakeLock;

	private LinearLayout menuContainer;
	private Rect healthBounds = new Rect();

	public boolean isMoving = false;

	Handler handler;
	private GameView gameView;
	public FrameLayout rootLayout2;
	private ImageButton menuButton;
	private CountdownButton itemPanelA;
	private CountdownButton itemPanelB;
	private CountdownButton itemPanelC;
	private ImageButton closeButton;
	private LinearLayout rightLayout;
	ColorPickerButton leftPanel;
	private ImageButton chatButton2;
	ColorPickerButton rightPanel;
	ColorPickerButton panelC;
	private ChatPanel chatPanel;
	AreaDialog areaDialog;

	private FloatingWindow chatWindow;
	private GameOverlayView overlayView;
	private MiniMap hud;
	private LinearLayout bottomBar;
	private LinearLayout bottomContainer;
	private FloatingWindow itemInfo;
	private FloatingWindow ignoredPanel;
	private FloatingWindow recipeWindow;

	/**
	 * Show the users currently active recipie
	 */
	public void showRecipe(TreeNode recipie) {
		// Only one recipe window exists at a time: the old one closes first, and the close
		// callback clears the field.
		if (recipeWindow != null) {
			recipeWindow.close();
			recipeWindow = null;
		}
		recipeWindow = new FloatingWindow(this, "recipie", "Recipie",
				(int) (180 * scale), (int) (210 * scale), new Runnable() {
					public void run() {
						recipeWindow = null;
					}
				}, true);

		ItemView[] views = new ItemView[9];
		TextView cost = new TextView(this);
		cost.setTypeface(typeface);
		cost.setTextSize(12);
		cost.setTextColor(Color.BLACK);

		LinearLayout holder = new LinearLayout(this);
		holder.setGravity(Gravity.CENTER);
		holder.setOrientation(LinearLayout.VERTICAL);
		LinearLayout content = null;
		for (int a = 0; a < 9; a++) {
			ItemView iv = new ItemView(this);
			iv.setDontDrawNumbers(true);
			views[a] = iv;
			// Three items per row
			if ((a % 3) == 0) {
				content = new LinearLayout(this);
				content.setOrientation(LinearLayout.HORIZONTAL);
				holder.addView(content);
			}
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			content.addView(iv);
		}
		int x = 0;
		for (int t = 0; t < 9; t++) {
			ItemView iv = views[t];
			// Slot t shows child t of the recipe; a missing child leaves the slot empty.
			if (recipie.getChild(x) != null) {
				iv.setItem(recipie.getChild(x));
			} else {
				iv.setItem(null);
			}
			x += 1;
		}

		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setGravity(Gravity.CENTER);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (150 * scale),
				(int) (150 * scale)));
		wrapper.addView(holder);
		recipeWindow.setContentView(wrapper);
		recipeWindow.show2();
	}

	/*
	 * If we press left/right/up/down (dpad or WASD) then move the player
	 */
	public boolean handleMoveKey(int keycode, KeyEvent event) {
		// Direction codes are 4000 down, 3000 up, 2000 left and 1000 right. Every branch sets the
		// same state in the same order.
		if (keycode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keycode == KeyEvent.KEYCODE_S) {
			moveDirection = 4000;
			isMoving = true;
			connection.sendMove(4000, keyHeld);
			gameView.setUserIsMoving(true);
			// A move is sent on every down event, auto-repeats included. The key is queued only on
			// the first press, so a held key appears once in pendingKeys.
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				pendingKeys.addLast(keycode);
			}
			return true;
		} else if (keycode == KeyEvent.KEYCODE_DPAD_UP
				|| keycode == KeyEvent.KEYCODE_W) {
			moveDirection = 3000;
			isMoving = true;
			connection.sendMove(3000, keyHeld);
			gameView.setUserIsMoving(true);
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				pendingKeys.addLast(keycode);
			}
			return true;
		} else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keycode == KeyEvent.KEYCODE_A) {
			moveDirection = 2000;
			isMoving = true;
			connection.sendMove(2000, keyHeld);
			gameView.setUserIsMoving(true);
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				pendingKeys.addLast(keycode);
			}
			return true;
		} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keycode == KeyEvent.KEYCODE_D) {
			moveDirection = 1000;
			isMoving = true;
			connection.sendMove(1000, keyHeld);
			gameView.setUserIsMoving(true);
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				pendingKeys.addLast(keycode);
			}
			return true;
		} else {
			// Other keys return false so the caller can handle them.
			return false;
		}
	}

	/**
	 * Update an instance id button display if we are on an instance
	 * @param id String
	 */
	public void updateInstanceButton(final String id) {
		handler.post(new Runnable() {
			public void run() {
				// id must be non-null. The button is shown and enabled only for ids starting with
				// "instance-"; otherwise it is removed from the layout. Posting lets this be
				// called from any thread.
				if (id.startsWith("instance-")) {
					chatButton2.setVisibility(View.VISIBLE);
					chatButton2.setEnabled(true);
				} else {
					chatButton2.setVisibility(View.GONE);
				}
			}
		});
	}

	private int activeNotificationId = 0;
	boolean autoMoveEnabled = false;
	boolean changingMap = false;
	int moveDirection = 0;

	public void showPlayerMenu() {
		final Actor character = getSelectedCharacter();
		// No menu without a local player, with nothing selected, or for an NPC.
		if (getConnection().getPlayer() == null || character == null
				|| character.isNpc()) {
			return;
		}

		boolean lookingAtSelf = (getConnection().getPlayer() != null && character
				.getId() == getConnection().getPlayer().getId()) ? true : false;
		final Vector<MenuEntry> entries = new Vector<MenuEntry>();
		connection.getPlayer();
		if (!lookingAtSelf) {
			if (!isCharacterLoaded(character)) {
				entries.add(new MenuEntry("Add to team", 0));
			} else {
				entries.add(new MenuEntry("Leave the team", 0));
			}
		}

		if (hasCharacters()) {
			entries.add(new MenuEntry(DISBAND_TEAM, 0));
		}
		if (!lookingAtSelf) {
			if (getConnection().containsPlayerEntry(character)) {
				entries.add(new MenuEntry(removeFriendLabel, 0));
			} else {
				entries.add(new MenuEntry(ADD_FRIEND, 0));
			}

			if (getConnection().containsCharacter(character)) {
				entries.add(new MenuEntry("Remove ignore", 0));
			} else {
				entries.add(new MenuEntry("Ignore", 0));
			}
		}
		if (!lookingAtSelf) {
			entries.add(new MenuEntry("Rate helpful", 0));
			entries.add(new MenuEntry("Rate bad", 0));
		}
		// Viewing yourself with no team gives no entries, and then no dialog appears.
		if (entries.size() == 0) {
			return;
		}
		final Dialog menuDialog = new Dialog(this);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.getWindow().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ninepatch));
		ListView l = new ListView(this);
		l.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		final MenuAdapter adapter = new MenuAdapter(this, entries);
		l.setAdapter(adapter);
		adapter.setDialog(menuDialog);
		l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					final MenuEntry entry = (MenuEntry) adapter.getItem(position);
					String label = entry.getLabel();
					// Actions are matched by label, so each string here must equal the one used
					// when the entries were built.
					if ("Add to team".equals(label)) {
						WinterSun.connection.sendRemark(character.getName());
					} else if ("Leave the team".equals(label)) {
						WinterSun.connection.sendSeed(activeOwnerId);
					} else if (ADD_FRIEND.equals(label)) {
						WinterSun.this.sendCommand(character.getName());
					} else if (removeFriendLabel.equals(label)) {
						WinterSun.this.sendMessage(character.getName());
					} else if (DISBAND_TEAM.equals(label)) {
						WinterSun.connection.sendTime(activeOwnerId);
					} else if ("Ignore".equals(label)) {
						// Ignore sends two requests, in this order.
						WinterSun.this.sendMessage(character.getName());
						WinterSun.connection.sendRequest(character.getName());
					} else if ("Remove ignore".equals(label)) {
						WinterSun.connection.sendNotice(character.getName());
					} else if ("Rate bad".equals(label)) {
						WinterSun.connection.sendPlayerText(character.getName());
					} else if ("Rate helpful".equals(label)) {
						WinterSun.connection.sendText2(character.getName());
					}
					// Dismissed only when the action returns normally. On an exception the error
					// is logged and the menu stays open.
					menuDialog.dismiss();
				} catch (Throwable e) {
					DebugLog.logError(e);
				}

			}
		});
		menuDialog.setContentView(l);
		showDialogWithoutNavBar(WinterSun.this, menuDialog);
	}

	public float distanceBetween(double playerX2, double playerY2,
			double customX2, double customY2) {
		// Straight-line distance in float, e.g. (0,0) to (3,4) gives 5. The abs calls do not
		// change the result.
		return PointF.length((float) Math.abs(playerX2 - customX2),
				(float) Math.abs(playerY2 - customY2));
	}

	public void finishMapChange() {
		// Cleared before the change completes, so no actor stays selected across maps.
		selectedCharacter = null;
		handler.post(new Runnable() {
			public void run() {
				try {
					final Timer mapChangeTimer = new Timer(
							DebugLog.describe("MapChangeTimer"));

					// Starts 600 ms after the post. The timer cancels itself when done, so its
					// thread ends.
					mapChangeTimer.schedule(new TimerTask() {
						public void run() {
							// Wait for the renderer to settle before leaving the map change state
							while (getMapView().renderer
									.isLoading()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {

								}
							}
							getMapView().setChangingMap(false);
							changingMap = false;
							mapChangeTimer.cancel();
						}
					}, 600);
					// The area dialog closes at once on the UI thread, not after loading ends.
					if (areaDialog != null) {
						areaDialog.getDialog().dismiss();
						areaDialog = null;
					}
				} catch (Throwable ex) {
					DebugLog.logError(ex);
				}
			}
		});
	}

	public void buildMainLayout() {
		// The hide is posted, so it runs after the rest of this method. The views below are
		// changed directly, so this method must run on the UI thread.
		if (items != null) {
			handler.post(new Runnable() {
				public void run() {
					for (InventoryItemBox b : items) {
						b.setVisibility(View.GONE);
					}
				}
			});
		}

		bottomBar = new DragLinearLayout(WinterSun.this);
		bottomBar.setOrientation(LinearLayout.VERTICAL);

		bottomContainer = new DragLinearLayout(WinterSun.this);
		bottomContainer.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams p111 = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (250 * scale));
		FrameLayout.LayoutParams p11 = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (200 * scale));
		p11.gravity = Gravity.BOTTOM;
		p111.gravity = Gravity.CENTER_VERTICAL;
		ImageView logo = new ImageView(WinterSun.this);
		logo.setScaleType(ScaleType.CENTER);
		logo.setImageBitmap(BitmapUtils.loadResourceScaled(getResources(),
				R.drawable.logo, BitmapUtils.highQualityConfig, 300 * scale, 200
						* scale));

		bottomBar.addView(logo, p111);

		DragLinearLayout info = new DragLinearLayout(WinterSun.this);
		info.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		info.setGravity(Gravity.BOTTOM);
		TextView version = new TextView(WinterSun.this);
		version.setTextColor(Color.WHITE);
		version.setTypeface(bodyTypeface);
		version.setTextSize(16);
		version.setText("[WinterSun Client, Build 319, Protocol 2.0.2]");
		version.setGravity(Gravity.BOTTOM);
		version.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		info.addView(version);
		bottomContainer.addView(info);
		bottomContainer.setGravity(Gravity.BOTTOM);

		// Added after bottomBar, so bottomContainer draws on top of it in the frame.
		rootLayout2.addView(bottomBar);

		rootLayout2.addView(bottomContainer);

		menuContainer.setVisibility(View.INVISIBLE);
		itemPanelA.setVisibility(View.INVISIBLE);
		itemPanelB.setVisibility(View.INVISIBLE);
		itemPanelC.setVisibility(View.INVISIBLE);

		overlayView.setVisibility(View.INVISIBLE);

	}

	public void showMessage(String senderName, String text) {
		WinterSun.getInstance().postOnUi(new ShowCastMessageTask(WinterSun.this, senderName, text));
	}

	public void refreshItemIcon() {
		handler.postDelayed(new Runnable() {
			public void run() {
				// Runs 200 ms later. The tile is scaled to a square of 38*scale, e.g. 76 px at
				// scale 2.
				itemPanelA.setImageBitmap(TileLoader.loadTileScaled("tiles", 6492, false,
						(int) (38 * scale), (int) (38 * scale)).bitmap);
				itemPanelB.setVisibility(View.GONE);
			}
		}, 200);
	}

	/**
	 * Load a new map
	 * 
	 * @param mapName
	 *            String
	 */
	public synchronized void loadMap(String mapName) {
		// The UI is reset and auto-move stopped before the wait dialog is posted. Synchronized, so
		// two loadMap calls never interleave.
		resetUi();
		autoMoveEnabled = false;
		handler.post(new ShowWaitDialogTask(WinterSun.this, mapName));
	}

	private LinkedList<Integer> pendingKeys = new LinkedList<Integer>();
	private boolean keyHeld = false;
	Player player = null;

	/**
	 * Show a notification to the user, with lights if priority is set
	 * @param applicationName String
	 * @param text String
	 * @param res int
	 * @param sticky boolean
	 * @param priority boolean
	 * @param color int
	 * @param ordinal int
	 */
	public void showNotification(String applicationName, String text, int res,
			boolean sticky, boolean priority, int color, int ordinal) {
		// While the activity is awake, nothing is shown and every notification of this manager is
		// cleared. The dedupe key is left unchanged.
		if (isAwake) {
			notificationManager.cancelAll();
			return;
		}
		// Dedupe key for the last notification: both string hashes plus the icon id, wrapping on
		// int overflow. A call whose sum equals the previous one is dropped, even if the texts
		// differ.
		int r = applicationName.hashCode() + text.hashCode() + res;
		if (r == activeNotificationId) {
			return;
		}
		activeNotificationId = r;
		final int notificationId = ordinal;
		final boolean priority2 = priority;
		final String applicationName2 = applicationName;
		final String text2 = text;
		final boolean sticky2 = sticky;
		final int color2 = color;
		final int image = res;
		handler.post(new Runnable() {
			public void run() {
				// The ordinal is the notification id, so a new notice replaces any earlier one
				// with the same ordinal instead of stacking.
				notificationManager.cancel(notificationId);
				Intent notifyIntent = new Intent(WinterSun.this,
						WinterSun.class);
				PendingIntent intent = PendingIntent
						.getActivity(WinterSun.this, 0, notifyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				// Sticky notices get the current uptime as their time; others get 0.
				long when = sticky2 ? SystemClock.elapsedRealtime() : 0;
				Notification n = new Notification(image, null, when);
				// Priority notices blink the LED in the given colour, 200 ms on and 200 ms off,
				// and keep alerting. Others are ongoing and alert only once.
				if (priority2) {
					n.flags = Notification.FLAG_SHOW_LIGHTS
							| Notification.FLAG_INSISTENT;
					n.ledARGB = color2;
					n.ledOnMS = 200;
					n.ledOffMS = 200;
				} else {
					n.defaults = 0;
					n.flags = Notification.FLAG_ONGOING_EVENT
							| Notification.FLAG_ONLY_ALERT_ONCE;
					n.ledARGB = 0;
					n.ledOnMS = 0;
					n.ledOffMS = 0;
				}
				// The builder gets the text, the tap intent, and n's icon and flags; tapping
				// reopens this activity.
				Notification notify = AppUtils.buildNotificationCompat(
						WinterSun.this, applicationName2, text2, intent, n.icon,
						n.flags);
				notificationManager.notify(notificationId, notify);
			}
		});
	}

	private NotificationManager notificationManager;

	/**
	 * Show the quest info window eg quest rewards, items required etc
	 * @param quest ItemGroup
	 * @param dd final Dialog
	 * @param npc NPC with which the player wants to talk
	 */
	public void showQuestWindow(final ItemGroup quest, final Dialog dd, final NPC npc) {
		// One quest window at a time; the close callback clears the field.
		if (ignoredPanel != null) {
			ignoredPanel.close();
			ignoredPanel = null;
		}
		ignoredPanel = new FloatingWindow(this, "questInfoWin",
				"Quest Info", (int) (280 * scale), (int) (400 * scale),
				new Runnable() {
					public void run() {
						ignoredPanel = null;
					}
				}, true);

		String suff = "";
		// Adds a level note when the player is below the quest rank, e.g. level 3 on rank 5 gives
		// " (Level 5)". Needs a non-null player.
		if (connection.getPlayer().getLevel() < quest.getRank()) {
			suff = " (Level " + quest.getRank() + ")";
		}
		boolean itemsInBag = hasRequiredQuest(quest);
		boolean itemsInBag2 = getInstance().getConnection().isIgnored(quest.getCode());
		DragLinearLayout inventory = new DragLinearLayout(this);
		LinearLayout.LayoutParams rightLayoutParams2 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		inventory.setLayoutParams(rightLayoutParams2);
		inventory.setOrientation(LinearLayout.HORIZONTAL);

		// There are three states. When isIgnored is false, Decline and Accept show, with Decline
		// on the left since it is added first. When both checks hold, Complete shows; otherwise
		// Abandon.
		if (!itemsInBag2) {
			Button rb = new Button(this);
			rb.setText("Accept");
			rb.setTypeface(WinterSun.typeface);
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					connection.addToList(quest);
					if (dd != null) {
						dd.dismiss();
					}
					ignoredPanel.close();
				}
			});
			Button lb = new Button(this);
			lb.setText("Decline");
			lb.setTypeface(WinterSun.typeface);
			lb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ignoredPanel.close();
				}
			});
			inventory.addView(lb);
			inventory.addView(rb);
		} else if (itemsInBag && itemsInBag2) {
			Button rb = new Button(this);
			rb.setText("Complete quest");
			rb.setTypeface(WinterSun.typeface);
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					connection.sendNpcTalk(quest, npc);
					if (dd != null) {
						dd.dismiss();
					}
					ignoredPanel.close();
				}
			});
			// Without an npc the complete state shows no button.
			if (npc != null) {
				inventory.addView(rb);
			}
		} else {
			Button rb = new Button(this);
			rb.setText("Abandon");
			rb.setTypeface(WinterSun.typeface);
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					connection.removeFromList(quest);
					if (dd != null) {
						dd.dismiss();
					}
					// Only Abandon checks for a null window before closing it.
					if (ignoredPanel != null) {
						ignoredPanel.close();
					}
				}
			});
			inventory.addView(rb);
		}

		DragLinearLayout requires = new DragLinearLayout(this);
		requires.setOrientation(LinearLayout.VERTICAL);
		TextView t1 = new TextView(this);
		t1.setText("Requires");
		t1.setTextColor(Color.BLACK);
		t1.setTextSize(16);
		t1.setTypeface(WinterSun.typeface);
		requires.addView(t1);
		requires.addView(new ItemBox(this, quest.getItem()));

		DragLinearLayout rewards = new DragLinearLayout(this);
		rewards.setOrientation(LinearLayout.VERTICAL);
		TextView t2 = new TextView(this);
		t2.setText("Rewards");
		t2.setTypeface(WinterSun.typeface);
		t2.setTextSize(16);
		t2.setTextColor(Color.BLACK);
		rewards.addView(t2);

		for (Item moby : quest.getMembers()) {
			rewards.addView(new ItemBox(this, moby));
		}

		TextView title = new TextView(this);
		title.setTypeface(typeface);
		title.setTextSize(18);
		title.setText(quest.getLabel() + suff);
		DragLinearLayout all = new DragLinearLayout(this);
		rightLayoutParams2 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		all.setLayoutParams(rightLayoutParams2);
		all.setOrientation(LinearLayout.VERTICAL);
		TextView desc = new TextView(this);
		desc.setTextColor(Color.BLACK);
		desc.setTypeface(typeface);
		desc.setText(SwearFilter.replacePlaceholders(quest.getSummary()));
		// In the complete state the note replaces the summary.
		if (itemsInBag2 && itemsInBag) {
			desc.setText(SwearFilter.replacePlaceholders(quest.getNote()));
		}
		all.addView(title);
		all.addView(desc);
		// The Requires section shows only while hasRequiredQuest is false.
		if (!itemsInBag) {
			all.addView(requires);
		}
		all.addView(rewards);
		all.addView(inventory);

		ScrollView s = new ScrollView(this);
		s.setFillViewport(true);
		s.addView(all);
		ignoredPanel.setContentView(s);

		ignoredPanel.show2();
	}

}
