/*
 * Runs an endless background loop that advances the game world: ambient sound volumes, NPC and
 * player movement with collision checks, step sounds, map-area requests, decals and weather
 * particles. Each pass reads the clock once into `now`, and every helper and timer in the pass
 * compares against that value. Ambient sound is computed in stages. updateSounds scans tiles
 * around the player through trackTouch to choose a source for each of three SoundFader objects.
 * updateFade turns the player's distance from that source into target volumes, and stepFade at the
 * end of each pass eases the live volumes toward those targets before they are sent to
 * SoundManager.
 */
package org.soltetec.wintersunrpg.gamestate;

import android.os.SystemClock;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.Vector;

import effects.Decal;
import effects.Leaf;
import effects.Snowflake;
import effects.Sparkle;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.NPC;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.layers.LayerType;
import org.soltetec.wintersunrpg.layers.MapLayer;
import org.soltetec.wintersunrpg.layers.MapLink;
import org.soltetec.wintersunrpg.layers.TileLayer;
import org.soltetec.wintersunrpg.sounds.SoundManager;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.utils.MusicPlayer;
import org.soltetec.wintersunrpg.views.GameView;

/**
 * This thread handles all the updating of the game world such as moving NPC's etc
 */
public class WorldTickThread extends Thread {

    /**
     * Created on first use and filled during the NPC loop. It is drained only after the player
     * loop, so NPCs are removed after iteration rather than in the middle of it.
     */
    private Vector<NPC> pendingNpcs = null;
    /**
     * Shared loop counter, reused by both the NPC loop and the player loop.
     */
    int npcIndex = 0;

    boolean stopped = false;
    /**
     * Integer tile the local player last stood on; moving to a different tile triggers interactAt.
     */
    int lastTileX = 0;
    int lastTileY = 0;
    /**
     * Time the 40 ms sound and map-check block last ran.
     */
    long lastUpdate = 0;
    /**
     * Time of the local player's last step sound; the gap is 500 ms when walking and 350 ms when
     * running.
     */
    long lastStepSound = 0;
    /**
     * Clock value for the current pass, set once at its start and read by advanceMovement and
     * every timing test.
     */
    long now = 0;
    int playerCount;
    int npcCount;
    /**
     * Per-axis movement direction; clamped to -1 or 1 only when the raw offset exceeds 0.1,
     * otherwise the small raw offset is kept.
     */
    private double dirX;
    private double dirY;
    private Player currentPlayer;
    private NPC currentNpc;
    private GameWorld world;
    private GameView view;
    private int ambientTile;

    private float centerVolume;

    private float leftVolume;
    private float rightVolume;

    /**
     * Sound layers fetched from the view on each rescan; the first entry's baseId bounds the scan
     * window.
     */
    private MapLayer[] soundLayers;

    /**
     * Distance divided by 3, subtracted from both channels in updateFade.
     */
    private float attenuation;

    /**
     * Time of the last missing-layer check, throttled to one every 300 ms.
     */
    long lastCheck = 0;
    long frameTime;

    /**
     * Truncated player position at the last ambient rescan.
     */
    private int lastPlayerX = 0;
    private int lastPlayerY = 0;

    private float distance;

    /**
     * One fader per ambient loop. A sourceX of -1 means no source has been claimed yet.
     */
    private final SoundFader streamFade = new SoundFader(-1, -1, -1);
    private final SoundFader fireFade = new SoundFader(-1, -1, -1);
    private final SoundFader seaFade = new SoundFader(-1, -1, -1);

    /**
     * Scratch values shared by updateFade and trackTouch; they are overwritten on every call.
     */
    private float deltaY;
    private float deltaX;

    /**
     * Sets a fader's target volumes from the player's distance to its claimed source. Because
     * attenuation is distance/3, both channels reach zero by 3 tiles: at distance 3, right = 1 -
     * offset/9 - 1 ≤ 0. At that point the branch below releases the source. If no source is set,
     * the targets are left unchanged.
     */
    public final void updateFade(SoundFader fader, Player player, String soundName, MusicPlayer toPlay) {


        deltaX = (float) (player.posX - fader.sourceX);
        deltaY = (float) (player.posY - fader.sourceY);

        distance = (float) Math.abs(Math.sqrt(deltaX * deltaX + deltaY * deltaY));

        this.attenuation = (distance / 3f);
        if (attenuation < 0f) attenuation = 0;

        // Pan: the right level is measured from posX-1 and the left from posX+1, each losing
        // 1/9 per tile of offset plus the attenuation. Source 2 tiles east at distance 2:
        // attenuation 0.667, right 1-0.333-0.667=0, left 1-0.111-0.667=0.222, capped to 0.2 below.
        this.rightVolume = (1f - ((float) Math.abs(player.posX - 1 - fader.sourceX) / 9f) - attenuation);
        this.leftVolume = (1f - ((float) Math.abs(player.posX + 1 - fader.sourceX) / 9f) - attenuation);

        // Clears near-zero and negative results, so the silence test below can use exact equality.
        if (leftVolume < 0.001f) this.leftVolume = 0;
        if (rightVolume < 0.001f) this.rightVolume = 0;

        // Caps each channel at 0.2; this is the loudest any ambient loop is driven.
        if (this.leftVolume > 0.2) this.leftVolume = 0.2f;
        if (this.rightVolume > 0.2) this.rightVolume = 0.2f;

        // Drops the source and zeroes the targets once it is silent or over 12 tiles away. Setting
        // range to 100 lets the next candidate in trackTouch win the distance<range test.
        if ((distance > 12f && fader.sourceX != -1) || (leftVolume == 0 && rightVolume == 0)) {
            fader.sourceX = -1;
            fader.sourceY = -1;
            fader.range = 100f;
            fader.targetLeft = 0;
            fader.targetRight = 0;
        } else {
            // Set new target volumes (full range)
            if (fader.sourceX != -1) {
                fader.targetRight = rightVolume;
                fader.targetLeft = leftVolume;
            }
        }
    }

    /**
     * Finds the first map link whose source tile matches the given tile, asks WinterSun to change
     * to that map, and returns true. It returns false when no link matches.
     */
    public final boolean interactAt(int tileX, int tileY) {

        for (MapLink change : GameView.getGameView().mapChanges) {
            if (change.sourceX == tileX && change.sourceY == tileY) {
                WinterSun.getInstance().changeMap(change);
                return true;
            }
        }
        return false;
    }

    /**
     * Offers a tile as the source for one of three faders, chosen by tile id and layer tile size.
     * The tile is claimed when the fader has no source, when it is closer than the stored range,
     * or when the stored source is farther from the player on either axis than this tile's
     * distance. Example: with a stored range of 2.0, a matching tile at distance 1.5 replaces the
     * source. It returns true only when a claim was made.
     */
    public final boolean trackTouch(MapLayer layer, int tile, int tileX, int tileY, double pTileX, double pTileY) {

        if (tile == 149 && layer.getTileSize() == 5) {
            deltaX = (float) (pTileX - tileX);
            deltaY = (float) (pTileY - tileY);

            this.distance = (float) Math.abs(Math.sqrt(deltaX * deltaX + deltaY * deltaY));

            // The stored range persists between scans until updateFade or reset clears it, so a
            // closer tile from an earlier scan keeps its claim.
            if (streamFade.sourceX == -1
                    || (distance < streamFade.range)
                    || (Math.abs(streamFade.sourceX - pTileX) > distance || Math.abs(streamFade.sourceY - pTileY) > distance)) {
                streamFade.range = distance;
                streamFade.sourceX = tileX;
                streamFade.sourceY = tileY;
                return true;
            }
        }

        if ((tile == 727 || tile == 734) && layer.getTileSize() == 3) {
            deltaX = (float) (pTileX - tileX);
            deltaY = (float) (pTileY - tileY);

            this.distance = (float) Math.abs(Math.sqrt(deltaX * deltaX + deltaY * deltaY));

            if (fireFade.sourceX == -1
                    || (distance < fireFade.range)
                    || (Math.abs(fireFade.sourceX - pTileX) > distance || Math.abs(fireFade.sourceY - pTileY) > distance)) {
                fireFade.range = distance;
                fireFade.sourceX = tileX;
                fireFade.sourceY = tileY;
                return true;
            }
        }

        if (tile == 453 && layer.getTileSize() == 5) {
            deltaX = (float) (pTileX - tileX);
            deltaY = (float) (pTileY - tileY);

            this.distance = (float) Math.abs(Math.sqrt(deltaX * deltaX + deltaY * deltaY));

            if (seaFade.sourceX == -1
                    || (distance < seaFade.range)
                    || (Math.abs(seaFade.sourceX - pTileX) > distance || Math.abs(seaFade.sourceY - pTileY) > distance)) {
                seaFade.range = distance;
                seaFade.sourceX = tileX;
                seaFade.sourceY = tileY;
                return true;
            }
        }

        return false;
    }

    /**
     * Plays a panned step sound for an actor near the local player. Busy or ghost actors, and
     * actors more than 10 tiles away, are skipped. Example: an actor 2 tiles east on the same row
     * has distance 2, so left = 1 - 0/6 - 0.25 = 0.75 and right = 1 - 4/6 - 0.25 ≈ 0.083.
     */
    public final void playNearbySound(Actor actorPlaying) {
        if (actorPlaying.isBusy() || actorPlaying.isGhost()) {
            return;
        }
        Player player = WinterSun.getInstance().getConnection().getPlayer();

        if (player == null) return;
        float diffX = (float) (player.posX - actorPlaying.getX());
        float diffY = (float) (player.posY - actorPlaying.getY());
        float distance = (float) Math.abs(Math.sqrt(diffX * diffX + diffY * diffY));

        if (distance > 10f) {
            return;
        }

        // Reads the actor's tile from layer 2. The listed tile ranges select the stone step set;
        // any other tile selects the grass set.
        int tile = view.getLayers()[2].getTileLayer().getTile((int) actorPlaying.getX(), (int) actorPlaying.getY(), LayerType.PLAYER_AREA_SOUND);
        int[] soundFiles = ((tile >= 119 && tile <= 122)
                || tile == 113 || tile == 114 || tile == 127 || tile == 128
                || (tile >= 1127 && tile <= 1247)) ? SoundManager.stoneIds : SoundManager.grassIds;

        // Calculate left and right volume
        float zeroLeft = 0;
        float left = (1f - ((float) Math.abs(player.posX + 2 - actorPlaying.getX()) / 6f) - (distance / 8f));
        float right = (1f - ((float) Math.abs(player.posX - 2 - actorPlaying.getX()) / 6f) - (distance / 8f));
        if (right < 0) right = zeroLeft;
        if (left < 0) left = zeroLeft;

        // Play sound to left and right volume
        SoundManager.getInstance().playSequentialSound(soundFiles, right, left);
    }

    /**
     * Drives all three ambient loops to zero volume without touching the faders' own state. The
     * loop calls it when there is no player or the player is a ghost.
     */
    public void startAmbientSounds() {
        // Keep the ambient loops silent
        SoundManager.getInstance().fadeAmbientLoop(SoundManager.streamFile, SoundManager.streamLoop, 0.0F, 0.0F);
        SoundManager.getInstance().fadeAmbientLoop(SoundManager.fireFile, SoundManager.fireLoop, 0.0F, 0.0F);
        SoundManager.getInstance().fadeAmbientLoop(SoundManager.seaFile, SoundManager.seaLoop, 0.0F, 0.0F);
    }


    /**
     * For each bubble entity in state 0 or 3, grows scaleY by the milliseconds since its last
     * timestamp, divided by 10/(index/2). Here index counts the entities stamped so far in this
     * call. An entity's first visit only records the time. Example: 40 ms elapsed gives the first
     * stamped entity 40/20 = +2 and the second 40/10 = +4.
     */
    public final void advanceMovement(Actor currentNpc) {
        Entity[] followers = currentNpc.getBubbles();
        if (followers != null) {
            int index = 0;
            for (Entity entity : followers) {
                if (entity != null && (entity.getState() == 0 || entity.getState() == 3)) {
                    if (entity.timeoutMs != 0) {
                        index++;
                        entity.scaleY = (entity.scaleY + ((now - entity.timeoutMs) / (10D / (index / 2D))));
                    }
                    entity.timeoutMs = now;
                }
            }
        }
    }

    /**
     * Returns all three faders to silence with no source and range 100.
     */
    public void resetFades() {
        streamFade.reset();
        fireFade.reset();
        seaFade.reset();
    }

    /**
     * Rescans ambient sources only when a renderer exists and the player has moved away from the
     * last scanned position; then it recomputes the three fade targets.
     */
    public final void updateSounds(Player player) {

        GameView gv = GameView.getGameView();
        if (gv.hasRenderer()) {

            if (lastPlayerX != player.posX || lastPlayerY != player.posY) {

                lastPlayerX = (int) player.posX;
                lastPlayerY = (int) player.posY;

                int pX = (int) player.posX;
                int pY = (int) player.posY;

                soundLayers = gv.getSoundLayers();
                try {
                    // Builds a window of about 8 tiles each way, with exclusive upper ends. The
                    // lower end is clamped at 0 and the upper end at baseId. Example: pX = 2 gives
                    // x from 0 to 5; pX = 10 with baseId 64 gives x from 6 to 13. Despite its
                    // name, `right` is the lower y bound.
                    int left = Math.max(4, pX) - 4;
                    int right = Math.max(4, pY) - 4;
                    int bottom = Math.min(soundLayers[0].baseId - 4, pX) + 4;
                    int top = Math.min(soundLayers[0].baseId - 4, pY) + 4;

                    for (MapLayer layer : soundLayers) {
                        if (layer != null) {
                            for (int x = left; x < bottom; x++) {
                                for (int y = right; y < top; y++) {
                                    // A per-tile catch lets one failing tile lookup be logged
                                    // without abandoning the rest of the scan.
                                    try {
                                        ambientTile = layer.tileLayer.getTile(x, y, LayerType.AMBIENT_SOUNDS);
                                        trackTouch(layer, ambientTile, x, y, player.posX, player.posY);
                                    } catch (Throwable th1) {
                                        DebugLog.logError(th1);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th1) {
                    DebugLog.logError(th1);
                }

                // Runs after the scan so each fader's target reflects the source chosen by this
                // scan.
                updateFade(streamFade, player, SoundManager.streamFile, SoundManager.streamLoop);
                updateFade(fireFade, player, SoundManager.fireFile, SoundManager.fireLoop);
                updateFade(seaFade, player, SoundManager.seaFile, SoundManager.seaLoop);
            }
        }
    }


    /**
     * The loop has no exit condition and keeps ticking for the life of the thread.
     */
    @Override
    public void run() {

        setName("TickThread");
        world = GameWorld.getInstance();
        Log.d("wintersun", "Timer thread started");
        view = GameView.getGameView();

        while (true) {
            // When isIdle() returns false, the pass first sleeps one second.
            if (!WinterSun.getInstance().isIdle()) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable th1) {

                }
            }
            now = SystemClock.elapsedRealtime();
            Player player = WinterSun.getInstance().getConnection().getPlayer();

            // Run these methods at most once every 40ms
            if (now > (lastUpdate + 40)) {

                // A missing or ghost player silences the ambient loops instead of rescanning.
                if (player != null) {
                    if (!player.isGhost()) {
                        updateSounds(player);
                    } else {
                        startAmbientSounds();
                    }
                } else {
                    startAmbientSounds();
                }

                lastUpdate = now;

                // If no connection just continue
                if (currentPlayer != null && view != null && view.getLayers() != null && view.getLayers()[0] != null &&
                        WinterSun.getInstance().getConnection() != null && WinterSun.getInstance().getConnection().isLoggedIn()) {
                    // Ask server for more layers if the layer we're standing on can't be found (at most every 300ms)
                    if (now > lastCheck + 300) {
                        lastCheck = now;
                        // If we're still missing a layer, ask the server for the map
                        if (view.getLayer(0).isMissing()) {
                            Player p = GameWorld.getInstance().getLocalPlayer();
                            if (p != null) {
                                int layerX = (int) p.posX;
                                int layerY = (int) p.posY;

                                // What's missing?
                                boolean requested = false;
                                // The first layer whose player area is not clear triggers a
                                // precache request, and the loop then breaks, so at most one
                                // request is sent per check. If every layer is clear, an IS_CACHED
                                // request is sent instead.
                                for (MapLayer layer : view.getLayers()) {
                                    boolean isAreaClear = layer.tileLayer.isAreaClear(layerX, layerY, LayerType.PLAYER_AREA);
                                    if (!isAreaClear) {
                                        WinterSun.getInstance().getConnection().requestMapArea(layerX, layerY, LayerType.PLAYER_AREA_PRECACHE);
                                        requested = true;
                                        break;
                                    }
                                }
                                if (!requested) {
                                    WinterSun.getInstance().getConnection().requestMapArea(layerX, layerY, LayerType.IS_CACHED);
                                }
                            }
                        }
                    }
                }
            }
            // NPCs farther than twice the larger screen dimension are frozen. Example: a
            // 12x20-block screen freezes NPCs beyond 40 tiles.
            int h = GameView.getGameView().getScreenHeightBlocks();
            int w = GameView.getGameView().getScreenWidthBlocks();
            int max = Math.max(h, w);
            try {
                double max1 = max;
                NPC[] npcs = GameWorld.getNpcs();
                // The count is taken from this snapshot array, so NPCs added during the pass wait
                // until the next pass.
                this.npcCount = npcs.length;
                try {
                    for (npcIndex = 0; npcIndex < npcCount; npcIndex++) {

                        // Move NPC wandering around
                        currentNpc = npcs[npcIndex];
                        advanceMovement(currentNpc);

                        this.currentPlayer = world.getLocalPlayer();

                        // Stop the NPC if it's a long way from the player (e.g. moved beyond view window)
                        if (currentPlayer != null && AppUtils.distance(currentPlayer.posX, currentPlayer.posY, currentNpc.locX, currentNpc.locY) > (max1 * 2)) {
                            currentNpc.xDelta = 0;
                            currentNpc.yDelta = 0;
                            currentNpc.targetX = -1;
                            currentNpc.targetY = -1;
                        }  else if (now < currentNpc.lastUpdate + 30000) {

                            // If NPC is moving do a collision check and if none set the NPC position
                            if (currentNpc.health > 0 && (currentNpc.extraSpeed > 0 && (currentNpc.getXDelta() != 0 || currentNpc.getYDelta() != 0))) {
                                double speedMultiplier = (((double) (now - currentNpc.lastAttackTime) / 100d) * currentNpc.extraSpeed);
                                this.currentNpc.lastAttackTime = now;
                                this.currentNpc.updateFrame(now, false);
                                double newX = this.currentNpc.locX + (this.currentNpc.xDelta * speedMultiplier);
                                double newY = this.currentNpc.locY + (this.currentNpc.yDelta * speedMultiplier);

                                // Check collision
                                if (world.getIdleTime() > 1000) {
                                    int collision = view.getBlockingTile(newX, newY, this.currentNpc.locX, this.currentNpc.locY);

                                    // Collision codes: 3 blocks both axes, 1 blocks x and 2 blocks
                                    // y. Each of these codes also clears the NPC's target.
                                    if (collision == 3) {
                                        // Collide - freeze
                                        this.currentNpc.xDelta = 0;
                                        this.currentNpc.yDelta = 0;
                                        this.currentNpc.setTargetY(-1);
                                        this.currentNpc.setTargetX(-1);
                                    } else {

                                        if (collision == 1) {
                                            // Niet hebben!
                                            this.currentNpc.setTargetY(-1);
                                            this.currentNpc.setTargetX(-1);
                                            this.currentNpc.xDelta = 0;
                                        } else if (collision == 2) {
                                            this.currentNpc.yDelta = 0;
                                            this.currentNpc.setTargetY(-1);
                                            this.currentNpc.setTargetX(-1);
                                        }

                                        // No full collision? Apply update to position of actor
                                        this.currentNpc.locX = newX;
                                        this.currentNpc.locY = newY;
                                    }
                                } else {
                                    this.currentNpc.locX = newX;
                                    this.currentNpc.locY = newY;
                                }
                                // Play step sound on the NPC from time to time
                                if (now > currentNpc.lastSeen + 500) {
                                    if (player != null && !player.isGhost()) {
                                        playNearbySound(currentNpc);
                                    }
                                    currentNpc.lastSeen = now;
                                }
                            } else if (currentNpc.getXDelta() == 0 && currentNpc.getYDelta() == 0 && currentNpc.getTargetX() != -1 && currentNpc.getTargetY() != -1) {

                                double diffX = currentNpc.locX - currentNpc.getTargetX();
                                double diffY = currentNpc.locY - currentNpc.getTargetY();

                                double speedOfDiff = (((double) (now - currentNpc.getLastAttackTime()) / 100d) * currentNpc.getExtraSpeed());

                                // Move the NPC
                                currentNpc.setLastAttackTime(now);

                                // X, move closer to target
                                if (diffX > (speedOfDiff * 1.5d)) {
                                    currentNpc.locX -= speedOfDiff;
                                } else if (diffX < -(speedOfDiff * 1.5d)) {
                                    currentNpc.locX += speedOfDiff;
                                } else {
                                    currentNpc.locX = currentNpc.getTargetX();
                                }

                                // Y, move closer to target
                                if (diffY > (speedOfDiff * 1.5d)) {
                                    currentNpc.locY -= speedOfDiff;
                                } else if (diffY < -(speedOfDiff * 1.5d)) {
                                    currentNpc.locY += speedOfDiff;
                                } else {
                                    currentNpc.locY = currentNpc.getTargetY();
                                }
                                currentNpc.updateFrame(now, true);
                            }
                        }

                        // Advance the NPC's frame if it was updated recently
                        if (now < currentNpc.lastUpdate + 95000 && (currentNpc.health > 0 || currentNpc.fleeing)) {
                            if (currentNpc.isBusy()) {
                                currentNpc.advanceFrame(now);
                            }
                        }

                        // If the NPC has not been updated in the last 3 minutes (with over 150 NPCs), or 10 minutes
                        if ((currentNpc.lastUpdate < now - 180000 && npcCount > 150) || (currentNpc.lastUpdate < now - 600000)) {
                            // ...delete them
                            if (pendingNpcs == null) {
                                pendingNpcs = new Vector<NPC>();
                            }
                            pendingNpcs.add(currentNpc);
                        }
                    }
                } catch (java.util.ConcurrentModificationException NPCModMe) {
                    Log.d("wintersun", "npc move thread abort");
                }

                Player[] players = GameWorld.getPlayers();
                playerCount = players.length;
                try {
                    // Resolve local player ID once outside the loop
                    long localPlayerId = 0;
                    if (WinterSun.getInstance().getConnection().getPlayer() != null) {
                        localPlayerId = WinterSun.getInstance().getConnection().getPlayer().getId();
                    }

                    for (npcIndex = 0; npcIndex < playerCount; npcIndex++) {
                        // Move other players around
                        currentPlayer = players[npcIndex];
                        advanceMovement(currentPlayer);

                        // A paused local player still gets advanceMovement but is not moved.
                        if (currentPlayer.getId() == localPlayerId && WinterSun.getInstance().isPaused()) {
                            continue;
                        }
                        // Remote players silent for 15 seconds are skipped; the local player is
                        // always processed.
                        if (now >= currentPlayer.lastUpdateTime + 15000 && currentPlayer != world.localPlayer) {
                            continue;
                        }
                        // A dead, non-ghost player has its target pinned to its position, so it
                        // stays put.
                        if (currentPlayer.getHealth() < 1 && !currentPlayer.isGhost()) {
                            // Stop them
                            currentPlayer.setTargetX(currentPlayer.posX);
                            currentPlayer.setTargetY(currentPlayer.posY);
                            continue;
                        }

                        // A target of -1,-1 means no target, so the player is pinned in place.
                        // Within 0.2 tiles on both axes, the player is treated as arrived.
                        if (Math.abs(currentPlayer.posX - currentPlayer.targetX) > 0.2d || Math.abs(currentPlayer.posY - currentPlayer.targetY) > 0.2d) {
                            // Only process player X/Y if they're not at the target
                            if (currentPlayer.targetY == -1 && currentPlayer.targetX == -1) {
                                // Stop them
                                currentPlayer.setTargetX(currentPlayer.posX);
                                currentPlayer.setTargetY(currentPlayer.posY);
                                continue;
                            }
                        } else {
                            // Stop them
                            currentPlayer.setTargetX(currentPlayer.posX);
                            currentPlayer.setTargetY(currentPlayer.posY);
                            // A step after a rest is timed from here, not from the last move.
                            currentPlayer.setLastMoveTime(now);
                            continue;

                        }
                        // Step length is elapsed ms / 100 × moveSpeed. Example: 44 ms at moveSpeed
                        // 1 moves 0.44 tiles.
                        double speed = (((double) (now - currentPlayer.getLastMoveTime()) / 100d) * currentPlayer.getMoveSpeed());
                        currentPlayer.setLastMoveTime(now);

                        dirX = (currentPlayer.targetX - currentPlayer.posX);
                        dirY = (currentPlayer.targetY - currentPlayer.posY);

                        // Offsets within 0.1 keep their raw value, so the final approach shrinks:
                        // a 0.05 offset moves only 0.05 × speed.
                        if (dirX < -0.1d) {
                            dirX = -1;
                        } else if (dirX > 0.1d) {
                            dirX = 1;
                        }

                        if (dirY < -0.1d) {
                            dirY = -1;
                        } else if (dirY > 0.1d) {
                            dirY = 1;
                        }
                        // Stays true unless both axes are blocked. It gates updateMovement and the
                        // walking step sound.
                        boolean blocked = true;

                        // Probes both the full step and a 0.1-tile step and ORs their codes. Code
                        // 1 from one probe and code 2 from the other combine into 3, a full block.
                        int intersect = view.getBlockingTile(currentPlayer.posX + (dirX * speed), currentPlayer.posY + (dirY * speed), currentPlayer.posX, currentPlayer.posY);
                        intersect |= view.getBlockingTile(currentPlayer.posX + (dirX * 0.1d), currentPlayer.posY + (dirY * 0.1d), currentPlayer.posX, currentPlayer.posY);

                        // Try move player
                        if (intersect == 3) {
                            blocked = false;
                            currentPlayer.setTargetX(currentPlayer.posX);
                            currentPlayer.setTargetY(currentPlayer.posY);
                        } else {
                            if (intersect == 1) {
                                currentPlayer.setTargetX(currentPlayer.posX);
                            } else if (intersect == 2) {
                                currentPlayer.setTargetY(currentPlayer.posY);
                            }
                        }

                        // An axis moves only while its target differs from the position, so
                        // pinning the target on a blocked axis stops that axis.
                        if (currentPlayer.posX != currentPlayer.targetX) {
                            currentPlayer.posX += dirX * speed;
                        }
                        if (currentPlayer.posY != currentPlayer.targetY) {
                            currentPlayer.posY += dirY * speed;
                        }

                        if (blocked) {
                            // Player is moving - update player
                            currentPlayer.updateMovement(now, (int) dirX, (int) dirY);
                        }

                        Player localPlayer = world.getLocalPlayer();

                        if (currentPlayer == localPlayer) {
                            if (!player.isGhost() && ((blocked && !currentPlayer.isRunning() && now > lastStepSound + 500)
                                    || (currentPlayer.isRunning() && now > lastStepSound + 350))) {

                                // Uses the same stone/grass rule as playNearbySound, played at
                                // full volume on both channels.
                                TileLayer tl = view.getLayers()[2].getTileLayer();
                                int tile = tl.getTile((int) currentPlayer.posX, (int) currentPlayer.posY, LayerType.SINGLE);
                                int[] soundFiles = ((tile >= 119 && tile <= 122)
                                        || tile == 113 || tile == 114 || tile == 127 || tile == 128
                                        || (tile >= 1127 && tile <= 1247)) ? SoundManager.stoneIds : SoundManager.grassIds;

                                SoundManager.getInstance().playSequentialSound(soundFiles, 1, 1);
                                lastStepSound = now;
                            }
                            view.setCameraCentered(currentPlayer.posX, currentPlayer.posY);

                            // Runs interactAt only on entering a new tile. A successful map change
                            // clears the target, which the -1,-1 check on the next pass turns into
                            // a stop.
                            if (lastTileX != (int) currentPlayer.posX || lastTileY != (int) currentPlayer.posY) {
                                synchronized (currentPlayer) {
                                    lastTileX = (int) currentPlayer.posX;
                                    lastTileY = (int) currentPlayer.posY;
                                    if (interactAt(lastTileX, lastTileY)) {
                                        currentPlayer.setTargetX(-1);
                                        currentPlayer.setTargetY(-1);
                                    }
                                }
                            }
                        } else {
                            // Play step sound if the player has not played one recently
                            if ((blocked && !currentPlayer.isRunning() && now > (currentPlayer.lastStepTime + 500)) ||
                                    (currentPlayer.isRunning() && now > (currentPlayer.lastStepTime + 350))) {
                                // Play the step sound
                                if (player != null && !player.isGhost() && !currentPlayer.isGhost()) {
                                    playNearbySound(currentPlayer);
                                }
                                currentPlayer.lastStepTime = now;
                            }
                        }
                    }
                } catch (java.util.ConcurrentModificationException playerModMe) {
                    Log.d("wintersun", "(player) concurrentModException");
                } catch (Throwable th1) {
                    th1.printStackTrace();
                }

                // Queued NPCs are removed one at a time from the front until the queue is empty.
                if (pendingNpcs != null && pendingNpcs.size() > 0) {
                    while (pendingNpcs.size() > 0) {
                        GameWorld.removeNpc(pendingNpcs.remove(0));
                    }
                }
            } catch (Throwable th1) {
                DebugLog.logError(th1);
            }

            // Only decals with a strategy other than NONE are updated; any failure is swallowed.
            try {
                for (Decal decal : GameWorld.getDecals()) {
                    if (decal.strategy != Decal.STRATEGY_NONE) {
                        decal.update(now);
                    }
                }
            } catch (Throwable th1) {
            }

            try {
                for (Decal decal : GameWorld.getLoopingDecals()) {
                    if (decal.strategy != Decal.STRATEGY_NONE) {
                        decal.update(now);
                    }
                }
            } catch (Throwable th1) {
            }

            // particles
            if (view != null && view.renderer != null) {
                // Each particle array is updated while its weather is active or its first element
                // is still visible.
                if (view.renderer.weatherType == 1 || view.renderer.weatherType == 4 || GameWorld.sparkles[0].alpha > 0) {
                    for (Sparkle particle : GameWorld.sparkles) {
                        particle.update(now);
                    }
                }
                if (view.renderer.weatherType == 2 || GameWorld.snowflakes[0].alpha > 0) {
                    for (Snowflake particle : GameWorld.snowflakes) {
                        particle.update(now);
                    }
                }
                if (view.renderer.weatherType == 3 || GameWorld.leaves[0].alpha > 0) {
                    for (Leaf particle : GameWorld.leaves) {
                        particle.update(now);
                    }
                }
            }

            // Measures only this pass's work, excluding any one-second idle sleep taken earlier in
            // the pass.
            frameTime = SystemClock.elapsedRealtime() - now;

            // Keep each tick at roughly 44ms
            if (frameTime < 43L) {
                try {
                    // Example: a 10 ms pass sleeps 34 ms, while a 43 ms pass does not sleep.
                    Thread.sleep(44L - frameTime);
                } catch (InterruptedException e2) {
                }
            }
            // Faders step once per pass after the sleep. At 0.02 per step, rising from 0 to the
            // 0.2 cap takes about ten passes.
            fireFade.stepFade();
            streamFade.stepFade();
            seaFade.stepFade();
            SoundManager.getInstance().fadeAmbientLoop(SoundManager.fireFile, SoundManager.fireLoop, fireFade.volumeLeft, fireFade.volumeRight);
            SoundManager.getInstance().fadeAmbientLoop(SoundManager.streamFile, SoundManager.streamLoop, streamFade.volumeLeft, streamFade.volumeRight);
            SoundManager.getInstance().fadeAmbientLoop(SoundManager.seaFile, SoundManager.seaLoop, seaFade.volumeLeft, seaFade.volumeRight);
        }
    }

    /**
     * Holds one ambient loop's claimed source tile, the distance at which that source was claimed
     * (range), and its live and target volume for each channel.
     */
    public final class SoundFader {
        float sourceX;
        float sourceY;
        float range;
        float volumeLeft;
        float volumeRight;
        float targetLeft;
        float targetRight;

        public final void reset() {
            sourceX = -1;
            sourceY = -1;
            range = 100f;
            volumeLeft = 0f;
            targetLeft = 0f;
            targetRight = 0f;
            volumeRight = 0f;
        }

        /**
         * Volumes start at 0; only the source and range come from the arguments.
         */
        public SoundFader(int sourceX2, int sourceY2, int range2) {
            this.sourceX = (float) sourceX2;
            this.sourceY = (float) sourceY2;
            this.range = (float) range2;
        }

        /**
         * Moves each live volume toward its target by 0.02 when more than 0.02 away, or by 0.01
         * otherwise. Example: a volume of 0.195 with a target of 0.2 rises to 0.205, and the snap
         * below then sets it to exactly 0.2.
         */
        public void stepFade() {
            if (this.volumeLeft < this.targetLeft) {
                if (Math.abs(this.volumeLeft - this.targetLeft) > 0.02f) {
                    this.volumeLeft += 0.02f;
                } else {
                    this.volumeLeft += 0.01f;
                }
            } else if (this.volumeLeft > this.targetLeft) {
                if (Math.abs(this.volumeLeft - this.targetLeft) > 0.02f) {
                    this.volumeLeft -= 0.02f;
                } else {
                    this.volumeLeft -= 0.01f;
                }
            }

            if (this.volumeRight < this.targetRight) {
                if (Math.abs(this.volumeRight - this.targetRight) > 0.02f) {
                    this.volumeRight += 0.02f;
                } else {
                    this.volumeRight += 0.01f;
                }
            } else if (this.volumeRight > this.targetRight) {
                if (Math.abs(this.volumeRight - this.targetRight) > 0.02f) {
                    this.volumeRight -= 0.02f;
                } else {
                    this.volumeRight -= 0.01f;
                }
            }

            // Snapping within 0.01 stops the volume from bouncing around its target by ±0.01 on
            // every pass.
            if (Math.abs(this.volumeRight - this.targetRight) < 0.01) {
                this.volumeRight = this.targetRight;
            }
            if (Math.abs(this.volumeLeft - this.targetLeft) < 0.01) {
                this.volumeLeft = this.targetLeft;
            }
        }
    }
}
