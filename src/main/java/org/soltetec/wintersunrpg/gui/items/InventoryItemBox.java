/*
 * A quick-use slot in a row of inventory buttons that takes items by drag and drop and remembers
 * its content in a string preference keyed by user id and slot index. A long click lifts the
 * current item into a drag started from the shared parent layout, empties this box and clears the
 * stored key. A drop on a box places the dragged Item there and stores its key. Clicking a filled
 * box uses the item, since usableOnClick is set, and an empty box ignores touches.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.item.Item;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.tile.TileLoader;
import org.soltetec.wintersunrpg.utils.BitmapDragShadowBuilder;

public class InventoryItemBox extends ItemBox implements View.OnDragListener {

    /**
     * Also returned by getId and used in the preference key.
     */
    protected final int slotIndex;
    /**
     * Screen scale taken from WinterSun, used to size the box and the drag shadow.
     */
    final float density2;
    /**
     * Part of the preference key; it stays 0 until setUserid is called.
     */
    protected long userid = 0;

    public InventoryItemBox(final Context context, final View relativeLayout, final int index) {
        super(context);
        WinterSun.getInstance();
        density2 = WinterSun.scale;

        setInventoryItem(true);
        slotIndex = index;
        // Clicks use the item, and items with tier 0 show as an empty box.
        usableOnClick = true;
        hideEmpty = true;
        // A 48 by 48 box in scaled units, with an 8-unit gap to the right and below.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams((int) (48 * density2), (int) (48 * density2));
        layoutparams.setMargins(0, 0, (int) (8 * density2), (int) (8 * density2));
        layoutparams.gravity = Gravity.RIGHT;

        setLayoutParams(layoutparams);
        setPadding(0, 0, 0, 0);
        setBackgroundDrawable(null);
        setDraggingActive(false);
        setOnDragListener(this);
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                try {
                    if (item != null) {
                        WinterSun win = WinterSun.getInstance();
                        win.setAllDraggingActive(true);
                        // Kept before the field is cleared so it can travel as the drag's local
                        // state.
                        Item item2 = item;
                        ClipData data = ClipData.newPlainText(item2.getKey(), item.getDisplayName());
                        BitmapDragShadowBuilder shadowBuilder = new BitmapDragShadowBuilder(TileLoader.loadTileScaled("tiles", item.getItemId(), false, (int) (96 * density2), (int) (96 * density2)).bitmap);
                        // Drag events on the parent layout go to WinterSun.
                        relativeLayout.setOnDragListener(win);
                        item = null;
                        setItemAnimated(null);
                        relativeLayout.startDrag(data, shadowBuilder, item2, 0);

                        itemView.setBackgroundResource(R.drawable.defaultdial);
                        // Clears this slot's stored key; index has the same value as slotIndex.
                        WinterSun.getInstance().setStringPref("button-" + userid + "-" + index, "");
                        return true;
                    }
                } catch (Throwable e) {
                    DebugLog.logError(e);
                }
                // Returning false for an empty box or after a failure leaves the long click
                // unconsumed.
                return false;

            }
        });
    }

    @Override
    public int getId() {
        return slotIndex;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        // The highlight follows the drag onto this box and is reset when the drag leaves.
        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
            itemView.setBackgroundResource(R.drawable.selecteddial);
        } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            itemView.setBackgroundResource(R.drawable.defaultdial);
        }
        // Only drags that carry an Item as local state are acted on; returning true for every
        // event keeps this box receiving the drag's later events.
        if (event.getLocalState() instanceof Item) {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Item sourceItem = (Item) event.getLocalState();
                // A drop onto a filled box replaces its item with the swap animation.
                setItemAnimated(sourceItem);
                WinterSun.getInstance().setAllDraggingActive(false);
                WinterSun.getInstance().setStringPref("button-" + userid + "-" + slotIndex, sourceItem.getKey());
            }
        }

        return true;
    }


    @Override
    public boolean onDragEvent(DragEvent event) {


        return super.onDragEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Empty boxes ignore touches so they cannot be clicked.
        if (item == null) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The box stays visible in every case; outside a drag, it is clickable only while it holds an
     * item.
     */
    public void setDraggingActive(final boolean b) {
        if (b) {
            setVisibility(View.VISIBLE);
        } else {
            if (item != null) {
                setVisibility(View.VISIBLE);
                setClickable(true);
            } else {
                setVisibility(View.VISIBLE);
                setClickable(false);
            }
        }

        itemView.setBackgroundResource(R.drawable.defaultdial);

    }

    /**
     * Set the USERID before using - needed for events.
     */
    public void setUserid(long userid) {
        this.userid = userid;
    }

}
