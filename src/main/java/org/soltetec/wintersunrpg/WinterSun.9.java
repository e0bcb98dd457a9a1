package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.communications.callback.ItemListCallback;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.player.PlayerSelector;
import org.soltetec.wintersunrpg.gui.quests.QuestAdapter;
import org.soltetec.wintersunrpg.items.ItemEntry;
import org.soltetec.wintersunrpg.quests.Quest;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.tile.TileManager;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.ItemList;
import org.soltetec.wintersunrpg.utils.OscillatingInterpolator;
import org.soltetec.wintersunrpg.utils.PlayerException;
import org.soltetec.wintersunrpg.utils.TreeNode;
import org.soltetec.wintersunrpg.views.GameView;

public class WinterSun extends Activity implements GestureDetector.OnGestureListener, DialogInterface.OnCancelListener,
		View.OnDragListener {

	private static final String TUTORIAL = "Tutorial";
	private static final String INVITE_TO_CLAN = "Invite to clan";
	private static final String HEALTH = "Health";
	private static final String IGNORE = "Ignore";
	private static final String MANA = "Mana";
	private static final String REMOVE_IGNORE = "Remove ignore";
	private static final String STAMINA = "Stamina";
	private static final String SHOW_IGNORED_PLAYERS = "Show ignored players";
	private static final String RAGE = "Rage";
	private static final String RATE_HELPFUL = "Rate helpful";
	private static final String RATE_BAD = "Rate bad";

	/**
	 * The existing local connection to the server
	 */
	static ServerConnection connection;

	private static Paint outlinePaint;
	public static Paint highlightOutlinePaint;

	private static Paint shadowPaint;
	public static Paint defaultPaint2;

	private static Paint borderPaint2;
	public static Paint fillPaint;
	private static Paint barFillPaint2;
	private static Paint barOutlinePaint;

	public static float scale = 1.0F;

	public static long timestamp = 0L;

	/**
	 * Fixed at 24 px when the class loads. It does not follow later changes to scale.
	 */
	public static int iconSize = (int) (1.0F * 24.0F);

	private LinearLayout rootLayout;

	private boolean rightHanded = true;

	/**
	 * A handler so we can execute on the main thread.
	 */
	Handler handler;

	public static Typeface gameTypeface;

	public static final String[] mapNames = { "snow1", "begin", "underworld", "map0", "monsterbegin" };

	/**
	 * The view that displays the map
	 */
	private GameView gameView;

	private Bitmap bitmapNormal;

	private ImageButton menuButton;

	private ImageButton downButton;

	private ImageButton menuButton2;

	/**
	 * Shows the icon of the equipped weapon
	 */
	private CountdownButton countdownButton;

	ColorPickerButton leftPanel;

	ColorPickerButton rightPanel;

	/**
	 * Back button, shown and hidden by showBackButton / hideBackButton
	 */
	private ImageButton settingsButton;

	ColorPickerButton panelC;

	private ChatPanel chatPanel;

	/**
	 * Moves the camera around the map until the player has logged in
	 */
	private Timer refreshTimer;

	private MiniMap hud;

	private Timer idleTimer;

	private LinearLayout bottomLayout;

	private FloatingWindow panel;

	DialogHolder dialog;

	private NotificationManager notificationManager;

	private PowerManager powerManager;

	private float scrollOffset = 0.0F;

	private int level = 0;

	private Boolean keepScreenOn = null;

	private boolean initialised = false;

	private boolean uiHidden = false;

	private boolean exiting = false;

	/**
	 * The item slot buttons
	 */
	private ArrayList<InventoryItemBox> itemList = new ArrayList<InventoryItemBox>();
	private FloatingWindow recipesPanel;
	private FloatingWindow journalPanel;
	private FloatingWindow ignoredPanel;

	private boolean busy2 = false;

	static public final int DEFAULT_MODE = 2;

	/** WakeLock to prevent screen turning off if desired */
	private PowerManager.WakeLock wakeLock;

	boolean firstLogin = true;

	/** Set to false when the game is paused */
	public boolean isInForeground = false;

	/**
	 * The login dialog currently shown
	 */
	private IconDialog infoDialog = null;
	private boolean dialogShowing = false;

	private class TileImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			// The image source must be a numeric tile id. Any other text makes parseInt throw
			// NumberFormatException.
			int tileID = Integer.parseInt(source);
			// The bitmap and its bounds use the same 38·scale size, so at scale 1.5 each inline
			// tile is 57×57 px.
			Bitmap picture = TileManager.getTile("tiles", tileID, false, (int) (WinterSun.scale * 38f), (int) (WinterSun.scale * 38f)).bitmap;
			BitmapDrawable d = new BitmapDrawable(picture);
			d.setBounds(0, 0, (int) (WinterSun.scale * 38), (int) (WinterSun.scale * 38));
			return d;
		}
	}

	/**
	 * Show player information as well as his selected combat weapons
	 */
	public void showPlayerStats(final TextView tv) {
		Player player = connection.getPlayer();

		// Shows between 0 and 1 fraction digits, so 3.0 prints as "3" and 2.46 as "2.5". The
		// default locale decides the decimal separator.
		NumberFormat fp = NumberFormat.getInstance();
		fp.setMaximumFractionDigits(1);
		fp.setMinimumFractionDigits(0);

		// Every stat uses green for zero or above and red only for negative values.
		String computedDamageColor = "#007700";
		if (player.armour<0) {
			computedDamageColor = "#770000";
		}

		String damageColor = "#007700";
		if (player.attack<0) {
			damageColor = "#770000";
		}

		String hregencolor = "#007700";
		if (player.healthRegen<0) {
			hregencolor = "#770000";
		}

		String mspeedColor = "#007700";
		if (player.speed<0) {
			mspeedColor = "#770000";
		}

		String mcritColor = "#007700";
		if (player.critical<0) {
			mcritColor = "#770000";
		}

		String mregencolor = "#007700";
		if (player.manaRegen<0) {
			mregencolor = "#770000";
		}

		String mmanaColor = "#007700";
		if (player.maxMana<0) {
			mmanaColor = "#770000";
		}

		String mhealthColor = "#007700";
		if (player.maxHealth<0) {
			mhealthColor = "#770000";
		}

		String str = "";

		str = str + "&nbsp;&nbsp;&nbsp;Level:&nbsp;" + player.getLevel() + "<br>";
		str = str + "&nbsp;&nbsp;&nbsp;Attack:&nbsp;<font color='" + damageColor +"'>" + signPrefix(player.attack) + fp.format(player.attack) + "</font><br>";
		str = str + "&nbsp;&nbsp;&nbsp;Armour:&nbsp;<font color='" + computedDamageColor +"'>" + signPrefix(player.armour) + fp.format(player.armour) + "</font><br>";

		str = str + "&nbsp;&nbsp;&nbsp;Health Regen:&nbsp;<font color='" + hregencolor +"'>" + signPrefix(player.healthRegen) + fp.format(player.healthRegen) + "</font><br>";
		str = str + "&nbsp;&nbsp;&nbsp;Mana Regen:&nbsp;<font color='" + mregencolor +"'>" + signPrefix(player.manaRegen) + fp.format(player.manaRegen) + "</font><br>";
		str = str + "&nbsp;&nbsp;&nbsp;Speed:&nbsp;<font color='" + mspeedColor +"'>" + signPrefix(player.speed) + fp.format(player.speed) + "</font><br>";
		str = str + "&nbsp;&nbsp;&nbsp;Critical Hit:&nbsp;<font color='" + mcritColor +"'>" + signPrefix(player.critical) + fp.format(player.critical) + "</font><br>";


		str = str + "&nbsp;&nbsp;&nbsp;Max health:&nbsp;<font color='" + mhealthColor +"'>" + signPrefix(player.maxHealth) + fp.format(player.maxHealth) + "</font><br>";
		str = str + "&nbsp;&nbsp;&nbsp;Max mana:&nbsp;<font color='" + mmanaColor +"'>" + signPrefix(player.maxMana) + fp.format(player.maxMana) + "</font><br>";

		final String str2 = str;

		// The text is built on the calling thread, and only setText runs on the UI thread.
		WinterSun.getInstance().postOnUi(new Runnable() {
					public void run() {
						try {

							tv.setText(Html.fromHtml(str2));
						} catch (Throwable t) {
							DebugLog.logError(t);
						}
					}
				});
	}

	/**
	 * Makes the item slots visible once logged in
	 */
	public void showItemSlots() {
		DebugLog.log("nowLoggedIn");
		handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < itemList.size(); i++) {
					itemList.get(i).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void showJournal() {
		// With no quests, only a toast is shown and no window opens.
		if (WinterSun.connection.getQuests().length == 0) {
			showToast("You have not accepted any quests yet!");
			return;
		}

		// Closes any open journal first, so at most one journal window exists. The close callback
		// nulls the field when the user closes it.
		if (journalPanel != null) {
			journalPanel.close();
			journalPanel = null;
		}

		journalPanel = new FloatingWindow(
				this, "journal", "Journal", (int) (280 * scale), (int) (400 * scale), new Runnable() {
			public void run() {
				journalPanel = null;
			}
		}
		,true);


		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		final QuestAdapter adapter = new QuestAdapter(this, Arrays.asList(WinterSun.connection.getQuests()), null, null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {

					Quest q = (Quest) adapter.getItem(arg2);
					showQuestWindow(q, null, null);
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		});

		journalPanel.setContentView(list);
		journalPanel.show2();

	}

	public final void drawOutlinedText(Canvas c, int x, int y, int textSize, String text, Paint paint) {
		// These paints are shared statics, so every call resets their stroke width and text size.
		outlinePaint.setStrokeWidth(1 * scale);
		outlinePaint.setTextSize(textSize);

		highlightOutlinePaint.setStrokeWidth(1 * scale);
		highlightOutlinePaint.setTextSize(textSize);

		paint.setTextSize(textSize);

		// The outline is drawn first and the fill over it, so the fill stays on top. fillPaint
		// gets the highlight outline and every other paint gets the plain one.
		if (paint == fillPaint) {
			c.drawText(text, x, y, highlightOutlinePaint);
		} else {
			c.drawText(text, x, y, outlinePaint);
		}

		c.drawText(text, x, y, paint);
	}

	/**
	 * Clears the target if it is the given NPC.
	 */
	public void clearTargetIfNpc(NPC tn) {
		Actor target = getSelectedCharacter();

		if (target!=null) {
			// The ids are compared only for NPC targets, so a player sharing the NPC's id keeps
			// the target.
			if (target.isNpc()==true) {
				if (target.getId()==tn.getId()) {
					showTargetActions(null);
				}
				
			}
		}


	}

	/**
	 * Shows the crafting recipes available
	 */
	public void showRecipes() {
		// Closes any open recipe window first, so only one exists at a time.
		if (recipesPanel != null) {
			recipesPanel.close();
			recipesPanel = null;
		}

		recipesPanel = new FloatingWindow(
				this, "recipies", "Recipies", (int) (280 * scale), (int) (400 * scale), new Runnable() {
			public void run() {
				recipesPanel = null;
			}
		}
		,true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams((int) (250 * scale), (int) (400 * scale)));

		final ListView list = new ListView(this);

		// This local list shadows the itemList field of slot buttons.
		ItemList itemList = new ItemList(this);
		list.setAdapter(itemList);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				TreeNode parent = (TreeNode) list.getItemAtPosition(position);

				if (parent != null) {
					showRecipe(parent);
				}
			}
		});

		

		// The callback is built on the same ItemList the ListView shows, so the list shows the
		// entries passed to it by requestEntries.
		ItemListCallback callBack = new ItemListCallback(itemList);
		connection.requestEntries(callBack);


		layout.addView(list);

		recipesPanel.setContentView(layout);
		recipesPanel.show2();
	}

	/**
	 * Moves the camera around the map until the player has logged in.
	 */
	public void updateWanderLogin() {
		// Runs at most once, because firstLogin is cleared here. It also runs when the timer never
		// started, so the overlays still appear and the renderer is paused.
		if (connection != null && connection.isStopped() && firstLogin) {
			firstLogin = false;
			if (AppUtils.getSdkVersion() >= 12) {
				fadeInOverlays();
			} else {
				hideOverlays();
			}

			// Finally, make sure renderer is paused
			if (gameView != null) {
				if (gameView.hasRenderer()) {
					gameView.pauseRenderer();
					gameView.setForcedTime(-1);
				}
			}

			return;
		}

		if (refreshTimer != null) {
			return;
		}

		if (connection == null || connection.isStopped()) {
			return;
		}

		refreshTimer = new Timer(
				DebugLog.describe(("WinterSun.PreLoginWanderTimer")));
		refreshTimer.schedule(new TimerTask() {

			private double angle = 240;
			private boolean centered = false;

			@Override
			public void run() {
				try {
					// Waits on the timer thread until the game view exists. The remaining steps
					// need it, and 100 ms ticks keep firing while this waits.
					while (gameView == null) {
						try {
							Thread.sleep(400);
						} catch (Throwable e) {
						}
					}

					if (!connection.isStopped()) {
						if (gameView != null) {
							if (gameView.hasRenderer()) {
								// Circle around a point
								if (centered == false) {
									gameView.centerOn(25, 0);
									gameView.setForcedTime(200);
									centered = true;
								}

								angle += 0.2;
								// The angle is in degrees, and 0.0174532925 converts it to
								// radians. The camera circles a radius of 10 around (46, 10). At
								// the 240 degree start, cx = 46 + sin(240°)·10 ≈ 37.34 and cy = 10
								// + cos(240°)·10 = 5. Adding 0.2 every 100 ms gives 2 degrees a
								// second, so one lap takes 180 s.
								double cx = 46 + (Math.sin(angle * 0.0174532925) * 10);
								double cy = 10 + (Math.cos(angle * 0.0174532925) * 10);
								gameView.setTarget(cx, cy);
							}
						}

					}

					// This is the end condition for the wander. The timer is cancelled and
					// refreshTimer is nulled so that a later call can schedule a new one.
					if (connection.isStopped() && connection.getPlayer() != null) {

						getMapView().renderer.setZoom(10);
						fadeInOverlays();
						showItemSlots();

						firstLogin = false;

						if (gameView != null) {
							if (gameView.hasRenderer()) {
								gameView.pauseRenderer();
								gameView.setForcedTime(-1);

								// The flag is kept per character id, and "0" means the story has
								// not been seen. It is set to "1" before showStory, so the story
								// appears once per character, even if showing it fails.
								String storyKey = "story-" + connection.getPlayer().getId();
								String string = getStringPref(storyKey, "0");

								// Show the story if not yet seen it
								if (string.equals("0")) {
									setStringPref(storyKey, "1");
									showStory();
								}
							}
						}

						// Done, stop moving the camera
						cancel();
						refreshTimer.cancel();
						refreshTimer = null;
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, 0L, 100L);
	}

	/**
	 * Pause the game, cancel all timers etc
	 */
	public void pauseGame() {
		// The timers are nulled as well as cancelled, because updateWanderLogin only schedules a
		// new wander timer when refreshTimer is null.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}

		super.onPause();

		if (gameView != null) {
			gameView.onPause();
		}

		isInForeground = false;

		if (wakeLock != null) {
			wakeLock.release();
		}

		busy2 = true;
		SoundManager.getInstance().pause();

		// The player is marked away by default unless the autoAway preference is turned off.
		if (getBoolPref("autoAway", true)) {
			connection.setAfk(true);
		}
	}

	/**
	 * Blocks the calling thread, polling every 200 ms, until one of the selector callbacks clears
	 * running. The selector is shown through handler, so calling this on the main thread would
	 * never let it appear and the loop would never end. Cancel is checked before delete, so a
	 * cancelled selection always throws CancellationException.
	 */
	public Player selectCharacter(Player[] players) throws CancellationException, PlayerException {
		final AtomicBoolean running = new AtomicBoolean(true);
		final PlayerSelector selector = new PlayerSelector(WinterSun.getInstance(), players);
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		final AtomicBoolean deleted = new AtomicBoolean(false);

		handler.post(new Runnable() {
			public void run() {
				selector.show(handler, new Runnable() {
					@Override
					public void run() {
						running.set(false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						running.set(false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						cancelled.set(true);
						running.set(false);
					}
				}, new Runnable() {
					// Deleting needs a confirmation. Without it, running stays true and the caller
					// keeps waiting.
					@Override
					public void run() {
						WinterSun.this.showConfirmDialog(WinterSun.this, new Runnable() {
							@Override
							public void run() {
								deleted.set(true);
								running.set(false);

								selector.dismissDialog();
							}
						}, null, "Confirm", "Are you sure you want to delete this character?");
					}
				});

				dismissDialog();
			}
		});

		while (running.get()) {

			try {
				Thread.sleep(200);
			} catch (Throwable t) {

			}
		}

		if (cancelled.get()) {
			throw new CancellationException();
		}

		if (deleted.get()) {
			throw new PlayerException(selector.getSelected());
		}

		return selector.getSelected();
	}

	public void bounce(final View target) {
		handler.post(new Runnable() {
			public void run() {
				final Animation myAnim = AnimationUtils.loadAnimation(WinterSun.this, R.anim.bounce);
				OscillatingInterpolator interpolator = new OscillatingInterpolator(0.2, 10);
				myAnim.setInterpolator(interpolator);
				target.startAnimation(myAnim);
			}
		});
	}


	public void refreshEquipmentIcon() {



		// Delayed by 200 ms before reading the equipped slots.
		handler.postDelayed(new Runnable() {
			public void run() {

				// Equipped items in slots 9 and 7
				ItemEntry primary = WinterSun.this.getConnection().getEquippedItem(9);
				ItemEntry secondary = WinterSun.this.getConnection().getEquippedItem(7);

				boolean foundTwoHanded = false;
				// This icon id is kept only when neither equipment slot passes the weapon checks
				// below.
				int resourceID = 5838;

				// A type 1 item in the secondary slot wins unless its name contains "shield" or
				// "glove", checked case-insensitively.
				if (secondary!=null) {
					if (secondary.getType()==1) {
						if (!secondary.getName().toLowerCase().contains("shield")) {
							if (!secondary.getName().toLowerCase().contains("glove")) {
								resourceID = secondary.getIconId();
								foundTwoHanded = true;
							}
						}
					}
				}

				// When both slots hold type 1 items, the secondary keeps the icon only if its
				// value is higher. For example, secondary 10 against primary 12 shows the primary,
				// and equal values also show the primary.
				if (primary!=null) {
					if (primary.getType()==1) {
						if (secondary!=null) {
							if (secondary.getType()==1) {
								if (foundTwoHanded==true && secondary.getValue()<=primary.getValue()) {
						foundTwoHanded = false;
								}
							}
						}
					}
				}

				// The primary icon is used only if the secondary did not win above, and only if
				// the primary is not a shield or glove. Otherwise the secondary or default icon
				// stays.
				if (primary!=null) {
					if (primary.getType()==1 && foundTwoHanded==false) {
						if (!primary.getName().toLowerCase().contains("shield")) {
							if (!primary.getName().toLowerCase().contains("glove")) {
								resourceID = primary.getIconId();
							}
						}
					}
				}


				// Show the weapon icon
				float iconScale = scale;
				countdownButton.setImageBitmap(TileManager.getTile("tiles", resourceID,false,(int)(38*iconScale),(int)(38*iconScale)).bitmap);
				
				updateSkillIcons(GameWorld.getInstance().getLocalPlayer());

		
			}
		}, 200);
	}

	public void showBackButton() {
		// Movement stops at once, but the button only appears 300 ms later.
		getInstance().getConnection().getPlayer().stopMoving();

		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					settingsButton.setVisibility(View.VISIBLE);
					wiggleButton(settingsButton);
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		}, 300);
	}

	/**
	 * Shows the choice between creating an account, logging in and playing as a
	 * guest, followed by the given message if it is not null.
	 */
	public void showLoginOptions(final String message) {
		resetUi();

		Runnable runnable = new Runnable() {
			public void run() {

				Button createButton = new Button(WinterSun.this);
				Button loginButton = new Button(WinterSun.this);
				Button playAsGuest = new Button(WinterSun.this);

				// Cancelling the login options dialog quits the game.
				DialogInterface.OnCancelListener oncancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						quitGame();

					}
				};

				final IconDialog dialog = new IconDialog(
						WinterSun.this, "Login to the game", "WinterSun main game server", oncancelListener, false);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins((int) (4 * scale), (int) (4 * scale), (int) (4 * scale), (int) (4 * scale));

				createButton.setText("Create Account");
				createButton.setTypeface(gameTypeface);
				createButton.setBackgroundResource(R.drawable.innerpatchbg);
				createButton.setLayoutParams(params);

				loginButton.setText("Login to existing account");
				loginButton.setTypeface(gameTypeface);
				loginButton.setBackgroundResource(R.drawable.innerpatchbg);
				loginButton.setLayoutParams(params);

				playAsGuest.setText("Play as Guest");
				playAsGuest.setTypeface(gameTypeface);
				playAsGuest.setBackgroundResource(R.drawable.innerpatchbg);
				playAsGuest.setLayoutParams(params);

				createButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						// A failed dismiss is logged, and the chosen next dialog still opens.
						try {
							dialog.getDialog().dismiss();

						} catch (Throwable t) {
							DebugLog.logError(t);
						}

						showCreateAccountDialog();
					}
				});

				loginButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						try {
							dialog.getDialog().dismiss();

						} catch (Throwable t) {
							DebugLog.logError(t);
						}

						showLoginDialog();
					}
				});

				playAsGuest.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {

						try {
							dialog.getDialog().dismiss();

						} catch (Throwable t) {
							DebugLog.logError(t);
						}

						startTutorial();
					}
				});

				DragLinearLayout layout = new DragLinearLayout(WinterSun.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(loginButton);
				layout.addView(createButton);
				layout.addView(playAsGuest);

				dialog.addView3(layout);
				
				infoDialog = dialog;

				showDialogWithoutNavBar(WinterSun.this,dialog.getDialog());
			}
		};

		handler.post(runnable);

		// Posted after the options runnable, so the message dialog is created after the options
		// and appears on top of them.
		if (message != null) {
			handler.post(new Runnable() {
				public void run() {
					WinterSun.this.showMessageDialog("Connection issue", message, null);
				}
			});
		}
	}

	/**
	 * Populate item slots with current users inventory items and userid
	 */
	public void loadItemSlots() {
		// The user id is read before posting, so every slot in this pass uses the same player.
		final long userid = connection.getPlayer().getId();

		handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < itemList.size(); i++) {
					// Each slot's stored item reference is kept per user id and slot index. A slot
					// for which getItem returns no entry is cleared.
					String stringRef = WinterSun.this.getStringPref("button-" + userid + "-" + i, "");

					ItemEntry entry = WinterSun.connection.getItem(stringRef);
					synchronized (itemList.get(i)) {
						itemList.get(i).setUserid(userid);

						if (entry != null) {
						
						
							itemList.get(i).updateItem(entry);
							itemList.get(i).setDraggingActive(false);
						} else {
							
							itemList.get(i).updateItem(null);
						}

					}
				}
			}
		});
	}

	public void hideBackButton() {
		handler.post(new Runnable() {
			public void run() {
				try {
					settingsButton.setVisibility(View.GONE);
					refreshView();
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		});


		// The map view is reset one second after the button is hidden.
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					getInstance().getMapView().renderer.resetView();
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		}, 1000);

	
	}
}
