/*
 * Event object wrapping one Player, set in the constructor and returned by getPlayer; listeners
 * tell it apart by class.
 */
package org.soltetec.wintersunrpg.eventbus;

import org.soltetec.wintersunrpg.characters.Player;

public class PlayerChatEvent {

    private Player player;

    public PlayerChatEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
