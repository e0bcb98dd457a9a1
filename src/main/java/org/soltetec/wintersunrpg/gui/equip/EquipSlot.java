/*
 * Shows one equipment slot and handles putting items into it and taking them out. A slot either
 * stands for a body position, named by the SLOT_ constants, or, with SLOT_NONE, acts as a plain
 * pick-list entry that reports its item to a select listener. For a body slot, the caller gives
 * each slot of a group the same pending item through setCurrentItems and setSourceItem.
 * updateBackground then highlights the slots where canEquip accepts that item, and a click runs
 * the level check and the bind checks in equipItem before the equip is sent to the server. Equips
 * and removals through swapItem both end in notifyEquipChanged, which posts an ItemEvent.
 */
package org.soltetec.wintersunrpg.gui.equip;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.item.Item;

import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.gui.items.ItemView;
import org.soltetec.wintersunrpg.utils.UiListenerBase;

public class EquipSlot extends ItemView {


    /**
     * Marks a pick-list entry rather than a body position; getSlotForType maps it to -1.
     */
    public static final int SLOT_NONE = -9999;
    /**
     * Body positions run from 0 to 13, and getSlotForType turns each into the type code an item
     * must carry in getQuantity().
     */
    public static final int SLOT_HEAD = 0;
    public static final int SLOT_SHOULDER_LEFT = 1;
    public static final int SLOT_NECK = 2;
    public static final int SLOT_SHOULDER_RIGHT = 3;
    public static final int SLOT_ARM_LEFT = 4;
    public static final int SLOT_CHEST = 5;
    public static final int SLOT_ARM_RIGHT = 6;
    public static final int SLOT_HAND_LEFT = 7;
    public static final int SLOT_TROUSERS = 8;
    public static final int SLOT_HAND_RIGHT = 9;
    public static final int SLOT_LEG_LEFT = 10;
    public static final int SLOT_LEG_RIGHT = 11;
    public static final int SLOT_FOOT_LEFT = 12;
    public static final int SLOT_FOOT_RIGHT = 13;
    /**
     * Runs after the built-in click handling, even when that handling threw, because the exception
     * is caught first.
     */
    private View.OnClickListener extraClickListener;
    private EquipSlot pressedSlot = null;

    /**
     * Item waiting to be placed; while it is null no equip is pending and the background stays
     * plain.
     */
    private Item sourceItem = null;
    private int slot;
    /**
     * Group of slots whose pending item is cleared together after an equip; while this is null,
     * updateBackground does nothing.
     */
    private EquipSlot[] currentItems;
    /**
     * Consulted only by SLOT_NONE slots, on click.
     */
    private UiListenerBase selectListener;
    /**
     * Callback passed to requestPlayerStats after each equip or removal.
     */
    private Runnable equipRunnable;

    /**
     * Uses a size of 48 and no select listener.
     */
    public EquipSlot(final Context context, final int slot) {
        this(context, slot, null, 48);
    }

    /**
     * Create an equip slot for the given slot index, with the given size passed on to the item view.
     */
    public EquipSlot(final Context context, final int slot, UiListenerBase selectListener, int size) {
        super(context, size);
        this.selectListener = selectListener;
        this.slot = slot;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Fetched up front, but only the equip branch uses it, to read the player's
                    // level.
                    ServerConnection connection = WinterSun.getInstance().getConnection();
                    // Pick-list entries report their item, which may be null, and never contact
                    // the server.
                    if (slot == SLOT_NONE) {
                        if (EquipSlot.this.selectListener != null) {
                            EquipSlot.this.selectListener.handle(getItem());
                        }
                        updateBackground();
                    } else {
                        // Nothing happens unless an item is pending and it fits this slot by both
                        // type code and name.
                        if (sourceItem != null && canEquip(sourceItem, EquipSlot.this)) {
                            // The item's getMaxStack value serves as the minimum player level;
                            // with a value of 10, a level 9 player gets the toast and nothing is
                            // sent.
                            if (connection.getPlayer().getLevel() >= sourceItem.getMaxStack()) {
                                // An occupied slot sends a removal for its current item, then
                                // equips the new one; both wait for equipItem's bind check.
                                equipItem(sourceItem, slot);
                                // Every slot in the group drops its pending item and repaints, so
                                // no slot stays highlighted; this runs as soon as equipItem
                                // returns.
                                for (EquipSlot s : currentItems) {
                                    DebugLog.logInfo("Clearing holders:" + s.getId());
                                    s.setSourceItem(null);
                                }
                                updateBackground();

                            } else {
                                WinterSun.getInstance().showToast("Not the required level to use this item");
                            }
                        }
                    }
                } catch (Throwable e) {
                    DebugLog.logError(e);
                }
                if (extraClickListener != null) {
                    extraClickListener.onClick(v);
                }
            }
        });

    }

    // Maps a slot to the item type code that fits into it
    public static final int getSlotForType(int quantity) {
        // Worked values: SLOT_HEAD (0) and every arm, leg, foot, shoulder, chest or trousers slot
        // give 5, both hand slots give 1, SLOT_NECK (2) gives 4, and SLOT_NONE or any other number
        // gives -1. The results reuse constant values, so SLOT_CHEST here just means code 5.
        switch (quantity) {
            case EquipSlot.SLOT_HEAD:
            case EquipSlot.SLOT_SHOULDER_LEFT:
            case EquipSlot.SLOT_SHOULDER_RIGHT:
            case EquipSlot.SLOT_ARM_LEFT:
            case EquipSlot.SLOT_CHEST:
            case EquipSlot.SLOT_ARM_RIGHT:
            case EquipSlot.SLOT_FOOT_LEFT:
            case EquipSlot.SLOT_FOOT_RIGHT:
            case EquipSlot.SLOT_LEG_LEFT:
            case EquipSlot.SLOT_LEG_RIGHT:
            case EquipSlot.SLOT_TROUSERS:
                return EquipSlot.SLOT_CHEST;
            case EquipSlot.SLOT_HAND_LEFT:
            case EquipSlot.SLOT_HAND_RIGHT:
                return 1;
            case EquipSlot.SLOT_NECK:
                return EquipSlot.SLOT_ARM_LEFT;
            default:
                return -1;
        }
    }

    /**
     * Applies two gates: the item's getQuantity() code must equal getSlotForType of the slot, and
     * then its display name must contain a keyword tied to that exact slot. Matching is a
     * case-sensitive substring search, so a code-5 item named "Iron Leg Plate" passes on
     * SLOT_LEG_LEFT (10) and SLOT_LEG_RIGHT (11) but fails on SLOT_CHEST (5). A name with no
     * keyword always gives false.
     */
    public static final boolean canEquip(final Item item, final EquipSlot eslot) {
        if (getSlotForType(eslot.getSlot()) != item.getQuantity()) {
            // Not even a vaguely similar item type
            return false;
        }

        int slot = eslot.getSlot();
        String name = item.getDisplayName();
        if (item.getDisplayName().contains("Cloak") || item.getDisplayName().contains("Neck")) {
            if (slot == EquipSlot.SLOT_NECK) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Arm")) {
            if (slot == EquipSlot.SLOT_ARM_LEFT || slot == EquipSlot.SLOT_ARM_RIGHT) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Leg")) {
            if (slot == EquipSlot.SLOT_LEG_LEFT || slot == EquipSlot.SLOT_LEG_RIGHT) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Foot") || item.getDisplayName().contains("Boot")) {
            if (slot == EquipSlot.SLOT_FOOT_LEFT || slot == EquipSlot.SLOT_FOOT_RIGHT) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Shoulder")) {
            if (slot == EquipSlot.SLOT_SHOULDER_LEFT || slot == EquipSlot.SLOT_SHOULDER_RIGHT) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Helmet") || item.getDisplayName().contains("Hat")) {
            if (slot == EquipSlot.SLOT_HEAD) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Trousers")) {
            if (slot == EquipSlot.SLOT_TROUSERS) {
                return true;
            }
        }
        if (item.getDisplayName().contains("Chest")) {
            if (slot == EquipSlot.SLOT_CHEST) {
                return true;
            }
        }
        // Weapons, gloves and rings all fit either hand slot, and the first gate has already
        // required their type code to be 1.
        if (name.contains("Sword") || name.contains("Axe") ||
                name.contains("Mace") || name.contains("Wand") ||
                name.contains("Knife") || name.contains("Dagger") ||
                name.contains("Staff") || name.contains("Spear") ||
                name.contains("Lance") || name.contains("Cutlass") ||
                name.contains("Glove") || name.contains("Ring")

        ) {

            if (slot == EquipSlot.SLOT_HAND_LEFT || slot == EquipSlot.SLOT_HAND_RIGHT) {
                return true;
            }
        }
        // Shields share the hand slots with weapons.
        if (name.contains("Shield")) {

            if (slot == EquipSlot.SLOT_HAND_LEFT || slot == EquipSlot.SLOT_HAND_RIGHT) {
                return true;
            }
        }

        return false;
    }

    /**
     * The ItemEvent makes ItemBox and EquipListPanel subscribers refresh. The player stats are
     * requested only when an equip listener is set.
     */
    private void notifyEquipChanged() {
        EventBus.getDefault().post(new ItemEvent());
        if (equipRunnable != null) {
            WinterSun.getInstance().getConnection().requestPlayerStats(equipRunnable);
        }
    }

    public final EquipSlot[] getCurrentItems() {
        return currentItems;
    }

    public int getSlot() {
        return slot;
    }

    public void resetBackground() {
        setBackgroundResource(R.drawable.innerpatch);
    }

    /**
     * Reads this slot's pending sourceItem into previous at call time, so the deferred runnable
     * still has it after the click handler clears every pending item. The runnable first removes
     * any item already in the slot through swapItem, then shows the new item, sends the equip and
     * notifies. Binding rules on source: a tradeable item with no expiry asks for confirmation
     * first, a tradeable item with an expiry runs only when that value equals the player's id, and
     * a non-tradeable item runs at once.
     */
    public void equipItem(final Item source, final int slot) {
        final Item previous = this.sourceItem;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getItem() != null) {
                    swapItem(getItem());
                }
                WinterSun.getInstance().showWaitDialog("Equipping item...");
                ServerConnection sc = WinterSun.getInstance().getConnection();
                // The slot shows a copy straight away, before the server equip call.
                setItem(Item.copyOf(previous));
                sc.equipItem(previous, slot);
                notifyEquipChanged();
            }
        };
        if (source.isTradeable() && source.getExpiry() == null) {
            WinterSun.getInstance().showConfirmDialog(getContext(), r, null, "Bind equipment?", "Are you sure you want to bind this equipment to you?");
        } else if (source.isTradeable() && source.getExpiry() != null) {
            // A non-null getExpiry() is treated here as the id of the player who owns the item.
            if (source.getExpiry().longValue() == WinterSun.getInstance().getConnection().getPlayer().getId()) {
                r.run();
            } else {
                WinterSun.getInstance().showToast("Cannot equip! - item is soulbound to another player.");
            }
        } else if (!source.isTradeable()) {
            r.run();
        }

    }

    public void setSelectedBackground() {
        setBackgroundResource(R.drawable.innerpatch_selected);
    }

    /**
     * For a body slot, sends a removal of item under this slot's index, empties the view and
     * notifies listeners.
     */
    public void swapItem(Item item) {
        WinterSun.getInstance().showWaitDialog("Swapping items...");
        ServerConnection sc = WinterSun.getInstance().getConnection();
        if (slot != SLOT_NONE) {
            sc.sendRemoveItem(item, getSlot());
            setItem(null);
            notifyEquipChanged();
        }
    }

    /**
     * Uses innerpatch_available only when this slot is in a group, an item is pending and canEquip
     * accepts it; every other case inside a group falls back to innerpatch.
     */
    public final void updateBackground() {
        if (currentItems != null) {
            if (sourceItem != null && getSlotForType(getSlot()) == sourceItem.getQuantity()) {
                if (canEquip(sourceItem, this)) {
                    setBackgroundResource(R.drawable.innerpatch_available);
                } else {
                    setBackgroundResource(R.drawable.innerpatch);
                }
            } else {
                setBackgroundResource(R.drawable.innerpatch);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On finger lift, copies pressedSlot's item into this slot if a different slot was
        // pressed, then clears pressedSlot; the event is always passed on to the view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pressedSlot != null) {
                if (pressedSlot != this) {
                    Item temp = pressedSlot.item;
                    setItem(temp);
                }
            }
            pressedSlot = null;
        }
        return super.onTouchEvent(event);
    }


    public final void setCurrentItems(EquipSlot[] currentItems) {
        this.currentItems = currentItems;
    }

    public final void setEquipListener(Runnable equipRunnable) {
        this.equipRunnable = equipRunnable;
    }

    public void setExtraClickListener(View.OnClickListener extraClickListener) {
        this.extraClickListener = extraClickListener;
    }

    @Override
    public void setItem(Item item) {
        // The long-click handler is replaced on every setItem. A long click on a body slot that
        // holds an item removes it, and the click is always reported as consumed.
        super.setItem(item);
        setOnLongClickListener(new View.OnLongClickListener() {


            @Override
            public boolean onLongClick(View v) {
                if (getItem() != null && slot != SLOT_NONE) {
                    swapItem(getItem());
                }
                return true;
            }
        });
    }

    public void setSelectListener(UiListenerBase selectListener) {
        this.selectListener = selectListener;
    }

    public void setSourceItem(Item item) {
        // Repaints at once so the highlight follows the pending item.
        this.sourceItem = item;
        updateBackground();
    }


}
