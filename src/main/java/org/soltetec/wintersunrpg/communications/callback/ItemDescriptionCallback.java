/*
 * Shows an item in an ItemView and puts its display name and description in a text view. It
 * enables the button only when an item is present. The updates run inside a Runnable handed to
 * WinterSun's postOnUi, not on the thread that calls showItem.
 */
package org.soltetec.wintersunrpg.communications.callback;

import android.widget.TextView;

import app.item.Item;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.gui.components.MiniButton;
import org.soltetec.wintersunrpg.gui.items.ItemView;

public class ItemDescriptionCallback {


    private MiniButton button;
    private ItemView item;

    private TextView descriptionView;

    public ItemDescriptionCallback(ItemView item, MiniButton button, TextView itemDescriptionView) {
        this.item = item;
        this.descriptionView = itemDescriptionView;
        this.button = button;
    }

    public void showItem(Item item) {

        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {
                // The parameter named item shadows the field, so the qualified name is needed to
                // reach the ItemView.
                ItemDescriptionCallback.this.item.setItem(item);

                // A null item clears the text and disables the button.
                if (item != null) {
                    descriptionView.setText(item.getDisplayName() + "\n" + item.getDescription());
                } else {
                    descriptionView.setText("");
                }
                button.setEnabled(item != null);
            }
        });
    }


}
