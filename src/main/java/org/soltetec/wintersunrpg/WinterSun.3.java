package org.soltetec.wintersunrpg;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;

import app.group.ItemGroup;
import app.item.Item;
import app.item.StorageKind;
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
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemAdapter;
import org.soltetec.wintersunrpg.gui.quests.QuestAdapter;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * The main class is a holder for the bits and pieces that make up the android application
 */
public class WinterSun extends Activity implements GestureDetector.OnGestureListener,
	DialogInterface.OnCancelListener, View.OnDragListener {

	public static final String basePackage = "org.soltetec.wintersun";

	private static boolean started;

	private static final String TYPE_NPC = "NPC";

	private static final String QUIT_LABEL = "Quit";

	static ServerConnection connection;

	public static final String[] mapNames = {"snow1", "begin", "underworld", "map0", "monsterbegin"};

	static final Class[] playerClasses = {Healer.class, Hunter.class, Knight.class, Guard.class, Ranger.class,
			Rogue.class, MonsterConfuser.class, MonsterDecimator.class, MonsterGuard.class, MonsterHealer.class,
			MonsterHunter.class, DruidHealer.class, DruidHunter.class, DruidMage.class, DruidPreacher.class};

	public static float scale = 1.0f;

	private static int launchCount = 0;

	private static boolean isLoaded = false;

	public static Typeface typeface;

	/**
	 * Main overlay on to the main game view
	 */
	private GameOverlayView overlayView;

	private GameView gameView;

	/**
	 * A button on the main screen
	 */
	private ImageButton menuButton;

	private ImageButton centerButton;

	private ImageButton chatButton, chatButton2, inventoryButton, settingsButton, attackButton, questButton, menuButton2,
			alertButton;

	/**
	 * Main root layout hosts everything
	 */
	public FrameLayout rootLayout2;

	private MiniMap hud;

	private CountdownButton itemPanelA, itemPanelB, itemPanelC;

	private LinearLayout rootLayout;

	public static Paint defaultPaint2;

	private static Paint shadowPaint, backgroundPaint;
	private LinearLayout bottomPanel;

	ColorPickerButton leftPanel, rightPanel, panelC;

	private LinearLayout footerLayout;

	private int level = 0;

	private LinearLayout menuContainer;

	private int chatIndex = 0;

	Handler handler;

	private SharedPreferences preferences;

	private InfoPanel infoPanel;

	private NotificationManager notificationManager;

	private ArrayList<InventoryItemBox> itemList = new ArrayList<InventoryItemBox>();

	public static final int defaultFlag = 0;

	private long lastTap;

	private String areaName = "Fetching";

	public static int iconSize = (int) (24 * 1.0f);

	/**
	 * True when this activity is loaded and build has completed
	 */
	private boolean created = false;

	private Timer idleTimer;

	private Timer refreshTimer;

	private Actor selectedCharacter = null;

	private NumberFormat numberFormat = NumberFormat.getInstance();

	public void buildLayout() {
		{
			LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams((int) (55 * scale), (int) (55 * scale));

			helpParams.setMargins(0, 0, 0, 0);
			menuButton = new ImageButton(this);
			menuButton.setLayoutParams(helpParams);
			menuButton.setBackgroundResource(R.drawable.circle);
			menuButton.setScaleType(ImageView.ScaleType.CENTER);
			menuButton.setPadding(0, 0, 0, 0);
			menuButton.setImageBitmap(TileLoader.loadTileScaled("tiles", 5886, false, (int) (38 * scale),
				(int) (38 * scale)).bitmap);
			// The button starts out GONE and takes no layout space until something makes it
			// visible.
			menuButton.setVisibility(View.GONE);
			menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Player player = connection.getPlayer();
						if (selectedCharacter == null) {
							showToast("Select an NPC or object to interact first");
							return;
						}
						float dist =
							distanceBetween(selectedCharacter.getYPos(), selectedCharacter.getXPos(), player.getYPos(),
								player.getXPos());

						// Interaction needs a distance of 4 or less, which is much tighter than
						// the quest dialog's limit of under 15.
						if (dist > 4) {
							showToast("Too far away!");
							return;
						}
						if (selectedCharacter.isActive()) {
							// Any exception here, including a failed cast when the selected actor
							// is not an NPC, is caught below and logged instead of crashing the
							// click handler.
							NPC npc = (NPC) selectedCharacter;
							if (npc.canTrade()) {
								startNpcDialog(npc);
							}
						}
					} catch (Throwable t) {
						DebugLog.logError(t);
					}
				}

			});
		}

		// Math.random() is below 1.0, so the index always falls between 0 and mapNames.length - 1.
		// The modulo never changes it.
		String mapName = mapNames[(((int) (Math.random() * mapNames.length)) % mapNames.length)];
		gameView = new GameView(this, this, mapName);

		initButtons();
		initItemPanels();

		rootLayout2 = new FrameLayout(this);
		rootLayout2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 0));

		footerLayout = new DragLinearLayout(this);

		footerLayout.setOrientation(LinearLayout.VERTICAL);
		footerLayout.setBackgroundDrawable(null);

		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams((int) (60 * scale),
			LinearLayout.LayoutParams.MATCH_PARENT);
		mainParams.gravity = Gravity.LEFT;
		footerLayout.setLayoutParams(mainParams);

		LinearLayout.LayoutParams mainParams2 = new LinearLayout.LayoutParams((int) (268 * scale),
			LinearLayout.LayoutParams.MATCH_PARENT);
		mainParams2.gravity = Gravity.LEFT;
		mainParams2.topMargin = (int) (3 * scale);
		mainParams2.bottomMargin = 0;

		menuContainer = new DragLinearLayout(this);
		menuContainer.setLayoutParams(mainParams2);
		menuContainer.setGravity(Gravity.LEFT);
		menuContainer.setOrientation(LinearLayout.HORIZONTAL);

		// footerLayout is added first, so it sits at the left end of the horizontal menu row.
		menuContainer.addView(footerLayout);
		menuContainer.addView(inventoryButton);
		menuContainer.addView(chatButton);
		menuContainer.addView(chatButton2);
		menuContainer.addView(settingsButton);

		menuContainer.setBackgroundDrawable(null);
		menuContainer.setPadding(0, level, 0, 0);

		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout.LayoutParams mainParamsB = new LinearLayout.LayoutParams((int) (60 * scale),
			LinearLayout.LayoutParams.MATCH_PARENT);
		mainParamsB.topMargin = 0;
		mainParamsB.bottomMargin = (int) (0 * scale);
		mainParamsB.leftMargin = (int) (3 * scale);

		// The padding uses gameView.density, so this must run after gameView is created above.
		int p = (int) (4 * gameView.density);
		chatButton.setPadding(p, p, p, p);
		menuButton.setPadding(p, p, p, p);
		itemPanelA.setPadding(p, p, p, p);
		centerButton.setPadding(p, p, p, p);
		menuButton2.setPadding(p, p, p, p);
		inventoryButton.setPadding(p, p, p, p);

		overlayView = new GameOverlayView(this);

		footerLayout.setPadding(0, 0, 0, 0);
		// These params replace the ones set on footerLayout earlier, giving it a width of 60 *
		// scale with a 3 * scale left margin.
		footerLayout.setLayoutParams(mainParamsB);
		footerLayout.addView(menuButton2);
		footerLayout.addView(questButton);
		footerLayout.addView(attackButton);
		footerLayout.addView(menuButton);
		footerLayout.addView(alertButton);

		setupFooterButtons();

		// Create the format of divider
		float height = 75;

		View divider = new View(this);
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(1, (int) (height * scale));
		dividerParams.weight = 0.0f;
		divider.setLayoutParams(dividerParams);
		// INVISIBLE keeps the divider's space in the layout, whereas GONE would collapse it.
		divider.setVisibility(View.INVISIBLE);

		View divider2 = new View(this);
		LinearLayout.LayoutParams dividerParams2 = new LinearLayout.LayoutParams(1, (int) (102 * scale));
		dividerParams2.weight = 0.0f;
		divider2.setVisibility(View.INVISIBLE);
		divider2.setLayoutParams(dividerParams2);

		View divider3 = new View(this);
		LinearLayout.LayoutParams dividerParams3 = new LinearLayout.LayoutParams((int) (100 * scale),
			LinearLayout.LayoutParams.MATCH_PARENT);
		// A weight of 1 lets this divider take whatever space is left in the bottom panel.
		dividerParams3.weight = 1.0f;
		divider3.setLayoutParams(dividerParams3);

		// Create the bottom panel
		LinearLayout.LayoutParams bottomPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomPanel = new DragLinearLayout(this);
		bottomPanel.setPadding(0, 0, 0, 0);
		bottomPanel.addView(divider);

		bottomPanelParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

		bottomPanel.setLayoutParams(bottomPanelParams);
		bottomPanel.setOrientation(LinearLayout.VERTICAL);

		// Now setup the item catcher
		LinearLayout itemCatcherA = new LinearLayout(this);
		itemCatcherA.setOrientation(LinearLayout.VERTICAL);
		itemCatcherA.setGravity(Gravity.RIGHT);

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.RIGHT);

		// Number of item boxes per column depends on the screen area
		float wh = getResources().getDisplayMetrics().heightPixels / scale;
		float ww = getResources().getDisplayMetrics().widthPixels / scale;
		int ss = (int) ((wh) * (ww));
		DebugLog.logInfo("SIZE:" + ss);
		int sss = 4;
		// The thresholds compare screen area in scaled units, so a 1080x1920 screen at scale 3
		// gives 360 x 640 = 230400, which is below 270000 and yields 3 boxes per column. The
		// checks run in rising order so the largest matching threshold wins, giving 3, 4, 5 or 7
		// boxes.
		if (ss < 270000) {
			sss = 3;
		}
		if (ss >= 470000) {
			sss = 5;
		}
		if (ss >= 850000) {
			sss = 7;
		}

		for (int g = 0; g < sss; g++) {
			InventoryItemBox boxA = createItemBox(g);
			itemList.add(boxA);
			itemCatcherA.addView(boxA);
		}

		// The second column continues the indexes from sss, so with sss = 4 it holds boxes 4 to 7
		// and every box index from 0 to 2 * sss - 1 is used exactly once.
		for (int g = sss; g < sss * 2; g++) {
			InventoryItemBox boxA = createItemBox(g);
			itemList.add(boxA);
			rootLayout.addView(boxA);
		}

		bottomPanel.addView(itemCatcherA);
		bottomPanel.addView(rootLayout);
		bottomPanel.addView(divider3);

		LinearLayout saioner = new LinearLayout(this);
		saioner.setOrientation(LinearLayout.HORIZONTAL);
		// The children are added in the order B, C, A, which is also their left-to-right order in
		// the row.
		saioner.addView(itemPanelB);
		saioner.addView(itemPanelC);
		saioner.addView(itemPanelA);

		saioner.setGravity(Gravity.RIGHT);
		bottomPanel.addView(saioner);

		LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams((int) (48 * scale), (int) (48 * scale));
		imageButtonParams.setMargins(0, 0, (int) (8 * scale), (int) (8 * scale));
		imageButtonParams.gravity = Gravity.RIGHT;
		// All three panels share one params object, so changing it changes all of them.
		itemPanelA.setLayoutParams(imageButtonParams);
		itemPanelB.setLayoutParams(imageButtonParams);
		itemPanelC.setLayoutParams(imageButtonParams);

		bottomPanel.addView(divider2);

		rootLayout2.setOnDragListener(this);

		// The explicit indexes fix the stacking order from bottom to top: the game view, the menu,
		// the overlay, then the item panel.
		rootLayout2.addView(gameView, 0);
		rootLayout2.addView(menuContainer, 1);
		rootLayout2.addView(overlayView, 2);
		rootLayout2.addView(bottomPanel, 3);

		// The content view is set before updateLayout, and created is set to true before
		// onLayoutReady, so that code sees a finished layout.
		setContentView(rootLayout2);
		updateLayout();
		created = true;
		onLayoutReady();
	}

	public void showQuestDialog(final NPC npc) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface darg) {
				dialog.dismiss();
			}
		});

		final ListView dialogField = new ListView(this);
		dialogField.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final QuestAdapter adapter = new QuestAdapter(this, npc.getQuests(), null, dialog);
		dialogField.setAdapter(adapter);
		dialogField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
				try {
					Player player = connection.getPlayer();
					// Check if the selected character is dead
					if (!(selectedCharacter.getHealth() > 0)) {
						showToast(selectedCharacter.getName() + " can't give out quests right now");
					} else {
						if (player.getHealth() > 0) {
							if (distanceBetween(selectedCharacter.getYPos(), selectedCharacter.getXPos(), player.getYPos(), player
								.getXPos()) < 15) {
								dialog.dismiss();
								showQuestWindow((ItemGroup) adapter.getItem(index), dialog, npc);
							} else {
								showToast("Too far away!");
							}
						} else {
							showToast("Can't do that when you're dead");
						}
					}
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		});

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		TextView titleText = new TextView(this);
		titleText.setTypeface(typeface);
		titleText.setTextSize(18);
		titleText.setText("Available Quests");
		WindowManager.LayoutParams layoutP = new WindowManager.LayoutParams();
		layoutP.copyFrom(dialog.getWindow().getAttributes());
		layoutP.width = WindowManager.LayoutParams.WRAP_CONTENT;

		layoutP.height = WindowManager.LayoutParams.WRAP_CONTENT;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleText);
		layout.addView(dialogField);
		dialog.setContentView(layout);
		// The size attributes are applied only after the dialog is shown.
		showDialogWithoutNavBar(this, dialog);
		dialog.getWindow().setAttributes(layoutP);

		for (final ItemGroup group : npc.getQuests()) {
			// Bind the group changes
			handleItemAction(npc, group, new Runnable() {

				@Override
				public void run() {
					// The update is posted through handler, so the adapter changes run on the
					// handler's thread rather than the caller's thread.
					handler.post(new Runnable() {
						public void run() {
							try {
								// The group is fetched fresh by its code, so the adapter gets the
								// current record rather than the one captured when the dialog
								// opened.
								final ItemGroup group2 = connection.getRecord(group.getCode());
								adapter.updateQuest(group2);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Records the names of the areas you have visited
	 */
	public void updateAreaDiscovery() {
		String newAreaName = gameView.mapConfig.name;
		if (gameView != null) {
			if (!areaName.equals(newAreaName)) {
				if (areaName != null) {

					if (gameView.mapConfig.name != null && gameView.mapConfig.name.length() > 0) {

						// Don't record areas if nothing loaded yet
						if (getConnection() != null && getConnection().getPlayer() != null) {
							// Don't run if self is dead
							if (getConnection().getPlayer().getHealth() > 0) {
								String locationString = "area-" + connection.getPlayer().getName() + "-"
									+ connection.getPlayer().getNpcId() + "-" + newAreaName;
								// See if there is already a match then we've already been to here
								if (getStringPref(locationString, "0").equals("0")) {
									// Remember it
									setStringPref(locationString, "1");
									// Display message
									showMessage("Leather Piece_00.png", "Discovered\n" + newAreaName);
								}
							}
						}
					}
				}

				// The area name is updated even when nothing was recorded, for example while dead
				// or before the player exists. That area is then only rechecked after the player
				// moves to a different area and back.
				areaName = gameView.mapConfig.name;
				refreshView();
			}
		}
	}

	public void refreshView() {
		overlayView.postInvalidate();
	}

	public void showShopDialog(final NPC npc) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

		TextView titleText = new TextView(this);
		titleText.setTypeface(typeface);
		titleText.setTextSize(18);
		titleText.setText("Buy from shop");
		dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatchbuyshop));

		// A touch outside the dialog cancels it, and the cancel listener then dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface darg) {
				try {
					dialog.dismiss();
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		});

		final ListView dialogField = new ListView(this);

		dialogField.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final ItemAdapter adapter = new ItemAdapter(this, npc.getOffers(), npc, dialog);
		adapter.setShopMode(true);
		dialogField.setAdapter(adapter);
		dialogField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
				try {
					showItemDetails((Item) adapter.getItem(index), StorageKind.GENERIC);
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		});

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WindowManager.LayoutParams layoutP = new WindowManager.LayoutParams();
		layoutP.copyFrom(dialog.getWindow().getAttributes());
		layoutP.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutP.height = WindowManager.LayoutParams.WRAP_CONTENT;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleText);
		layout.addView(dialogField);
		dialog.setContentView(layout);
		showDialogWithoutNavBar(this, dialog);
		dialog.getWindow().setAttributes(layoutP);
	}

	/**
	 * Refreshes the specified character in the GUI
	 *
	 * @param character the Actor to refresh in the GUI
	 */
	public void refreshCharacter(final Actor character) {
		// Only the local player or the currently selected actor, matched by NPC id, triggers a
		// refresh. Updates for any other actor are ignored.
		if (GameWorld.getInstance().getLocalPlayer() != character) {
			if (selectedCharacter == null || selectedCharacter.getNpcId() != character.getNpcId()) {
				return;
			}
		}
		// When the local player is refreshed and nothing is selected, null is passed here.
		showTargetActions(selectedCharacter);
		if (GameWorld.getInstance().getLocalPlayer() == character) {
			getInstance().updateStatusBar();
		}
		refreshView();
	}

	public static long startTime = 0;

	/**
	 * startTime is static, so every instance shares the last value set here.
	 */
	public void setStartTime(long startTime2, String id) {
		startTime = startTime2;
		showTeamInvite(startTime2, id);
	}

}
