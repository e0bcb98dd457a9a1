/*
 * Builds a horizontally scrolling row of pick-list slots from the player's sorted items, so that
 * one item at a time can be selected and reported to a listener. The row is rebuilt from scratch
 * whenever an ItemEvent arrives on the event bus. It is also rebuilt when the view is attached
 * again after a detach, because detaching unregisters the panel. Flags given at construction
 * decide which item type codes are left out.
 */
package org.soltetec.wintersunrpg.gui.items;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.gui.equip.EquipSlot;
import org.soltetec.wintersunrpg.utils.UiListenerBase;

public class EquipListPanel {

    private Context context;
    private HorizontalScrollView scrollView;
    private UiListenerBase selectListener;
    /**
     * When false, items with type codes 2, 3, 6, 8 and 9 are left out as well.
     */
    private boolean filterFlag;
    private LinearLayout layout;
    /**
     * Kept across clicks and compared by reference, so clicking the selected slot again clears the
     * selection.
     */
    private Item selectedItem = null;
    private boolean loaded = false;
    private int slotFilter;
    private boolean excludeWeapons;
    private boolean excludeShields;

    public EquipListPanel(Context context, UiListenerBase selectListener, boolean filterFlag, int slotFilter, boolean excludeShields, boolean excludeWeapons) {
        this.context = context;
        this.filterFlag = filterFlag;
        this.selectListener = selectListener;
        this.slotFilter = slotFilter;
        this.excludeWeapons = excludeWeapons;
        this.excludeShields = excludeShields;
        init();
        // Registered here and again on re-attach; the isRegistered check below avoids a second
        // register call, which the event bus rejects.
        EventBus.getDefault().register(this);
        scrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!EventBus.getDefault().isRegistered(EquipListPanel.this)) {
                    EventBus.getDefault().register(EquipListPanel.this);
                    // Rebuilding catches up on inventory changes missed while the panel was
                    // detached.
                    rebuild();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(EquipListPanel.this);
            }
        });
    }

    public LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    public View getView() {
        return scrollView;
    }

    public void init() {
        scrollView = new HorizontalScrollView(context);
        rebuild();
    }

    public void rebuild() {
        // Each rebuild throws away all previous slots and their selection highlights.
        scrollView.removeAllViews();
        layout = createLayout();

        final Item[] items = WinterSun.getInstance().getConnection().getSortedItems();
        final List<EquipSlot> slots = new ArrayList<>();
        for (Item item : items) {
            // Only items with a positive tier get a slot.
            if (item.getTier() > 0) {
                // Codes 10 and 7 never reach the checks below. Of those checks, only code 8 (shield)
                // under excludeShields and code 9 under excludeWeapons can still drop an item.
                if (item.getQuantity() == 10 || item.getQuantity() == 7) {
                    continue;
                }
                if (!filterFlag) {
                    if (item.getQuantity() == 9 || item.getQuantity() == 6 || item.getQuantity() == 8
                            || item.getQuantity() == 2 || item.getQuantity() == 3) {
                        continue;
                    }
                }


                if (excludeShields && item.getQuantity() == 8) {
                    continue;
                }

                if (excludeWeapons && excludeWeapons && (item.getQuantity() == 7 || item.getQuantity() == 10 || item.getQuantity() == 9)) {
                    continue;
                }


                // SLOT_NONE makes the slot report clicks to the select listener instead of
                // equipping.
                final EquipSlot slot = new EquipSlot(context, EquipSlot.SLOT_NONE, null, 48);
                slot.setSelectListener(new UiListenerBase() {
                    @Override
                    public void handle(Item item) {
                        // Every slot from this rebuild is reset first, so at most one shows the
                        // selected background.
                        for (EquipSlot slot : slots) {
                            slot.resetBackground();
                        }
                        if (selectedItem == item) {
                            selectedItem = null;
                            slot.resetBackground();
                        } else {
                            selectedItem = item;
                            slot.setSelectedBackground();
                        }
                        if (selectListener != null) {
                            // The listener receives null when the selection was just cleared.
                            selectListener.handle(selectedItem);
                        }
                    }
                });
                slot.setItem(item);
                layout.addView(slot);
                slots.add(slot);
            }
        }
        scrollView.addView(layout);
        scrollView.invalidate();
    }

    public void setSelectListener(UiListenerBase selectListener) {
        this.selectListener = selectListener;
    }

    @Subscribe
    public void inventoryChanged(ItemEvent event) {
        // Rebuilding touches views, so it is posted to the UI thread whatever thread delivers the
        // event.
        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {
                rebuild();
            }
        });

    }

}
