package org.soltetec.wintersunrpg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.communications.callback.ItemDescriptionCallback;
import org.soltetec.wintersunrpg.gamestate.GameWorld;
import org.soltetec.wintersunrpg.gui.ChatPanel;
import org.soltetec.wintersunrpg.gui.components.ColorPickerButton;
import org.soltetec.wintersunrpg.gui.components.MiniButton;
import org.soltetec.wintersunrpg.gui.items.CountdownButton;
import org.soltetec.wintersunrpg.gui.items.EquipListPanel;
import org.soltetec.wintersunrpg.gui.items.InventoryItemBox;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.UiListenerBase;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * Main game activity. Several methods here post their view work to handler so they can be called
 * off the UI thread. showCraftingDialog and the account dialog's callbacks touch views directly
 * and must run on the UI thread.
 */
public class WinterSun extends Activity implements GestureDetector.OnGestureListener,
        DialogInterface.OnCancelListener, View.OnDragListener {
    public static final int DEFAULT_FLAG = 1;
    private static final String CHARACTER_SELECTION_TAB = "Character Selection";
    private static final String LOGOUT = "Logout";
    private static final String STORY_GUIDE_TAB = "Story/Guide";
    private static final String QUEST_JOURNAL_TAB = "Quest Journal";
    public static Paint defaultPaint2;
    private static Paint borderPaint2;
    /**
     * Multiplier for every pixel size built in code. With scale 2, the crafting window's 380 x 400
     * becomes 760 x 800 pixels.
     */
    public static float scale = 1F;
    public static Typeface typeface;
    static ServerConnection connection;
    Handler handler;
    private ItemView inventoryView;
    private GameView gameView;
    private TextView itemNameView;
    private EquipListPanel givingItems;
    private TextView acceptStatus;
    private Button decreaseButton;
    private Button confirmButton;
    private ImageButton chatButton;
    private CheckBox acceptTradeBox;
    private CountdownButton countdownButton;
    ColorPickerButton leftPanel;
    ColorPickerButton rightPanel;
    ColorPickerButton middlePanel;
    private ChatPanel chatPanel;
    private Timer refreshTimer;
    private SharedPreferences preferences;
    private FloatingWindow inventoryWindow;
    private PowerManager.WakeLock wakeLock;

    private FloatingWindow craftingDialog;

    private int level = 0;
    private String pendingMessage = "";
    private int chatIndex = 0;
    private ArrayList<InventoryItemBox> itemList = new ArrayList<>();
    private Actor selectedCharacter = null;
    private Rect bounds = new Rect();
    private boolean needsLayout = false;
    private HashMap<Long, Actor> charactersById = new HashMap<>();
    private boolean accountCreated = false;
    private ItemManager.Item selectedItem = null;
    private boolean dialogShowing = false;

    /**
     * Show a crafting dialog with a set of 'blanks' the user can place items into.
     */
    public void showCraftingDialog() {
        // Close the dialog if it is showing
        if (craftingDialog != null) {
            // Only one crafting window exists at a time. Reopening closes the old one first, so
            // its slots and listeners are dropped.
            craftingDialog.close();
            craftingDialog = null;
        }
        // The close callback clears the field, so a later call does not close an already closed
        // window.
        craftingDialog = new FloatingWindow(this, "craftingDialog", "Crafting", (int) (380 * scale), (int) (400 * scale), new Runnable() {
            @Override
            public void run() {
                craftingDialog = null;
            }
        }, true);

        // A 3x3 grid of input slots. The click listeners capture this array, and they only fire
        // after the loop below has filled every entry.
        ItemView[] slots = new ItemView[9];

        ImageView image = new ImageView(this);
        image.setImageBitmap(TileLoader.loadTileScaled("tiles", 5079, false, (int) (36 * scale), (int) (36 * scale)).bitmap);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setPadding((int) (15 * scale), (int) (15 * scale), (int) (15 * scale), (int) (15 * scale));

        final ItemView resultView = new ItemView(this);
        final MiniButton recipesButton = new MiniButton(this);
        recipesButton.setText("Recipies");
        recipesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showRecipes();
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }
            }
        });


        final MiniButton makeButton = new MiniButton(this);
        makeButton.setText("Make!");
        makeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    bounce(makeButton);


                    // Send the check to server
                    String[] strings = new String[9];
                    // Each slot produces exactly one entry, so position is kept. Keys in slots 0
                    // and 4 give [k0, null, null, null, k4, null, null, null, null]. Empty slots
                    // must stay null rather than be skipped.
                    int index = 0;
                    for (ItemView slot : slots) {
                        if (slot.getItem() != null) {
                            strings[index] = slot.getItem().getKey();
                            index++;
                        } else
                            strings[index++] = null;
                    }

                    // The wait dialog goes up before the request is sent, so a fast reply cannot
                    // arrive before it exists.
                    showWaitDialog("Making item...");
                    getConnection().sendStrings(strings);
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }


            }
        });

        final TextView statusText = new TextView(this);
        statusText.setTypeface(WinterSun.typeface);
        statusText.setTextSize(12);
        statusText.setTextColor(Color.BLACK);


        // Assigned at i == 0 before first use, so it is never null at addView below.
        LinearLayout column = null;

        LinearLayout craftingColumn = new LinearLayout(this);
        craftingColumn.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 9; i++) {
            ItemView slot = new ItemView(this);
            slot.setDontDrawNumbers(true);
            slots[i] = slot;
            // Every third slot starts a new horizontal row. i = 0, 3 and 6 give three rows of
            // three.
            if (i % 3 == 0) {
                column = new LinearLayout(this);
                column.setOrientation(LinearLayout.HORIZONTAL);
                craftingColumn.addView(column);
            }

            slot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // selectedItem may be null, which empties the slot. The whole grid is then
                        // sent so the server can describe the result. The callback fills
                        // resultView and statusText and updates makeButton.
                        slot.setItem(selectedItem);
                        String[] strings = new String[9];
                        int index = 0;
                        for (ItemView slot2 : slots) {
                            if (slot2.getItem() != null) {
                                strings[index] = slot2.getItem().getKey();
                                index++;
                            } else
                                strings[index++] = null;
                        }

                        getConnection().sendStringArray(strings, new ItemDescriptionCallback(resultView, makeButton, statusText));

                        // Returns straight after the request; only a thrown error reaches the
                        // logging below.
                        return;
                    } catch (Throwable ex) {
                        DebugLog.logError(ex);
                    }


                }
            });

            // Long press empties the slot and asks for a fresh result preview with the same grid
            // encoding as a click.
            slot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    slot.setItem(null);
                    String[] strings = new String[9];
                    int index = 0;
                    for (ItemView slot2 : slots) {
                        if (slot2.getItem() != null) {
                            strings[index] = slot2.getItem().getKey();
                            index++;
                        } else
                            strings[index++] = null;
                    }


                    getConnection().sendStringArray(strings, new ItemDescriptionCallback(resultView, makeButton, statusText));
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and refill the slot.
                    return true;
                }
            });

            column.addView(slot);
        }


        // The result item view and its status text


        LinearLayout resultPanel = new LinearLayout(this);
        resultPanel.setOrientation(LinearLayout.VERTICAL);
        resultPanel.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
        resultPanel.setGravity(Gravity.CENTER);
        resultPanel.addView(resultView);
        resultPanel.addView(statusText);

        LinearLayout crafting = new LinearLayout(this);
        crafting.setOrientation(LinearLayout.HORIZONTAL);
        crafting.addView(craftingColumn);
        crafting.addView(image);
        crafting.addView(resultPanel);

        TextView inventoryTitle = new TextView(this);
        inventoryTitle.setTypeface(WinterSun.typeface);
        inventoryTitle.setTextSize(14);
        inventoryTitle.setText("Inventory");

        // Selecting an item in the inventory list highlights every slot as a drop target. Clearing
        // the selection restores the plain background. The choice is kept in selectedItem for the
        // next slot click.
        final EquipListPanel equipListPanel = new EquipListPanel(this, new UiListenerBase() {
            @Override
            public void handle(ItemManager.Item item) {
                // Highlight all slots while an item is selected
                if (item != null) {
                    for (ItemView slot2 : slots) {
                        slot2.setBackgroundResource(R.drawable.innerpatch_available);
                    }
                } else {
                    for (ItemView slot2 : slots) {
                        slot2.setBackgroundResource(R.drawable.innerpatch);
                    }
                }

                selectedItem = item;

            }
        }, true, 7, true, false);

        LinearLayout layout = new LinearLayout(this);
        // Content width 350 * scale, inside the 380 * scale window.
        layout.setLayoutParams(new LinearLayout.LayoutParams((int) (350 * scale), LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(crafting);

        LinearLayout bottomButtonPanel = new LinearLayout(this);
        bottomButtonPanel.setOrientation(LinearLayout.HORIZONTAL);
        bottomButtonPanel.addView(recipesButton);
        bottomButtonPanel.setPadding(0, (int) (10 * scale), 0, (int) (5 * scale));

        // Fixed 120 * scale gap that keeps the Recipes and Make buttons apart.
        View spacer = new LinearLayout(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams((int) (120 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        bottomButtonPanel.addView(spacer);
        bottomButtonPanel.addView(makeButton);
        bottomButtonPanel.setGravity(Gravity.CENTER_HORIZONTAL);


        layout.addView(bottomButtonPanel);


        layout.addView(inventoryTitle);
        layout.addView(equipListPanel.getView());

        craftingDialog.setContentView(layout);

        craftingDialog.show();
    }

    /**
     * Set the item to show in the default inventory window
     */
    public void setDetailItem(final ItemManager.Item item) {
        // Posted so callers on any thread can use it. It does nothing while no inventory view has
        // been created.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inventoryView != null) {
                    inventoryView.setItem(item);
                    setItemDescription(itemNameView, item, true, true);
                }
            }

        });
    }

    /**
     * Begin the selected character actions
     */
    public void beginCharacterAction() {

        // Only claims the target when none is selected, so an existing target is never replaced.
        // The start request is sent in both cases. Nothing happens without a selected character.
        GameWorld gw = GameWorld.getInstance();
        Actor character = selectedCharacter;
        if (character != null) {
            // Update the world
            // Set the stage as starting for this character.
            if (gw.getSelectedTarget() == null) {
                countdownButton.setBackgroundResource(R.drawable.activedial);
                gw.setSelectedTarget(character);
            }
            connection.sendCharacterStart(character);
        }
    }

    /**
     * Returns if sidebar is open or not
     *
     * @return true if the player has the sidebar open
     */
    public boolean isSidebarOpen() {
        return needsLayout;
    }

    /**
     * Show the create account dialog
     */
    public void showCreateAccountDialog() {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                final EditText usernameBox = new EditText(WinterSun.this);
                final EditText passwordBox = new EditText(WinterSun.this);
                final EditText passwordConfirmBox = new EditText(WinterSun.this);
                final EditText email = new EditText(WinterSun.this);

                // Guest names are not offered as the new account name; the box starts empty
                // instead.
                String userName = preferences.getString("username", "");
                if (userName.startsWith("Guest-"))
                    userName = "";

                // The length filter enforces the 10 character limit promised in label1.
                usernameBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new LoginFilter.UsernameFilterGMail()});
                usernameBox.setText(userName);
                passwordBox.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordConfirmBox.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

                email.setText("");

                TextView label1 = new TextView(WinterSun.this);
                TextView label2 = new TextView(WinterSun.this);
                TextView label3 = new TextView(WinterSun.this);
                TextView label4 = new TextView(WinterSun.this);
                label4.setText("Email Address (for password recovery)");
                label4.setTextColor(Color.BLACK);
                label1.setText("Player name (10 characters max)");
                label1.setTextColor(Color.BLACK);
                label2.setText("Password");
                label2.setTextColor(Color.BLACK);
                label3.setText("Password (Confirm)");
                label3.setTextColor(Color.BLACK);

                passwordBox.setTransformationMethod(new PasswordTransformationMethod());
                passwordConfirmBox.setTransformationMethod(new PasswordTransformationMethod());

                final DialogHolder dialogHolder = new DialogHolder(WinterSun.this, "Create Account", "Please enter the requested information to create your account. An activation link will be sent via email", null, false);

                DragLinearLayout inputPanel = new DragLinearLayout(WinterSun.this);
                inputPanel.setOrientation(LinearLayout.VERTICAL);
                inputPanel.addView(label4);
                inputPanel.addView(email);
                inputPanel.addView(label1);
                inputPanel.addView(usernameBox);
                inputPanel.addView(label2);
                inputPanel.addView(passwordBox);
                inputPanel.addView(label3);
                inputPanel.addView(passwordConfirmBox);

                DragLinearLayout layoutH = new DragLinearLayout(WinterSun.this);
                layoutH.setOrientation(LinearLayout.VERTICAL);
                ScrollView scrollView = new ScrollView(WinterSun.this);
                layoutH.addView(inputPanel);
                scrollView.addView(layoutH);
                dialogHolder.addContent(scrollView);


                Button createBtn = new Button(WinterSun.this);
                createBtn.setText("Create");
                createBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The dialog is dismissed before the preferences are written and the
                            // create thread started.
                            dialogHolder.getDialog().dismiss();
                            SharedPreferences.Editor editor = preferences.edit();

                            // Save the username and password.
                            editor.putString("username", usernameBox.getText().toString());
                            editor.putString("password", passwordBox.getText().toString());
                            editor.putString("email", email.getText().toString());
                            accountCreated = true;
                            // commit writes synchronously, so the values are stored before
                            // startCreateAccountThread is called.
                            editor.commit();
                            connection.startCreateAccountThread();
                        } catch (Throwable ex) {
                            DebugLog.logError(ex);
                        }
                    }
                });

                layoutH.addView(createBtn);


                dialogHolder.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any way of closing the dialog other than Create goes back to the login
                        // dialog.
                        if (!accountCreated)
                            showLoginDialog(null);
                    }
                });
                // Reset on every build, so a previous account creation does not suppress the login
                // fallback for this dialog.
                accountCreated = false;
                showDialogWithoutNavBar(WinterSun.this, dialogHolder.getDialog());
            }
        };
        handler.post(run);
    }

    /**
     * Trade accepted or not accepted (dialog change state)
     */
    public void setTradeAccepted(final boolean b) {
        // Set immediately on the calling thread; the views only change when the posted runnable
        // runs.
        dialogShowing = b;
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Giving items, confirm and decrease stay usable only while the other trader has
                // not accepted and the local accept box is unchecked.
                givingItems.getView().setClickable(!b && !acceptTradeBox.isChecked());
                confirmButton.setEnabled(!b && !acceptTradeBox.isChecked());
                decreaseButton.setEnabled(!b && !acceptTradeBox.isChecked());

                if (b) {
                    acceptStatus.setTextColor(Color.rgb(0, 128, 0));
                    acceptStatus.setText("Trader accepts");
                } else {
                    acceptStatus.setTextColor(Color.DKGRAY);
                    acceptStatus.setText("Not yet accepted");
                }

            }
        });
    }

    /**
     * Rest the character.
     */
    public void endCharacterAction() {
        // Same target rule as beginCharacterAction, but sends a rest request instead of a start.
        GameWorld gw = GameWorld.getInstance();
        Actor character = selectedCharacter;
        if (character != null) {
            // Update the world
            // Set the stage as starting for this character.
            if (gw.getSelectedTarget() == null) {
                countdownButton.setBackgroundResource(R.drawable.activedial);
                gw.setSelectedTarget(character);
            }
            connection.sendCharacterRest(character);
        }
    }


    public boolean hasEntityId(int id) {
        // Entity ids are the keys of the current map configuration's entity map.
        return gameView.mapConfig.entities.containsKey(id);
    }

    /**
     * Animate the button
     */
    public void wiggleButton(final ImageButton button) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Animation hyperspaceJump = AnimationUtils.loadAnimation(WinterSun.this, R.anim.wiggle);
                button.startAnimation(hyperspaceJump);
            }
        });

    }

    /**
     * Try to select this character and show options
     */
    public void trySelectCharacter(Actor character) {
        try {
            // This local shadows the selectedCharacter field and holds whatever
            // getSelectedCharacter returns.
            Actor selectedCharacter = getSelectedCharacter();
            Actor player = connection.getPlayer();

            // The larger screen dimension, never below 10. A 1080 x 1920 screen gives 1920.
            int availWidth = Math.max(Math.max(GameView.getGameView().screenHeight, GameView.getGameView().screenWidth), 10);
            // Actions are shown when nothing is selected, or when the selected character is
            // farther from the player than availWidth. A null player throws and is only logged.
            if (selectedCharacter == null || AppUtils.distance(selectedCharacter.getX(), selectedCharacter.getY(), player.getX(), player.getY()) > availWidth) {

                showTargetActions(character);
            }
        } catch (Throwable ex) {
            DebugLog.logError(ex);
        }
    }

    public boolean isCharacterLoaded(Actor character) {
        // Looked up by id, so a different Actor instance with the same id counts as loaded.
        return charactersById.containsKey(character.getId());
    }

    /**
     * Enable drag for all inventory views.
     */
    public void setAllDraggingActive(boolean active) {

        for (InventoryItemBox b : itemList) {
            b.setDraggingActive(active);
        }
    }

    /**
     * Wiggle the chat button while the chat panel is hidden
     */
    public void wiggleMenuButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Wiggles only while the chat panel exists and is hidden. It does nothing before
                // the chat panel is created.
                if (chatPanel != null && chatPanel.getPanelView().getVisibility() != View.VISIBLE) {
                    Animation hyperspaceJump = AnimationUtils.loadAnimation(WinterSun.this, R.anim.wiggle);
                    chatButton.startAnimation(hyperspaceJump);
                }
            }
        });
    }

    /**
     * Show the player's "Resurrect" button dialog
     */
    public void showResurrectDialog(boolean dead) {

        if (inventoryWindow != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    inventoryWindow.close();
                    inventoryWindow = null;
                }
            });
        }

        // When not dead, this call only closes an open window.
        if (!dead)
            return;

        // Reuses the inventoryWindow field. The close callback clears it so the next call does not
        // close it again.
        inventoryWindow = new FloatingWindow(WinterSun.this, "resurrect", "Revive?", (int) (250 * WinterSun.scale), (int) (100 * WinterSun.scale), new Runnable() {
            @Override
            public void run() {
                inventoryWindow = null;
            }
        }, false);

        Button resurrectButton = new Button(this);
        resurrectButton.setText("Click to Resurrect");
        resurrectButton.setTextSize(10);
        resurrectButton.setTypeface(typeface);
        resurrectButton.setBackgroundResource(R.drawable.innerpatchbg);
        resurrectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Resurrecting requests a disconnect from the server, then closes this window
                    // on the UI thread.
                    connection.requestDisconnect();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            inventoryWindow.close();

                        }
                    });
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }
            }
        });


        inventoryWindow.setContentView(resurrectButton);

        // Showing is posted to the UI thread, and any error it throws is logged rather than
        // propagated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    inventoryWindow.show();
                } catch (Throwable ex) {
                    DebugLog.logError(ex);
                }
            }
        });
    }

    public boolean isDisconnected() {
        return !connection.isStopped();
    }

}
