/*
 * Checked exception that carries one Player, given to the constructor and readable or replaceable
 * through its getter and setter.
 */
package org.soltetec.wintersunrpg.utils;

import org.soltetec.wintersunrpg.characters.Player;

/**
 * This wraps a player as an exception.
 *
 */
public class PlayerException extends Exception {

    private Player player = null;


    public PlayerException(Player p) {
        player = p;

    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }


}
