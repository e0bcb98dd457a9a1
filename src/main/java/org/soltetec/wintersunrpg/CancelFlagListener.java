/*
 * When the character creator dialog is cancelled, sets the creator's shared flag to false, the
 * same flag NameConfirmClick clears on confirm.
 */
package org.soltetec.wintersunrpg;

import android.content.DialogInterface;

class CancelFlagListener implements DialogInterface.OnCancelListener {

    private final CharacterCreatorDialog creator;

    CancelFlagListener(CharacterCreatorDialog creator) {
        this.creator = creator;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        creator.cancelFlag.set(false);
    }
}
