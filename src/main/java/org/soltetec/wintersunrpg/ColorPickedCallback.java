/*
 * Runs whenever one of the creator's three color buttons picks a color, writing all three colors
 * into the working player and redrawing its preview.
 */
package org.soltetec.wintersunrpg;

import android.widget.ImageView;
import android.widget.TextView;

import org.soltetec.wintersunrpg.gui.components.ColorPickerDialog;

class ColorPickedCallback implements ColorPickerDialog.ColorListener {

    private final ImageView image;
    private final TextView label;
    private final TextView subLabel;
    private final CharacterCreatorDialog creator;

    ColorPickedCallback(CharacterCreatorDialog creator, ImageView image, TextView label, TextView subLabel) {
        this.creator = creator;
        this.image = image;
        this.label = label;
        this.subLabel = subLabel;
    }

    @Override
    public void onColorChanged(Integer color) {
        // Ignores the picked value and rebuilds hair, skin and clothes as one comma-separated
        // string from the buttons, for example colors 1, 2 and 3 give "1,2,3".
        creator.game.player.setHealthColour(creator.game.leftPanel.getColor()+","+creator.game.rightPanel.getColor()+","+creator.game.panelC.getColor());
        creator.game.showAppearance(creator.game.player, image, label, subLabel);
    }
}
