/*
 * Handles the creator's confirm button by validating the typed name in create mode, then handing
 * the game's player back as the result, naming it, and closing the dialog.
 */
package org.soltetec.wintersunrpg;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class NameConfirmClick implements View.OnClickListener {

    private final EditText nameField;
    private final Dialog dialog;
    private final CharacterCreatorDialog creator;

    NameConfirmClick(CharacterCreatorDialog creator, EditText nameField, Dialog dialog) {
        this.creator = creator;
        this.nameField = nameField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // Validation only runs in create mode; select mode goes straight to storing the result.
        if (creator.create) {
            // Look for spaces...
            String workingName = nameField.getText().toString();

            if (workingName.contains(" ")) {
                creator.game.showToast("Username cannot contain spaces");
                return;
            }

            // For example "Al" (2 characters) is rejected and "Ali" (3) passes.
            if (workingName.length() < 3) {
                creator.game.showToast("Username must be at least 3 characters long");
                return;
            }
            // Only 11 or more characters are rejected, so a 10-character name passes.
            if (workingName.length() > 10) {
                creator.game.showToast("Username must be less than 10 characters long");
                return;
            }

            // Each failed check shows a toast and returns, leaving the dialog open and the flag
            // unchanged.
            if (creator.game.isNameForbidden(workingName)) {
                creator.game.showToast("Invalid characters or reserved username");
                return;
            }
        }

        // `result` now refers to the same player object, so the name set next is visible through
        // it.
        creator.result.set(creator.game.player);
        creator.game.player.setName(nameField.getText().toString());
        // `dismiss` does not trigger the cancel listener, so the flag is cleared here before
        // dismissing.
        creator.cancelFlag.set(false);
        dialog.dismiss();
    }
}
