/*
 * Event object wrapping one Player, set in the constructor and returned by getPlayer; listeners
 * tell it apart by class.
 */
package org.soltetec.wintersunrpg.eventbus;

import org.soltetec.wintersunrpg.characters.Player;

public class PlayerDeathEvent {

    private Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
