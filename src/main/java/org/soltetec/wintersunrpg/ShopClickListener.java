package org.soltetec.wintersunrpg;

import android.view.View;

import org.soltetec.wintersunrpg.characters.NPC;

class ShopClickListener implements View.OnClickListener {

    final NPC npc;
    final WinterSun game;

    ShopClickListener(WinterSun game, NPC npc) {
        this.game = game;
        this.npc = npc;
    }

    @Override
    public void onClick(View v) {
        // The wait dialog stays up while the shop loads. ShopOpenUiTask opens the shop once
        // requestShopList calls back.
        game.showWaitDialog("Getting items from shop....");

        game.getConnection().requestShopList(npc, new ShopLoadTask(this));
    }
}
