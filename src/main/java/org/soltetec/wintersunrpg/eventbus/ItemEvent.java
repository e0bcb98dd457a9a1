/*
 * Carries one Item; the no-argument constructor leaves it null, so getItem may return null.
 */
package org.soltetec.wintersunrpg.eventbus;

import app.item.Item;

public class ItemEvent {
    Item item;

    public ItemEvent(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public ItemEvent() {
    }
}
