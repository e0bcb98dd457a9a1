package org.soltetec.wintersunrpg;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.item.Item;
import app.item.StorageKind;
import com.majeur.cling.i_2;
import com.majeur.cling.j_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.eventbus.SignalEvent;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.ItemAdapter;
import org.soltetec.wintersunrpg.gui.items.ItemBox;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.UiListener;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener,
		View.OnDragListener {

	public static final int DEFAULT_FLAG = 1;
	private static final String QUIT_LABEL = "Quit";
	private static final String HOUSE_LABEL = "House";
	private static final String CRAFTING_LABEL = "Crafting";
	private static final String SKILL_ASSIGNMENTS_LABEL = "Skill Assignments";
	/**
	 * The list of maps
	 */
	public static final String[] mapNames = new String[] { "snow1", "begin", "underworld", "map0", "monsterbegin"};
	/**
	 * The scale we're using
	 */
	public static float scale = 1.0f;
	private float offset = 0;
	private int level = 0;
	/**
	 * The connection to the game server
	 */
	static ServerConnection connection;
	private String pendingMessage = "";
	private boolean busy3 = false;
	private boolean isBusy = false;
	Handler handler;
	/**
	 * The list of characters being displayed
	 */
	private List<Actor> characters = new ArrayList<Actor>();
	private CheckBox acceptTradeBox;
	private Button confirmButton;
	/**
	 * The menu buttons
	 */
	private ImageButton menuButton;
	private ImageButton menuButton2;
	private boolean created = false;
	/**
	 * The cling tutorials
	 */
	private com.majeur.cling.d_2 tutorialOverlay;

	/**
	 * The currently selected character
	 */
	private Actor selectedCharacter = null;
	/**
	 * The chat toggle button
	 */
	private ImageButton chatButton;
	/**
	 * The inventory button
	 */
	private ImageButton inventoryButton;
	/**
	 * The alert button
	 */
	private ImageButton alertButton;
	/**
	 * The button used to attack
	 */
	private CountdownButton attackButton;
	private long lastTapTime = 0;
	/**
	 * The list of characters by id
	 */
	private HashMap<Long, Actor> charactersById = new HashMap<Long, Actor>();
	private ArrayList<ItemBox> itemBoxes = new ArrayList<ItemBox>();
	private MiniMap hud;
	private ChatPanel chatPanel;
	public boolean isInForeground = false;
	private SharedPreferences preferences;
	private Timer refreshTimer;
	private Timer idleTimer;
	private NotificationManager notificationManager;
	private PowerManager powerManager;
	int levelUpSound;
	private boolean accountCreated = false;
	private static Paint outlinePaint;
	private IconDialog infoDialog = null;
	private int activeNotificationId = 0;
	
	float cameraZoom;
	private FloatingWindow sidePanel;
	private FloatingWindow leftSlot;
	private FloatingWindow bottomSlot;
	private FloatingWindow inventoryWindow;
	private FloatingWindow chatWindow;
	private FloatingWindow chatWindow2;
	private FloatingWindow chatWindow3;
	FloatingWindow statusPanel2;
	private FloatingWindow statusPanel;
	private FloatingWindow statusPanel3;
	private FloatingWindow equipWindow;
	private FloatingWindow journalPanel;
	private FloatingWindow recipesPanel;
	private FloatingWindow ignoredPanel;
	private FloatingWindow recipeWindow;
	private FloatingWindow panel;
	private FloatingWindow craftingDialog;
	private LinearLayout bottomLayout;
	private LinearLayout leftLayout;
	ColorPickerButton leftPanel;
	ColorPickerButton rightPanel;
	ColorPickerButton centerPanel;

	public static Typeface typeface;

	public class ClingTarget extends i_2 {

		int originX;
		int originY;

		int width;
		int height;

		public ClingTarget(int originX, int originY, int width, int height) {
			this.width = width;
			this.height = height;
			this.originX = originX;
			this.originY = originY;
		}

		@Override
		public int b() {
			return height;
		}

		@Override
		public Point c() {
			return new Point(originX, originY);
		}

		@Override
		public int d() {
			return width;
		}
	}

	/**
	 * Open the loot dialog and display the given items, the items displayed in the dialog are those from the given
	 * actor
	 * 
	 * @param actor The actor to loot
	 */
	public void openLootDialog(final Actor actor) {
		try {
			if (actor == null) {
				return;
			}

			if (actor.getHealth() == 0.0f && actor.isNpc() && actor.getFaction().equals(connection.getPlayer().getFaction())) {
				showToast("Cannot loot from this item (same faction)");
				return;
			}

			// Can only loot when close to the actor
			GameWorld world = GameWorld.getInstance();
			float dist = distanceBetween(actor.getX(), actor.getY(), world.localPlayer.worldX,
					world.localPlayer.worldY);
			if (dist > 4) {
				// Too far away
				showToast("Too far away to loot!");
				return;
			}

			// Cant loot while in battle
			if (world.localPlayer.isInBattle()) {
				showToast("You are in battle!");
				return;
			}

			// Cant loot if dead
			if (world.localPlayer.getCurrentHealth() == 0.0f) {
				showToast("Cannot loot when dead!");
				return;
			}

			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					dialog.dismiss();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			ListView listView = new ListView(this);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			final ItemAdapter adapter = new ItemAdapter(this, new Vector<Item>(), actor, dialog);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View view, final int arg2, long arg3) {

					final Item item = (Item) adapter.getItem(arg2);

					connection.requestItem(item.getKey(), new UiListener() {
						@Override
						public void handle(Item controller) {
							showItemDetails(controller, StorageKind.GENERIC);
						}
					});

				}
			});

			TextView title = new TextView(this);
			title.setTypeface(typeface);
			title.setTextSize(18);
			title.setText(actor.getName() + " - Loot");

			LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(title);
			mainLayout.addView(listView);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.setContentView(mainLayout);
			showDialogWithoutNavBar(this, dialog);
			dialog.getWindow().setAttributes(params);

			startInteraction(actor, new Runnable() {
				@Override
				public void run() {
					try {
						List<Item> list = actor.getLoot();
						if (list != null && list.size() > 0) {
							for (Iterator<Item> iterator = list.iterator(); iterator.hasNext();) {
								Item item = (Item) iterator.next();
								adapter.addItem(item, true);
							}
						} else {
							dialog.dismiss();
							return;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});

		} catch (Throwable t) {
			DebugLog.logError(t);
		}
	}

	public void playAlertAnimation() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(WinterSun.this, R.anim.wiggle);
				alertButton.startAnimation(animation);
			}
		});

	}

	public void cancelNotifications(int... notificationIds) {

		for (int i = 0; i < notificationIds.length; i++) {
			int notificationId = notificationIds[i];
			notificationManager.cancel(notificationId);
		}
		activeNotificationId = -1;
	}

	public boolean isTutorialShown() {
		return isInForeground;
	}

	/**
	 * Show a tutorial for playing the game to the user, this is a set of hints that will help them get to grips with
	 * the new game
	 */
	public void showTutorial() {
		handler.post(new Runnable() {

			@Override
			public void run() {

				tutorialOverlay = new com.majeur.cling.d_2(WinterSun.this);
				com.majeur.cling.c_2.b_2 builder2 = new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Movement and Map")
						.d("Move your player with the arrows hovering over the map.\n\nQuests on the map appear as exclamation marks and shops appear as coins\n\nYour character is always in the middle of the map")
						.g(
								new ClingTarget((int) (27 * scale),
										getMapView().getHeight() - (int) (172 * scale), (int) (110 * scale),
										(int) (60 * scale))).b(Color.argb(198, 128, 128, 192));
				tutorialOverlay.e(builder2.a());

				tutorialOverlay.e(new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Health and Mana bars")
						.d("This is your health and mana bar - your character will die if your health bar is empty\n\nYou can purchase health and mana potions in shops which will increase your health in times of need\n\nYou can also tap this when you have a cast applied to see what kind of spell it is")
						.g(new ClingTarget(getMapView().getWidth() - (int) (157 * scale),
								getMapView().getHeight() - (int) (130 * scale), (int) (150 * scale), (int) (150 * scale)))
						.b(Color.argb(198, 128, 128, 192)).a());

				tutorialOverlay.e(new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Player menu")
						.d("Select another player, then tap their health bar up here to start a team, add them as a friend, ignore them, or rate them helpful or as not playing in the spirit of the game!")
						.g(new ClingTarget(getMapView().getWidth() - (int) (117 * scale), (int) (30 * scale), (int) (50 * scale), (int) (50 * scale))).b(Color.argb(198, 128, 128, 192))
						.a());

				tutorialOverlay.e(new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Inventory")
						.d("The inventory button gives quick access to all the items in your bag\n\nYou can drag usable items from the bag to the side bar on the right to make accessing them easier")
						.g(new j_2(inventoryButton)).b(Color.argb(198, 128, 128, 192)).a());

				tutorialOverlay.e(new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Attack")
						.d("Tap this button to attack things once you have selected something to attack!\n\nOther buttons will appear below this one depending on the type of player or NPC you have selected\n\nThe attack button will always show as your most powerful weapon\n\nYou will generally want to attack NPCs highlighted in red, or do quests to increase your characters level")
						.g(new j_2(attackButton)).b(Color.argb(198, 128, 128, 192)).a());

				tutorialOverlay.e(new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Chatting")
						.d("This is the chat button, tap it to talk to other players, organise teams, battles, tournament, or simply chat!")
						.g(new j_2(chatButton)).b(Color.argb(198, 128, 128, 192)).a());

				tutorialOverlay.e(new com.majeur.cling.c_2.b_2(WinterSun.this)
						.i("Main menu")
						.d("This is the main game menu - from here you can access things like crafting, hi scores, equipment layouts, quests, and many other things\n\nThis is the end of the quick tutorial")
						.g(new j_2(menuButton2)).b(Color.argb(198, 128, 128, 192)).a());

				tutorialOverlay.i();
			}
		});
	}

	/**
	 * Quit and log out, we are leaving the game
	 */
	public void logout() {
		loadMap("Logging out...");
		showTargetActions(null);

		accountCreated = true;

		connection.resetSession();
		if (refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = null;
		GameWorld.getInstance().stopAllChannels();

		SoundManager.getInstance().playEnvironment(null);
	}

	public boolean isNameForbidden(String playerName) {
		if (playerName.contains(" ") || playerName.contains("\t") || playerName.trim().length() != playerName.length())
			return true;
		playerName = playerName.toLowerCase().trim();

		String forbid = playerName.replaceAll("[^a-zA-Z0-9]", "");
		boolean ok = forbid.length() == playerName.length();

		if (ok) {
			String[] forbiddenNames = new String[] { "\t", " ", "*", "#", "'", "\"", ",", "!", "@", "%", "$", "~",
					"`", "?", ">", "<", "develop", "admin", "creator", "moderator", "forgotten tales", "forgottentales",
					"forgotten-tales", "moderate", "master", "fairweather", "mmorpg", "project", "www.", "http:", ".com",
					".co.uk", ".net", ".org", "666", "commie", "nazi" };

			for (String n : forbiddenNames) {
				if (playerName.contains(n))
					return true;
			}
			return false;
		}
		return true;

	}

	public void showItemDetails(final Item item, StorageKind type) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ninepatch));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				dialog.dismiss();
			}
		});

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		final DragLinearLayout layout = new DragLinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		final ImageView image = new ImageView(this);
		image.setBackgroundResource(R.drawable.innerpatch);
		image.setLayoutParams(new FrameLayout.LayoutParams((int) (48 * scale), (int) (48 * scale)));
		image.setImageBitmap(TileLoader.loadTileScaled("tiles", item.getItemId(), false, (int) (48 * scale),
				(int) (48 * scale)).bitmap);

		final TextView title = new TextView(this);
		title.setTypeface(typeface);
		title.setTextColor(Color.BLACK);
		title.setTextSize(14);
		title.setLayoutParams(new ViewGroup.LayoutParams((int) (250 * scale), ViewGroup.LayoutParams.MATCH_PARENT));

		final TextView description = new TextView(this);
		description.setPadding(0, (int) (15 * scale), 0, 0);
		description.setTextColor(Color.DKGRAY);
		description.setTypeface(typeface);

		// We need to retrieve the item description ourselves if its not an inventory item
		if (type == StorageKind.INVENTORY) {
			title.setText(item.getDescription());
			setItemDescription(description, item, false, false);
		} else if (type == StorageKind.GENERIC) {
			if (item.getDescription().length() == 0) {
				title.setText("Retrieving...");
				connection.requestItem(item.getKey(), new UiListener() {
					@Override
					public void handle(final Item controller) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									title.setText(controller.getDescription());
									setItemDescription(description, controller, false, false);
									layout.invalidate();
								} catch (Throwable e) {
									DebugLog.logError(e);
								}
							}
						});
					}
				});
			} else {
				title.setText(item.getDescription());
				setItemDescription(description, item, false, false);
			}
		}

		final TextView titleBar = new TextView(this);
		titleBar.setTypeface(typeface);
		title.setTextColor(Color.BLACK);
		titleBar.setTextSize(16);
		titleBar.setPadding(0, 0, 0, (int) (15 * scale));
		titleBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		titleBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleBar.setText(item.getDisplayName());

		layout.addView(titleBar);

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

		layout.addView(image, params2);
		layout.addView(title);
		layout.addView(description);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		scrollView.setFillViewport(true);

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		params.copyFrom(dialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.setContentView(scrollView);
		showDialogWithoutNavBar(this, dialog);
		dialog.getWindow().setAttributes(params);

	}

	public void clearPlayerCache() {
		charactersById.clear();
		characters.clear();
	}

	public boolean isConnected() {
		return created;
	}

	/**
	 * Show the login screen for the game
	 */
	public void showLoginDialog() {
		final Runnable showLogin = new Runnable() {
			@Override
			public void run() {

				final EditText userInput = new EditText(WinterSun.this);
				final EditText passwordInput = new EditText(WinterSun.this);
				String userName = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				if (userName.startsWith("Guest-")) {
					userName = "";
					password = "";
				}
				userInput.setText(userName);
				userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				userInput.setNextFocusDownId(userInput.getId());
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setText(password);
				passwordInput.setTransformationMethod(new PasswordTransformationMethod());
				final TextView emailLabel = new TextView(WinterSun.this);
				emailLabel.setText("Email or Player name");
				emailLabel.setTextColor(Color.BLACK);
				final TextView emailLabel2 = new TextView(WinterSun.this);
				emailLabel2.setText("Password");
				emailLabel2.setTextColor(Color.BLACK);
				final TextView forgottenPassword = new TextView(WinterSun.this);
				forgottenPassword.setText(Html
						.fromHtml(new StringBuilder("<a href='").append("http://www.rpg-portal.example/passwordreset.html")
								.append("'>Forgot your password?</a>").toString()));

				forgottenPassword.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				forgottenPassword.setHeight((int) (38 * scale));

				forgottenPassword.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://www.rpg-portal.example/passwordreset.html"));
						startActivity(browserIntent);
					}
				});
				DragLinearLayout layout = new DragLinearLayout(WinterSun.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(emailLabel);
				layout.addView(userInput);
				layout.addView(emailLabel2);
				layout.addView(passwordInput);

				final WinterSun.DialogHolder holder = new DialogHolder(WinterSun.this, "Login",
						"Please enter your login credentials", null, false);

				holder.addView2(layout);

				Button ok = new Button(WinterSun.this);
				ok.setText("Login");
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							holder.getDialog().dismiss();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("username", userInput.getText().toString().trim());
							editor.putString("password", passwordInput.getText().toString());
							editor.commit();
							accountCreated = true;
							connection.startLoginThread();
						} catch (Throwable t) {
							DebugLog.logError(t);
						}
					}
				});
				ok.setNextFocusDownId(passwordInput.getId());
				holder.addView2(ok);
				holder.addView2(forgottenPassword);
				holder.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!accountCreated) {
							showStartScreen(null);
						}
					}
				});
				accountCreated = false;
				showDialogWithoutNavBar(WinterSun.this, holder.getDialog());
			}
		};

		handler.post(showLogin);
	}

	public void resetUi() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault()
						.post(new SignalEvent());

				if (infoDialog != null) {
					if (infoDialog.getDialog() != null)
						infoDialog.getDialog().dismiss();
				}

				if (sidePanel != null) {
					sidePanel.close();
				}
				if (statusPanel != null) {
					statusPanel.close();
				}
				if (panel != null) {
					panel.close();
				}
				if (equipWindow != null) {
					equipWindow.close();
				}
				if (chatWindow != null) {
					chatWindow.close();
				}
				if (inventoryWindow != null) {
					inventoryWindow.close();
				}
				if (chatWindow2 != null) {
					chatWindow2.close();
				}
				if (chatWindow3 != null) {
					chatWindow3.close();
				}
				if (journalPanel != null) {
					journalPanel.close();
				}
				if (ignoredPanel != null) {
					ignoredPanel.close();
				}
				if (craftingDialog != null) {
					craftingDialog.close();
				}
				if (statusPanel2 != null) {
					statusPanel2.close();
				}
				if (leftSlot != null) {
					leftSlot.close();
				}
				if (recipesPanel != null) {
					recipesPanel.close();
				}
				if (recipeWindow != null) {
					recipeWindow.close();
				}
				if (statusPanel3 != null) {
					statusPanel3.close();
				}
				if (bottomSlot != null) {
					bottomSlot.close();
				}
			}
		});
	}

}
