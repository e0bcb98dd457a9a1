/*
 * Handles the creator's right arrow by swapping the working player to the next appearance and
 * syncing the color buttons to its colors.
 */
package org.soltetec.wintersunrpg;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.soltetec.wintersunrpg.characters.Player;

class NextAppearanceClick implements View.OnClickListener {

    private final ImageView image;
    private final TextView label;
    private final TextView subLabel;
    private final CharacterCreatorDialog creator;

    NextAppearanceClick(CharacterCreatorDialog creator, ImageView image, TextView label, TextView subLabel) {
        this.creator = creator;
        this.image = image;
        this.label = label;
        this.subLabel = subLabel;
    }

    @Override
    public void onClick(View v) {
        // The step of 1 moves forward; the new player's hair, clothes and skin colors are pushed
        // into the three buttons. The clothes button is shown only if the new appearance has
        // clothes, then the preview is redrawn.
        Player newPlayer = creator.game.cyclePlayer(1);
        creator.game.leftPanel.setColor(newPlayer.hairColor);
        creator.game.panelC.setColor(newPlayer.clothesColor);
        creator.game.rightPanel.setColor(newPlayer.skinColor);
        creator.game.panelC.setVisibility(newPlayer.hasClothes?View.VISIBLE:View.GONE);
        creator.game.showAppearance(newPlayer, image, label, subLabel);
    }
}
