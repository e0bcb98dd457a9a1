/*
 * Background thread that loops forever, asking every player from GameWorld to remove expired
 * effects. Each pass sleeps one second, and one more second when WinterSun reports it is not idle,
 * so sweeps come roughly every one or two seconds.
 */
package org.soltetec.wintersunrpg.gamestate;

import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Player;

public class GameLoopThread extends Thread {


    private Player[] players;

    private GameWorld gameState;

    @Override
    public void run() {
        setName("General game thread");
        gameState = GameWorld.getInstance();
        while (true) {

            try {
                // Any throwable during sleep, including interruption, is swallowed, so the loop
                // never ends.
                Thread.sleep(1000);
            } catch (Throwable e) {
            }

            if (!WinterSun.getInstance().isIdle()) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {
                }
            }
            // The player array is fetched again on each pass, so players added or removed show up
            // on the next sweep.
            players = GameWorld.getPlayers();

            for (Player player : players) {
                player.removeExpiredEffects();
            }
        }

    }
}
