/*
 * A row showing an item's icon beside its name and count, which refreshes and animates when the
 * inventory changes. Item changes go through setItemAnimated, which chooses a drop-in, a swap
 * animation run by DropAnimationRunner and DropAnimationListener, or a plain update; updateItem
 * does the view work on the UI thread. A click either opens the item's details or, for boxes that
 * set usableOnClick, asks the server to use the item. Each box listens for ItemEvent while
 * attached.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.item.Item;
import app.item.StorageKind;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.utils.DragLinearLayout;
import org.soltetec.wintersunrpg.utils.OscillatingInterpolator;

public class ItemBox extends DragLinearLayout {
    protected TextView label;
    protected ItemView itemView;
    protected Item item;
    protected Context context;
    protected float density = 1.0f;
    /**
     * Subclasses set this so a click uses the item instead of showing its details.
     */
    protected boolean usableOnClick = false;
    /**
     * When set, an item with tier 0 is treated as no item.
     */
    protected boolean hideEmpty = false;
    /**
     * Selects the INVENTORY storage kind for the details view instead of GENERIC.
     */
    private boolean inventoryMode = false;


    public ItemBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        init();
    }

    public ItemBox(Context context) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        init();
    }

    public ItemBox(Context context, Item item) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        this.item = item;
        init();
    }

    public void init() {

        setLongClickable(true);
        setOrientation(LinearLayout.HORIZONTAL);


        itemView = new ItemView(context);
        label = new TextView(context);
        label.setTextColor(Color.BLACK);
        label.setTypeface(WinterSun.gameTypeface);
        // The constructor that takes an Item sets the field before init, so the view and label are
        // filled here.
        if (item != null) {
            updateItem(item);
        }

        addView(itemView);
        addView(label);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!usableOnClick) {
                    StorageKind type = StorageKind.GENERIC;
                    if (inventoryMode) {
                        type = StorageKind.INVENTORY;
                    }
                    WinterSun.getInstance().showItemDetails(item, type);
                } else {
                    useItem();
                }
            }
        });

        // Register with the event bus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init has already registered once; the check avoids a second registration, which the
        // event bus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Three cases. Going from empty to filled updates first and then plays bouncedrop. Going from
     * filled to a different item defers the update to the end of a bounceout through
     * DropAnimationRunner. Anything else, such as the same item or clearing to null, updates at
     * once. For example, replacing a sword with a shield keeps showing the sword until the exit
     * animation ends.
     */
    public void setItemAnimated(final Item newItem) {
        synchronized (this) {
            if (item == null && newItem != null) {
                updateItem(newItem);
                WinterSun.getInstance().postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Animation a = AnimationUtils.loadAnimation(context, R.anim.bouncedrop);
                        startAnimation(a);
                    }
                });
            } else if (item != null && newItem != null && !item.equals(newItem)) {
                WinterSun.getInstance().postOnUi(new DropAnimationRunner(this, newItem));
            } else {
                updateItem(newItem);
            }
        }

    }

    public void updateItem(final Item newItem) {
        // With hideEmpty set, an item whose tier has dropped to 0 empties the box.
        if (hideEmpty && newItem != null && newItem.getTier() == 0) {
            item = null;
        } else {
            item = newItem;
        }
        // Copied to a local so the posted runnable shows this call's item even if the field
        // changes before it runs.
        final Item item = this.item;

        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {

                itemView.setItem(item);
                if (item != null) {
                    String num = "";
                    // A tier of 3 gives the label "Name (x3)", while a tier of 1 shows the name
                    // alone followed by a space.
                    if (item.getTier() > 1) {
                        num = "(x" + item.getTier() + ")";
                    }

                    label.setText(item.getDisplayName() + " " + num);
                } else {
                    label.setText("");
                }

                postInvalidate();
            }
        });

    }

    public void useItem() {
        // Empty boxes and items with tier 0 are ignored.
        if (item != null && item.getTier() > 0) {
            // Type codes 11 and 13 go to selectItem instead of being used right away.
            if (item.getQuantity() == 11 || item.getQuantity() == 13) {
                WinterSun.getInstance().selectItem(item);
                return;
            }

            WinterSun.getInstance().showWaitDialog("Using item...");
            final ServerConnection connection = WinterSun.getInstance().getConnection();
            if (!connection.useItem(item, new Runnable() {
                @Override
                public void run() {
                    WinterSun.getInstance().postOnUi(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            })) {
                // The dialog is dismissed here only when connection.useItem returns false.
                WinterSun.getInstance().dismissDialog2();
            }

        }
    }


    @Subscribe
    public void inventoryChanged(final ItemEvent event) {
        // Re-applies the current item; since it is either null or equal to itself, this always
        // takes the plain update path and refreshes the label.
        setItemAnimated(item);
        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {
                // Only the box that holds the event's item bounces.
                if (event.getItem() != null && event.getItem().equals(item)) {
                    Animation a = AnimationUtils.loadAnimation(context, R.anim.bounce);
                    OscillatingInterpolator bounceInterpolator = new OscillatingInterpolator(0.2, 10);
                    a.setInterpolator(bounceInterpolator);
                    startAnimation(a);
                }
            }
        });
    }

    public void setDontDrawNumbers(boolean dontDraw) {
        this.itemView.setDontDrawNumbers(dontDraw);
    }

    public void setInventoryItem(boolean state) {
        inventoryMode = state;
    }

}
