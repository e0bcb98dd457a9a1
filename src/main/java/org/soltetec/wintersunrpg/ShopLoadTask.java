package org.soltetec.wintersunrpg;

class ShopLoadTask implements Runnable {

    final ShopClickListener click;

    ShopLoadTask(ShopClickListener click) {
        this.click = click;
    }

    @Override
    public void run() {
        // Passed to requestShopList as its callback. It moves to game.handler before touching views.
        click.game.handler.post(new ShopOpenUiTask(this));

    }
}
