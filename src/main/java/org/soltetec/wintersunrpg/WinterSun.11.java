package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import app.group.ItemGroup;
import app.item.Item;
import app.tips.TipOfTheDay;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.eventbus.CharacterUpdateEvent;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.MiniMap;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.EquipListPanel;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import org.soltetec.wintersunrpg.layers.MapLink;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.SwearFilter;
import org.soltetec.wintersunrpg.utils.UiListenerBase;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * The main game screen. It builds and shows the conversation, tip, wait, area-change and trade
 * dialogs, and forwards player actions to the static server connection.
 */
@SuppressWarnings("deprecation")
public class WinterSun extends Activity implements OnGestureListener,
		OnCancelListener, View.OnDragListener {

	public static final int DEFAULT_FLAG = 1;
	static ServerConnection connection;
	public FrameLayout rootLayout2;

	public static Paint whiteTitlePaint, highlightOutlinePaint;
	private float offset = 0, touchStartY = 0;
	
	public float getTouchStartY() {
		return touchStartY;
	}

	private Item dragTarget;
	private Point dragPoint;

	/**
	 * Multiplier for view sizes given in base units. For example, at scale 2 a 50 × 50 button
	 * becomes 100 × 100 pixels.
	 */
	public static float scale = 1f;
	private Timer refreshTimer;
	Handler handler;
	DialogHolder dialog, areaDialog;
	private FloatingWindow chatWindow;

	private ItemView inventoryView;
	private TextView itemNameView;
	private GameView gameView;
	private MiniMap hud;
	private ImageButton menuButton;

	private boolean itemSelected, awaitingSelection;
	private int chatIndex = 0;
	/**
	 * Kept in step with charactersById2. Removals update both.
	 */
	private List<Actor> characters = new ArrayList<Actor>();
	public static long activeOwnerId = 0;
	private ArrayList<InventoryItemBox> itemList = new ArrayList<InventoryItemBox>();
	private EquipListPanel givingItems;
	private ImageButton alertButton;
	ColorPickerButton leftPanel, rightPanel;
	private ChatPanel chatPanel;
	private PowerManager.WakeLock wakeLock;
	private CheckBox acceptTradeBox;
	private TextView acceptStatus;
	private boolean busy2 = false;
	private static Paint outlinePaint, borderPaint, barFillPaint,
			barOutlinePaint, barFillPaint2;
	public static Typeface gameTypeface;
	/**
	 * This copies whatever whiteTitlePaint holds when the activity is constructed. Later changes
	 * to the static field are not seen here.
	 */
	private Paint defaultPaint2 = whiteTitlePaint;
	private HashMap<Long, Actor> charactersById2 = new HashMap<Long, Actor>();
	ColorPickerButton panelC;
	public boolean isInForeground = false;
	float scrollY = 0;
	private CountdownButton countdownLeft, countdownRight;
	private DialogHolder dialogWindow;
	boolean changingMap = false;
	private boolean dialogShowing = false;
	private Button decreaseButton;
	private Button confirmButton;
	private int level = 0;
	boolean active = true;

	/**
	 * Shows the message after placeholder replacement, in a 250 × 100 box scaled by scale.
	 * Touching outside the dialog cancels it, and cancelling dismisses it.
	 */
	public void showConversation(String message) {
		final Dialog goalDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		goalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable dialogBg = getResources().getDrawable(
				R.drawable.ninepatch);
		goalDialog.getWindow().setBackgroundDrawable(dialogBg);

		goalDialog.setCanceledOnTouchOutside(true);
		goalDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						goalDialog.dismiss();
					}
				});
		final DragLinearLayout mainBox = new DragLinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) (250 * scale), (int) (100 * scale));

		mainBox.setLayoutParams(layoutParams);

		mainBox.setOrientation(LinearLayout.VERTICAL);

		final TextView conversationText = new TextView(this);
		conversationText.setTextColor(Color.BLACK);
		conversationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		final String cl=SwearFilter.replacePlaceholders(message);
		conversationText.setTypeface(gameTypeface);

		mainBox.addView(conversationText);
		ScrollView scroller = new ScrollView(this);
		scroller.setFillViewport(true);

		scroller.addView(mainBox);

		scroller.setLayoutParams(layoutParams);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(goalDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		goalDialog.setContentView(scroller);

		showDialogWithoutNavBar(WinterSun.this, goalDialog);

		goalDialog.getWindow().setAttributes(lp);
		
		final Timer timer2;
		
		timer2=new Timer(DebugLog.describe("ConversationTimer"));
		
		// types the text out one character at a time, pausing longer at punctuation and line breaks
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				// This loop runs on the timer's own thread, so each character is posted to the
				// handler to be appended on the UI thread. Checking isShowing() both here and
				// inside the posted Runnable stops the typing soon after the dialog is dismissed.
				// For example, "Hi, you." takes 6×35 + 2×200 = 610 ms after the 100 ms start
				// delay.
				for (int q = 0; q < cl.length() && goalDialog.isShowing(); q++) {
					final String ch = cl.substring(q, q + 1);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (goalDialog.isShowing())
								conversationText.append(ch);
						}
					});
					try {
						if (ch.equals(".")||ch.equals(",")||ch.equals("-"))
							Thread.sleep(200);
						else if (ch.equals("\n")) {
							Thread.sleep(600);
						} else {
							Thread.sleep(35);
						}
					} catch (InterruptedException e) {
						
					}
				}
				// Cancelling here ends the Timer's thread once the text is done or the dialog has
				// closed. Without it, one idle thread would remain for every conversation shown.
				timer2.cancel();
			}
		},100);
		}

	public void removeCharacter(long ownerId, long characterId) {
		Actor match = null;
		// The list is searched only when the owner is the active one. If two actors share an id,
		// the last one found is removed. The id map loses its entry only when the list held a
		// match, which keeps the two in step.
		if (ownerId == activeOwnerId) {
			for (Actor c : characters) {
				if (c.getId() == characterId) {
					match = c;
				}
			}

		}

		if (match != null) {
			characters.remove(match);
			charactersById2.remove(characterId);
		}

		// When the id is the local player's, the owner's cache is cleared whether or not a match
		// was found above.
		if (characterId == GameWorld.getInstance().getLocalPlayer().getId()) {
			clearCharacterCache(ownerId);
		}

	}

	public void showGameTip() {
		// The work is posted to the handler so this can be called from any thread. Any failure is
		// only logged.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					final Dialog goalDialog = new Dialog(WinterSun.this);

					goalDialog.getWindow().setBackgroundDrawable(
							getResources().getDrawable(R.drawable.ninepatch));

					goalDialog.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					goalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					LayoutInflater inflater = LayoutInflater
							.from(WinterSun.this);

					View view = inflater.inflate(R.layout.main, null);
					TextView title = (TextView) view
							.findViewById(R.id.textView2);
					TextView message = (TextView) view
							.findViewById(R.id.textView1);
					Button button1 = (Button) view.findViewById(R.id.button1);
					button1.setTypeface(gameTypeface);
					
					button1.setBackgroundResource(R.drawable.innerpatchbg);
					Button button2 = (Button) view.findViewById(R.id.button2);
					title.setText("Game tip!");
					title.setTypeface(gameTypeface);
					message.setTypeface(gameTypeface);
					String tip=TipOfTheDay.randomTip();
					message.setText(tip);
					button1.setVisibility(View.GONE);
					button2.setText("OK");
					button2.setBackgroundResource(R.drawable.innerpatchbg);
					button2.setTypeface(gameTypeface);
					button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								goalDialog.dismiss();
							} catch (Throwable t) {
								DebugLog.logError(t);
							}
						}
					});

					goalDialog.setContentView(view);
					button2.requestFocus();
					// each tip is shown only once
					String key="tip-"+tip.hashCode();
					String val = getStringPref(key, "0");
					if (val.equals("0")) {
						putStringPref(key, "1");					
						showDialogWithoutNavBar(WinterSun.this, goalDialog);
					}
				} catch (Throwable t) {
					Log.e("Torque", t.getMessage(), t);
				}
			}
		});

	}

	public GameView getMapView() {
		return gameView;
	}

	public void startInteraction(Actor c, Runnable execAfterDone) {
		connection.sendCharacter(c, execAfterDone);
	}

	public void openTradeWindow(final Actor player) {
		// These flags are set on the calling thread before the window is built on the UI thread.
		active = false;
		dialogShowing = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Player player2 = (Player) player;

				final ItemView inventoryItem = new ItemView(WinterSun.this, 64);
				final TextView itemSubText = new TextView(WinterSun.this);

				// The listeners below are anonymous classes and can only capture final variables,
				// so the running count sits in a final holder. It starts at 1.
				final AtomicInteger count = new AtomicInteger(1);

				confirmButton = new Button(WinterSun.this);
				confirmButton.setText("+");
				confirmButton
						.setLayoutParams(new FrameLayout.LayoutParams(
								(int) (50 * scale), (int) (50 * scale)));
				confirmButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (inventoryItem.getItem() != null) {
							int newCount = count.get();
							// The upper limit is the tier of the connection's copy of the item.
							// When the count already reaches it, the count is set back to the
							// selected item's own tier instead.
							if (newCount < connection.getItem(
									inventoryItem.getItem().getKey()).getTier()) {
								newCount++;
								count.incrementAndGet();
							} else {
								newCount = inventoryItem.getItem().getTier();
								count.set(newCount);
							}
							inventoryItem.getItem().setTier(newCount);
						}
						inventoryItem.refreshImage();

						if (inventoryItem.getItem() != null)
							getConnection().sendItemCount(
									inventoryItem.getItem());

					}

				});

				decreaseButton = new Button(WinterSun.this);
				decreaseButton.setText("-");
				decreaseButton.setLayoutParams(new FrameLayout.LayoutParams(
						(int) (50 * scale), (int) (50 * scale)));

				decreaseButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int newValue = count.get();
						if (inventoryItem.getItem() != null) {

							// The count never drops below 1.
							if (newValue > 1) {
								newValue--;
								count.decrementAndGet();
							}
							inventoryItem.getItem().setTier(newValue);
						}
						inventoryItem.refreshImage();
						getConnection()
								.sendItemCount(inventoryItem.getItem());
					}

				});

				final EquipListPanel inventory2 = new EquipListPanel(
						WinterSun.this, new UiListenerBase() {

							private boolean selecting = false;

							@Override
							public void handle(Item item) {
								setItemDescription(itemSubText, item, true,
										true);

								// copy of the selected item carrying the current count
								Item cloned = new Item();
								cloned.setKey(item.getKey());
								cloned.setItemId(item.getItemId());

								// When switching to an item with a lower tier, the count is
								// clamped to it. For example, a count of 5 becomes 2 for an item
								// of tier 2. The clone carries that count, so the listed item's
								// own tier is never changed.
								if (item.getTier() < count.get()) {
									count.set(item.getTier());
								}

								cloned.setTier(count.get());

								inventoryItem.setItem(cloned);
								getConnection().sendItemCount(cloned);

							}

						}, true, -1, true, true);
				givingItems = inventory2;

				acceptStatus = new TextView(WinterSun.this);
				acceptStatus.setLayoutParams(new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				acceptStatus.setGravity(Gravity.RIGHT);
				acceptStatus.setTypeface(gameTypeface);

				acceptStatus.setText("Not yet accepted");
				acceptStatus.setPadding(0, 0, (int) (10 * scale), 0);

				acceptTradeBox = new CheckBox(WinterSun.this);
				acceptTradeBox.setTypeface(gameTypeface);
				acceptTradeBox.setText("Accept trade");
				acceptTradeBox.setGravity(Gravity.LEFT);
				acceptTradeBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// While "Accept trade" is checked, the item list and both count buttons
						// are locked, so the offer cannot change after accepting. Unchecking
						// unlocks them, and each toggle is sent to the server.
						givingItems
								.getView()
								.setClickable(
										!acceptTradeBox.isChecked()
												&& dialogShowing == false);
						confirmButton
								.setEnabled(!acceptTradeBox.isChecked()
										&& dialogShowing == false);
						decreaseButton
								.setEnabled(!acceptTradeBox.isChecked()
										&& dialogShowing == false);

						connection
								.sendFlag(acceptTradeBox.isChecked());
					}

				});

				// Only one floating window is kept. Any open one is closed before the trade window
				// replaces it.
				if (chatWindow != null)
					chatWindow.close();

				chatWindow = new FloatingWindow(WinterSun.this, "trade", "Trade("
						+ player2.getName() + ")", (int) (350 * scale),
						(int) (620 * scale), new Runnable() {
							// When the window closes, character details are sent and the field is
							// cleared, so the next trade builds a fresh window.
							@Override
							public void run() {
								EventBus.getDefault().A(inventory2);
								connection.sendCharacterDetails();
								chatWindow = null;
							}
						}, true);

				inventoryView = new ItemView(WinterSun.this, 64);
				TextView receiveText = new TextView(WinterSun.this);
				receiveText.setTypeface(gameTypeface);

				receiveText.setText("Receiving:");
				receiveText.setTextSize(15);
				receiveText.setTextColor(Color.BLACK);

				itemNameView = new TextView(WinterSun.this);
				itemNameView.setTypeface(gameTypeface);
				itemNameView.setTextSize(13);
				itemNameView.setTextColor(Color.DKGRAY);

				TextView giveText = new TextView(WinterSun.this);
				giveText.setTypeface(gameTypeface);

				giveText.setText("Giving:");
				giveText.setTextSize(15);
				giveText.setTextColor(Color.BLACK);

				itemSubText.setTypeface(gameTypeface);

				itemSubText.setTextSize(13);
				itemSubText.setTextColor(Color.DKGRAY);
				LinearLayout receivePanel = new LinearLayout(WinterSun.this);
				receivePanel.setLayoutParams(new LinearLayout.LayoutParams(
						(int) (170 * scale), (int) (300 * scale)));
				receivePanel.setOrientation(LinearLayout.VERTICAL);

				receivePanel.addView(receiveText);
				receivePanel.addView(inventoryView);
				receivePanel.addView(itemNameView);

				LinearLayout itemSelector = new LinearLayout(WinterSun.this);
				itemSelector.setOrientation(LinearLayout.HORIZONTAL);
				itemSelector.setGravity(Gravity.CENTER);
				itemSelector.addView(decreaseButton);

				itemSelector.addView(inventoryItem);
				itemSelector.addView(confirmButton);

				LinearLayout givePanel = new LinearLayout(WinterSun.this);
				givePanel.setLayoutParams(new LinearLayout.LayoutParams(
						(int) (170 * scale), (int) (300 * scale)));
				givePanel.setOrientation(LinearLayout.VERTICAL);

				givePanel.addView(giveText);
				givePanel.addView(itemSelector);
				givePanel.addView(itemSubText);

				TextView itemListText = new TextView(WinterSun.this);
				itemListText.setText("Inventory:");
				itemListText.setTypeface(gameTypeface);
				itemListText.setTextSize(15);
				itemListText.setTextColor(Color.BLACK);
				itemListText.setGravity(Gravity.BOTTOM);

				LinearLayout acceptPanel = new LinearLayout(WinterSun.this);
				acceptPanel.setOrientation(LinearLayout.HORIZONTAL);
				acceptPanel.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				acceptPanel.addView(acceptTradeBox);
				acceptPanel.addView(acceptStatus);

				LinearLayout tradeBox = new LinearLayout(WinterSun.this);
				tradeBox.setOrientation(LinearLayout.HORIZONTAL);
				tradeBox.addView(givePanel);
				tradeBox.addView(receivePanel);

				LinearLayout layout = new LinearLayout(WinterSun.this);
				layout.setOrientation(LinearLayout.VERTICAL);

				layout.addView(tradeBox);
				layout.addView(acceptPanel);
				layout.addView(itemListText);
				layout.addView(inventory2.getView());

				ScrollView scroller = new ScrollView(WinterSun.this);
				scroller.setLayoutParams(new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				scroller.addView(layout);
				scroller.setFillViewport(true);

				chatWindow.setContentView(scroller);

				chatWindow.show2();

			}

		});

	}

	@SuppressWarnings("unused")
	@Subscribe
	public void listenToChat(CharacterUpdateEvent event) {
		// listen for global chat

		if (event.getType().equals("@%^-_ tabGlobal")) {

			ChatPanel chat = ChatPanel.getInstance();

			// While the chat panel is missing or detached, chatIndex counts the global messages
			// that have not been seen. Attaching the panel resets it to 0.
			if (chat == null || chat.isAttached() == false) {
				// chat panel not attached
				chatIndex++;
				updateStateIcon(false);
			} else {
				chatIndex = 0;
				updateStateIcon(false);
			}
		}

	}
	
	public void changeMap(final MapLink mapLink) {
		changingMap = true;
		getMapView().setChangingMap(true);
		handler.post(new Runnable() {
			public void run() {
				try {
					// Any earlier area dialog is dismissed first, so repeated map changes never
					// stack dialogs. A failed dismiss is ignored.
					if (areaDialog!=null) {
						try {
							areaDialog.getDialog().dismiss();
						} catch (Throwable t) {

						}
					}
					areaDialog = new DialogHolder(WinterSun.this, "Changing area",
						"Changing map, please wait....", null, true);
					areaDialog.setCancelable(false);					
					showDialogWithoutNavBar(WinterSun.this, areaDialog.getDialog());
					connection.getPlayer().targetX = -1;
					connection.getPlayer().targetY = -1;
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}
		});
		
		// wait for the map view, at most 25 tries
		int c=25;
		while(getMapView().isRendererReady()) {
			try {
				if (c--<=0)
					break;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			}
		}

		// Movement stops before the change-map request is sent, and the target was reset to -1
		// above, so the player does not keep walking toward an old target.
		stopUserMovement();
		connection.sendChangeMap(mapLink);
	}
	

	public synchronized void showWaitDialog(final String reason) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {					
					// At most one wait dialog is kept, and each call replaces the previous one.
					// Cancelling it does nothing extra.
					if (dialogWindow!=null) {
						dialogWindow.getDialog().dismiss();
					}
					dialogWindow = new DialogHolder(WinterSun.this, "Please wait...", reason,
						null, true);

					showDialogWithoutNavBar(WinterSun.this, dialogWindow.getDialog());
					dialogWindow.getDialog().setOnCancelListener(
							new OnCancelListener() {
								public void onCancel(DialogInterface dialog) {

								}
							});
				} catch (Throwable t) {
					DebugLog.logError(t);
				}
			}

		});

	}

	public final Point getLastPosition() {
		return dragPoint;
	}

	public void handleItemAction(Actor actor,
			final ItemGroup item, Runnable execAfterFinish) {
		connection.requestRecord(item,execAfterFinish);
	}

	public void handleTradeRequest(Actor player) {

		// With the "cancelTrade" preference set, every request is declined at once by sending
		// false, and no dialog is shown.
		if (getBoolPref("cancelTrade", false)) {
			getConnection().sendBoolFlag(false);
			return;
		}
		handler.post(new TradeRequestDialog(this, player));

	}
	
	public final Item getSelectedItem() {
		return dragTarget;
	}

	public void startNpcDialog(NPC npc) {
		showWaitDialog("...");
		connection.requestCharacterInfo(npc, new NpcRefreshTask(this, npc));
	}

	
	public void selectItem(Item slot) {
		awaitingSelection = false;
		Player player = GameWorld.getInstance().getLocalPlayer();		
		dragTarget = slot;
		itemSelected = true;
		// The drag point is the local player's position at the moment of selection, truncated to
		// whole pixels.
		dragPoint = new Point((int) player.posX, (int) player.posY);
	}

	@Override
	public void onCancel(DialogInterface arg0) {

		// The dialog is hidden rather than dismissed, so the same holder can be shown again.
		if (dialog != null)
			dialog.getDialog().hide();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshLayout();
		

		// The screen size is sent 300 ms later, after refreshLayout() above. The null check covers
		// a static connection that has not been set yet.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					GameView g = gameView;					
					if (connection!=null)
						connection.sendScreenSize();
				
				} catch (Throwable t) {
					DebugLog.logError(t);
				}

			}
		}, 300);
		
	}

}
