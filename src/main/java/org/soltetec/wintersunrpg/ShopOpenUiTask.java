/*
 * Runs on the game's handler once the shop list has loaded, closing the wait dialog and opening
 * the NPC's shop.
 */
package org.soltetec.wintersunrpg;

class ShopOpenUiTask implements Runnable {

    private final ShopLoadTask load;

    ShopOpenUiTask(ShopLoadTask load) {
        this.load = load;
    }

    @Override
    public void run() {
        // The dialog is dismissed before the shop is shown; any exception from `showShopDialog` is
        // printed and swallowed.
        load.click.game.dismissDialog2();
        try {

            load.click.game.showShopDialog(load.click.npc);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
