/*
 * Snapshots a player's experience, health and name at construction, beside the string and number
 * handed to StringIntPair; the copies are never refreshed, unlike the Player kept by reference.
 */
package org.soltetec.wintersunrpg.utils;

import org.soltetec.wintersunrpg.characters.Player;

public class PlayerInfo extends StringIntPair {

    private int experience=0;
    private int health=0;
    private String playerName=null;
    private Player player;
    
    
    public PlayerInfo(String string, int i, Player player) {
        super(string,i);
        this.player = player;
        experience = (int) player.getExperience();
        health = (int) player.getHealth();
        playerName = player.getName();
    }

    
    /**
     * Health minus count plus experience: 50, 20 and 5 give 35, and the result can go negative.
     */
    public int getRemaining() {
        return health - count + experience;
    }
    
    public int getBaseValue() { return count; }
    
    public String getPlayerName() {
        return playerName;
    }


    public int getHealth() {
        return health;
    }

    public int getExperience() {
        return experience;
    }


    public Player getPlayer() {
        return player;
    }
}
