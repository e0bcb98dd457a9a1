/*
 * Holds the state of one non-player character: combat numbers, position and movement deltas, quest
 * and offer lists, status effects, floating text and sprite animation. Given a tick time,
 * updateFrame or advanceFrame picks the current tile from the direction frame arrays, and
 * getTileId reads the result. beginThrow shows an attack frame for 400 ms through one Timer shared
 * by all NPCs. Floating text entries, including the name label that updateNameLabel builds when
 * the attitude changes, live in the effects list and are exposed as a cached array through
 * getBubbles. equals and hashCode both depend on npcId, so changing it after an NPC is in a
 * hash-based collection changes its hash.
 */
package org.soltetec.wintersunrpg.characters;

import android.graphics.Color;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import app.item.Item;
import app.group.ItemGroup;
import app.sprite.TileSprite;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.utils.Entity;

/**
 * An External Character
 */
public class NPC implements Actor {
    public static final String NONE_VALUE = "None";
    public static final int ATTITUDE_HASH = 2433880;
    /**
     * Static, so one timer thread serves the attack animation of every NPC; beginThrow creates it
     * on first use.
     */
    private static Timer attackTimer;
    public boolean visible = true;
    public boolean hostile = false;
    public boolean fleeing = false;
    public boolean invulnerable = false;
    public boolean dead = false;
    public long lastAttackTime = 0;

    /**
     * Taken from the elapsed-realtime clock when the object is built, so a new NPC counts as just
     * updated until setLastUpdate replaces it.
     */
    public long lastUpdate = SystemClock.elapsedRealtime();

    public double health = 0;
    public double damage = 0;
    private double maxHealth = 0;
    private double maxDamage = 0;

    public double locX;
    public double locY;
    public double targetX = -1;
    public double targetY = -1;


    private boolean inCombat = false;
    public boolean talkable = false;
    public String attitude = "";
    private boolean busy = false;
    private boolean canTrade = false;
    private String dialogue = null;
    private double difficulty = 1.0;
    private List<Item> items = new ArrayList<>();
    private List<ItemGroup> quests = new ArrayList<>();
    private List<Item> offers = new ArrayList<>();
    public long lastSeen = 0;
    private List<TileSprite> statusEffects = new ArrayList<TileSprite>();
    public double xDelta; // Speed applied by the game
    public double yDelta; // Speed applied by the game
    public double extraSpeed;
    public double heading;
    public double facing;
    /**
     * Step delay in ms for updateFrame, scaled through getScaledBaseDelay; tickInterval is the
     * fixed step used by advanceFrame.
     */
    protected int baseDelay = 200;
    protected int tickInterval = 200;
    protected int attackRange = 17;
    /**
     * -999 marks "no frame yet"; getTileId then takes idleFrames[0], so idleFrames must be
     * set before the first draw.
     */
    private int sprite = -999;
    /**
     * Random start index from 0 to 7, so NPCs built together do not step through their frames in
     * lockstep.
     */
    private int frameIndex = (int) (Math.random() * 8d);
    protected int[] framesRight = null;
    protected int[] framesLeft = null;
    protected int[] framesUp = null;
    protected int[] framesDown = null;
    protected int[] idleFrames = null;
    protected int[] attackLeftFrames = null;
    protected int[] attackRightFrames = null;
    protected int[] attackUpFrames = null;
    protected int[] attackDownFrames = null;
    /**
     * Frames drawn when health is exactly 0; see getTileId.
     */
    protected int[] defaultFrames = new int[]{720, 716, 723};
    long lastStepTime;
    int attackFrame = 0;
    private String name;
    protected int level;
    private Entity[] cachedEffects;
    private double scale = 1;
    private String speech;
    private long speechTime;
    private String title;
    private Entity nameLabel;
    private List<Entity> effects;
    public long npcId;


    public NPC(String name) {
        this.name = name;
    }

    @Override
    public String getFaction() {
        return attitude;
    }

    public final void setIdleFrames(int[] idleFrames) {
        this.idleFrames = idleFrames;
    }

    @Override
    public boolean isGhost() {
        // Reports the combat flag from setInCombat.
        return inCombat;
    }

    public final void setFramesDown(int[] framesDown) {
        this.framesDown = framesDown;
    }


    @Override
    public void setScale(double scale) {
        this.scale = scale;
    }


    public void setDefaultFrames(int[] defaultFrames) {
        this.defaultFrames = defaultFrames;
    }


    @Override
    public final void setHealth(double health) {
        this.health = health;
    }

    public void setAttitude(String attitude) {
        // attitude must not be null, since equals is called on it. The label is rebuilt only when
        // the new attitude differs from the current one, the NPC is visible, not fleeing and its name
        // has no "Butterfly".
        final boolean attitudeUnchanged = attitude.equals(this.attitude);
        // Interned so that NPCs with the same attitude text share one String instance.
        this.attitude = attitude.intern();


        if (attitudeUnchanged == false && fleeing == false && name.contains("Butterfly") == false) {
            if (visible == true) {
                updateNameLabel();
            }
        }
    }

    public boolean isTalkable() {
        return talkable;
    }


    public void setInCombat(boolean inCombat) {
        this.inCombat = inCombat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCanTrade(boolean canTrade) {
        this.canTrade = canTrade;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final void setNpcId(long npcId) {
        this.npcId = npcId;
    }

    @Override
    public final double getX() {
        return locX;
    }

    public void setHostile(boolean hostile) {
        this.hostile = hostile;
    }


    @Override
    public final void setY(double locY) {
        this.locY = locY;
    }


    public final void setLastAttackTime(long lastAttackTime) {
        this.lastAttackTime = lastAttackTime;
    }


    @Override
    public final Entity[] getBubbles() {
        // Returns null until addFloatingText has run once. The same array instance is returned until
        // addFloatingText or removeBubble clears it.
        if (effects == null) {
            return null;
        }
        if (cachedEffects != null) {
            return cachedEffects;
        }
        if (cachedEffects == null) {
            cachedEffects = effects.toArray(new Entity[effects.size()]);
        }
        return cachedEffects;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isStunned() {
        return false;
    }

    public final void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
    }

    @Override
    public List<TileSprite> getEffects() {
        return statusEffects;
    }

    public final void setMaxDamage(double maxDamage) {
        this.maxDamage = maxDamage;
    }

    @Override
    public boolean isHostile() {
        return hostile;
    }


    public final void setName(String name) {
        this.name = name;
    }


    @Override
    public String getTitle() {
        return title;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }


    @Override
    public void clearRecipes() {
        items.clear();
    }

    public void setDifficulty(double difficulty) {
        this.difficulty = difficulty;
    }


    @Override
    public double getSpeedScale() {
        return difficulty;
    }

    public void setDetails(String dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public void removeExpiredEffects() {
        // An effect is dropped once getLoadedAt() plus getLayer() falls before now; for example,
        // 5000 plus 3000 is dropped at any t above 8000.
        long t = SystemClock.elapsedRealtime();
        synchronized (statusEffects) {
            // Iterates a copy, so statusEffects can be changed inside the loop without a
            // ConcurrentModificationException.
            List<TileSprite> copy = new ArrayList<TileSprite>(statusEffects);
            for (TileSprite sf : copy) {
                if (sf.getLoadedAt() + sf.getLayer() < t) {
                    statusEffects.remove(sf);
                }
            }
        }
    }


    public final void setSprite(int sprite) {
        this.sprite = sprite;
    }


    public final boolean isSpecialAttitude() {
        // Only the String hash is compared, so any attitude whose hashCode equals ATTITUDE_HASH
        // counts.
        return attitude.hashCode() == ATTITUDE_HASH;
    }


    @Override
    public final synchronized void addFloatingText(Entity entity) {
        // Entries of state 2 stay at the front, replacing the previous one;
        // other entries go in behind it. At most five entries are kept.
        if (effects == null) {
            effects = new ArrayList<Entity>();
        }

        // Example: with [A], where A has state 1, adding label L (state 2) takes the else branch,
        // keeps A and gives [L, A]. A further state-1 entry B then goes in at index 1, giving [L,
        // B, A].
        boolean noHealthBar = false;
        if (entity.getState() != 2 && effects.size() != 0) {
            noHealthBar = true;
        } else {
            if (effects.size() > 0) {
                if (effects.get(0).getState() == 2) {
                    effects.remove(0);
                }
            }
        }
        effects.add(noHealthBar ? 1 : 0, entity);

        // Drops the entry at the end of the list when a sixth one is added.
        if (effects.size() > 5) {
            effects.remove(effects.size() - 1);
        }
        // Forces getBubbles to rebuild its array on the next call.
        cachedEffects = null;
    }


    public final void setExtraSpeed(double extraSpeed) {
        this.extraSpeed = extraSpeed;
    }


    public final void setXDelta(double xDelta) {
        this.xDelta = xDelta;
    }

    public final void setYDelta(double yDelta) {
        this.yDelta = yDelta;
    }

    public synchronized void updateNameLabel() {
        // The label is built and added even without a connection; in that case no colour is set on
        // it.
        ServerConnection connection = WinterSun.getInstance().getConnection();
        // A new label entity each time; state 2 makes addFloatingText put it at the front in place of
        // the previous label.
        nameLabel = new Entity(name);
        nameLabel.setBaseSize(256);
        nameLabel.setTileSize(64);
        nameLabel.setState(2);
        nameLabel.setLabel(this.attitude);

        if (connection != null) {
            Player player = WinterSun.getInstance().getConnection().getPlayer();
            if (player != null) {

                // Colour is set only when the attitude is non-empty and differs from the player's
                // faction. Other attitudes keep the entity's starting colour, and attitudes not
                // named below keep the red set first.
                if (player.getFaction().equals(attitude) == false && attitude != null && attitude.length() > 0) {
                    nameLabel.setColor(Color.argb(255, 255, 128, 128)); // Red like the default

                    // Set special labels

                    if (attitude.equals("Dangerous")) {
                        nameLabel.setColor(Color.argb(255, 255, 255, 64));

                    } else if (attitude.equals("Bandit")) {
                        nameLabel.setColor(Color.argb(255, 255, 128, 128));

                    } else if (attitude.equals("Teleport")) {
                        nameLabel.setColor(Color.argb(255, 192, 192, 192));

                    } else if (attitude.equals("Benign")) {
                        nameLabel.setColor(Color.argb(255, 192, 192, 192));
                    }


                }
            }
        }

        addFloatingText(nameLabel);
    }


    public final synchronized void advanceFrame(long tickStart) {
        this.lastTick = tickStart;


        // A step happens only after more than tickInterval ms since the last one; with
        // lastStepTime 1000 and tickInterval 200, it advances at tickStart 1201 but not at 1200.
        if (lastStepTime < tickStart - tickInterval) {
            frameIndex++;
            lastStepTime = tickStart;
        }


        // currentFrames stays null until getTileId or updateFrame sets it, so until then only the
        // index moves.
        if (currentFrames != null) {
            sprite = currentFrames[frameIndex % currentFrames.length];
        }

    }


    public void addShopItem(ItemGroup quest) {
        // Duplicates are judged by ItemGroup.equals, and a repeat is ignored without notice.
        if (quests.contains(quest) == false) {
            DebugLog.logInfo("Adding quest:" + quest.getRank() + " " + quest.getPosition() + " " + quest.getLabel() + "  " + quest.getCode());
            quests.add(quest);
        }
    }

    /**
     * Add an item to the offers list
     *
     * @param item
     */
    public void addInventoryItem(Item item) {
        if (offers.contains(item) == false) {
            offers.add(item);
        }
    }


    public void clearShop() {
        // Empties only the list filled by addShopItem; offers and items are left alone.
        quests.clear();
    }

    public void clearInventory() {
        offers.clear();
    }


    public final int[] getFramesUp() {
        return framesUp;
    }

    @Override
    public void addSprite(TileSprite statusEffect) {
        if (statusEffects.contains(statusEffect) == false) {
            statusEffects.add(statusEffect);
        }
    }

    public final int[] getFramesRight() {
        return framesRight;
    }


    @Override
    public final void setTargetX(double targetX) {
        this.targetX = targetX;
    }

    public final int[] getFramesLeft() {
        return framesLeft;
    }


    @Override
    public final void setX(double locX) {
        this.locX = locX;
    }

    public final int[] getIdleFrames() {
        return idleFrames;
    }

    @Override
    public void removeSprite(TileSprite statusEffect) {
        statusEffects.remove(statusEffect);
    }

    public final int[] getFramesDown() {
        return framesDown;
    }

    @Override
    public final boolean isActive() {
        return true;
    }


    public int getScaledBaseDelay() {
        // Here getSpeedScale returns difficulty. Above 1, steps slow to 135 % of baseDelay; below
        // 1, they speed up to 60 %. With baseDelay 200 the result is 270, 200 or 120.
        double d = getSpeedScale();
        double multiplier = 1;
        if (d > 1) {
            multiplier = 1.35;
        } else {
            if (difficulty < 1) {
                multiplier = 0.6;
            }
        }
        return (int) (baseDelay * multiplier);

    }


    @Override
    public boolean equals(Object obj) {
        // Two NPCs are equal when their ids match, in line with hashCode, which comes from the
        // same npcId.
        if (obj instanceof NPC == false) {
            return false;
        }
        if (this.getId() == ((NPC) obj).getId()) {
            return true;
        }
        return false;
    }


    @Override
    public List<Item> getLoot() {
        return items;
    }

    public List<ItemGroup> getQuests() {
        return quests;
    }


    @Override
    public final long getSpeechTime() {
        return speechTime;
    }


    public int getLevel() {
        return level;
    }


    @Override
    public final double getHealth() {
        return health;
    }


    public final long getLastAttackTime() {
        return lastAttackTime;
    }

    @Override
    public int hashCode() {
        // The narrowing cast keeps the low 32 bits; ids that differ only above them share a hash,
        // but equals still tells them apart.
        return (int) npcId;
    }


    @Override
    public final double getDamage() {
        return damage;
    }


    public final double getTargetY() {
        return targetY;
    }


    public final double getTargetX() {
        return targetX;
    }


    @Override
    public final synchronized void beginThrow() {
        if (attackTimer == null) {
            attackTimer = new Timer(DebugLog.describe("NPC attack animate"));
        }
        int nextFrame = this.nextFrame;
        // Later checks override earlier ones: lastYDelta always picks up or down, then any
        // non-zero lastXDelta replaces it with right or left, so horizontal motion wins. Each
        // attack array must be set, or reading its length throws a NullPointerException.
        if (lastYDelta < 0) {
            nextFrame = attackUpFrames[frameIndex % attackUpFrames.length];
        }
        if (lastYDelta >= 0) {
            nextFrame = attackDownFrames[frameIndex % attackDownFrames.length];
        }
        if (lastXDelta > 0) {
            nextFrame = attackRightFrames[frameIndex % attackRightFrames.length];
        }
        if (lastXDelta < 0) {
            nextFrame = attackLeftFrames[frameIndex % attackLeftFrames.length];
        }


        // After 400 ms the task restores the walking frame only if the sprite still shows this
        // attack frame; if updateFrame or another throw changed it meanwhile, the task leaves it.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (NPC.this) {
                    if (sprite == attackFrame) {
                        sprite = NPC.this.nextFrame;
                    }
                }

                cancel();
            }
        };
        // Scheduling before the assignments is fine: beginThrow holds the NPC lock, and the task
        // must take that lock before it reads sprite.
        attackTimer.schedule(task, 400);
        attackFrame = nextFrame;
        sprite = attackFrame;

    }

    public final int getAttackRange() {
        return attackRange;
    }


    @Override
    public final long getId() {
        return npcId;
    }


    public final long getLastUpdate() {
        return lastUpdate;
    }


    @Override
    public final void setDamage(double damage) {
        this.damage = damage;
    }


    public List<Item> getOffers() {
        return offers;
    }


    @Override
    public final String getSpeech() {
        return speech;
    }

    public String getDialogue() {
        return dialogue;
    }

    public String getIconPath() {
        return null;
    }


    protected int nextFrame = 0;
    double lastXDelta = 0;
    double lastYDelta = 0;
    boolean frameChanged = false;
    boolean directionChanged = false;

    protected int[] currentFrames = null;
    long lastTick;

    public final int getTileId() {
        // The first call seeds the idle animation, so idleFrames must be non-null and non-empty by
        // then.
        if (sprite == -999) {
            sprite = idleFrames[0];
            currentFrames = idleFrames;
            nextFrame = sprite;
        }


        // Check if we're dead or alive
        if (health == 0) {
            // When fleeing, frames cycle with frameIndex; otherwise the index comes from the
            // position. For example, locX 3 and locY 2 give 203, and 203 % 3 = 2, so the default
            // array yields 723.
            if (fleeing) {
                // Want to flick between monster dead frames
                return defaultFrames[frameIndex % defaultFrames.length];

            }
            // Use a consistent frame based on the coords for the icon
            return defaultFrames[Math.abs((int) (locX + (locY * 100)) % defaultFrames.length)];

        } else {
            // Returns whatever updateFrame, advanceFrame or beginThrow last stored.
            return this.sprite;
        }


    }


    @Override
    public final void setSpeech(String speech) {
        this.speech = speech;
        // Stamped on the elapsed-realtime clock, so the speech's age can be measured against
        // SystemClock.elapsedRealtime().
        this.speechTime = SystemClock.elapsedRealtime();
    }

    public final double getExtraSpeed() {
        return extraSpeed;
    }

    @Override
    public void addRecipe(Item item) {
        // Unlike addShopItem and addInventoryItem, this does not check for duplicates.
        items.add(item);
    }

    public final double getXDelta() {
        return xDelta;
    }

    @Override
    public final double getMaxHealth() {
        return maxHealth;
    }


    public final double getYDelta() {
        return yDelta;
    }


    @Override
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }


    public final boolean hasQuests() {
        return quests.size() > 0;
    }


    @Override
    public final void setTargetY(double targetY) {
        this.targetY = targetY;
    }


    public boolean canTrade() {
        return canTrade;
    }


    @Override
    public final int getDamagePercent() {
        // If maxDamage is 0, the double division yields infinity or NaN, which the int cast turns
        // into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        return (int) ((this.damage / this.maxDamage) * 100);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }


    @Override
    public final double getY() {
        return locY;
    }


    public final boolean isBusy() {
        return busy;
    }


    @Override
    public void removeBubble(Entity entity) {
        // Requires addFloatingText to have run at least once, since effects starts as null.
        effects.remove(entity);
        cachedEffects = null;
    }


    public final synchronized void updateFrame(long tickStart, boolean useTarget) {
        this.lastTick = tickStart;

        // Both flags are reset on every call; the branches below set them, and the commit step
        // reads them.
        frameChanged = false;
        directionChanged = false;

        // If no branch below picks a frame, the current sprite is kept.
        int frame = this.sprite; // Default frame


        // We have a base delay, scaled by difficulty.
        // Then we have an uneven offset from the tick and the speed.
        boolean d = (lastStepTime < tickStart - getScaledBaseDelay() + (tickStart % 15) + xDelta + yDelta);
        // Example: with a delay of 200, tickStart 1000 (1000 % 15 = 10) and zero deltas, the bound
        // is 810, so a lastStepTime of 790 steps and 815 does not. Positive deltas raise the bound
        // and make steps come sooner.
        if (d) {
            frameIndex++;
            lastStepTime = tickStart;
            frameChanged = true;
        }

        boolean posHasChanged = false;
        if (useTarget == true) {
            // Same sheet blocks as the delta branch below: west framesDown, east framesUp, south
            // framesLeft, north framesRight.
            if (locX > targetX) {
                posHasChanged = true;
                frame = framesDown[(frameIndex) % framesDown.length];
                currentFrames = framesDown;
            }
            if (locX < targetX) {
                posHasChanged = true;
                frame = framesUp[(frameIndex) % framesUp.length];
                currentFrames = framesUp;
            }

            // The y checks come after the x checks, so a vertical difference overrides the
            // horizontal frame when both differ.
            if (locY < targetY) {
                posHasChanged = true;
                frame = framesLeft[(frameIndex) % framesLeft.length];
                currentFrames = framesLeft;
            }
            if (locY > targetY) {
                posHasChanged = true;
                frame = framesRight[(frameIndex) % framesRight.length];
                currentFrames = framesRight;
            }
        } else {

            // Checks run y then x, so with both deltas non-zero the x branch wins. For example,
            // xDelta 1 and yDelta -1 first pick framesRight, then end on framesUp with
            // currentFrames set to framesUp.
            if (yDelta < 0) {
                posHasChanged = true;
                // Set frame of NORTH/UP
                frame = framesRight[(frameIndex) % framesRight.length];

                if (lastYDelta > 0) {   // Wasn't going up before. Turning!
                    if (xDelta == 0) {
                        frame = framesUp[(frameIndex) % framesUp.length];
                        directionChanged = true;
                    }
                }

                // Change the frame cache
                currentFrames = framesRight;
            }
            if (yDelta > 0) {
                posHasChanged = true;
                // Set frame of SOUTH/DOWN
                frame = framesLeft[(frameIndex) % framesLeft.length];

                if (lastYDelta < 0) {   // Wasn't going down before. Turning!
                    if (xDelta == 0) {
                        frame = framesDown[(frameIndex) % framesDown.length];
                        directionChanged = true;
                    }
                }

                // Change the frame cache
                currentFrames = framesLeft;
            }
            if (xDelta > 0) {
                posHasChanged = true;
                // Set frame of EAST/RIGHT
                frame = framesUp[(frameIndex) % framesUp.length];

                if (lastXDelta < 0) {   // Wasn't going left before. Turning!
                    if (yDelta == 0) {
                        frame = framesLeft[(frameIndex) % framesLeft.length];
                        directionChanged = true;
                    }
                }
                // Change the frame cache
                currentFrames = framesUp;
            }
            if (xDelta < 0) {
                posHasChanged = true;
                // Set frame of WEST/LEFT
                frame = framesDown[(frameIndex) % framesDown.length];

                if (lastXDelta > 0) {   // Wasn't going right before. Turning!
                    if (yDelta == 0) {
                        frame = framesLeft[(frameIndex) % framesLeft.length];
                        directionChanged = true;
                    }
                }
                // Change the frame cache
                currentFrames = framesDown;
            }
        }

        if (posHasChanged == true) {
            // We've changed movement vector or speed.
            if (xDelta != lastXDelta || yDelta != lastYDelta) {
                frameChanged = true;
            }
        }


        // Frame changed? Now we advance.
        if (posHasChanged == true) {
            if (frameChanged == true) {
                // After a turn, lastStepTime is moved back by two thirds of the delay, for example
                // 200 / 1.5 = 133 ms, so the next step comes sooner than a full delay.
                if (directionChanged == true) {
                    // We've turned on the spot. Make sure the lastStepTime is in the "past"
                    lastStepTime = tickStart - (long) (getScaledBaseDelay() / 1.5);
                }
                nextFrame = frame;
                sprite = nextFrame;
                // Deltas are recorded only when a frame is committed, so turn detection compares
                // against the last committed movement.
                lastXDelta = xDelta;
                lastYDelta = yDelta;
            }
        }


    }

    @Override
    public double getScale() {
        return scale;
    }


    public final void setFramesUp(int[] framesUp) {
        this.framesUp = framesUp;
    }


    @Override
    public final double getMaxDamage() {
        return maxDamage;
    }

    @Override
    public final int getHealthPercent() {
        // Example: health 30 of 120 gives 25; a maxHealth of 0 hits the same infinity or NaN cast
        // as getDamagePercent.
        return (int) ((this.health / this.maxHealth) * 100);
    }


    public final void setFramesRight(int[] framesRight) {
        this.framesRight = framesRight;
    }


    public final void setFramesLeft(int[] framesLeft) {
        this.framesLeft = framesLeft;
    }

    public boolean hasRecipes = false;
    public boolean shared = false;
    public boolean sleeping = false;
    public boolean questDone = false;
    public boolean emitting = false;
    public String ownerName = "";
    private double energy;
    private double pulse;
    private double shake;
    /**
     * Both stay -1 until setTargetTime or setCooldown replaces them.
     */
    private double targetTime = -1;
    private double cooldown = -1;
    /**
     * Set when the object is built, until setSpawnTime replaces it.
     */
    private long spawnTime = SystemClock.elapsedRealtime();
    private String statusText = "";

    public void setHasRecipes(boolean hasRecipes) {
        this.hasRecipes = hasRecipes;
    }

    public String getTypeName() {
        // Gives the runtime class name, so each subclass reports its own type.
        return getClass().getSimpleName();
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean hasQuestDone() {
        return questDone;
    }

    public boolean isEmitting() {
        return emitting;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isHidden() {
        // Inverse of visible.
        return !visible;
    }

    /**
     * Dead NPCs are totems, tracks, chests and the like, which have no health bar
     */
    @Override
    public boolean hasHealthBar() {
        return !dead;
    }

    @Override
    public final boolean isNpc() {
        return true;
    }

    @Override
    public String getBaseName() {
        return name;
    }

    @Override
    public boolean isConfused() {
        return false;
    }

    @Override
    public boolean isPoisoned() {
        return false;
    }

    @Override
    public final boolean isStunnedFlag() {
        return false;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public final double getEnergy() {
        return energy;
    }

    @Override
    public final void setEnergy(double energy) {
        this.energy = energy;
    }

    @Override
    public final double getPulse() {
        return pulse;
    }

    @Override
    public final void setPulse(double pulse) {
        this.pulse = pulse;
    }

    @Override
    public double getShake() {
        return shake;
    }

    @Override
    public final void setShake(double shake) {
        this.shake = shake;
    }

    @Override
    public final void setTargetTime(double targetTime) {
        this.targetTime = targetTime;
    }

    @Override
    public final void setCooldown(double cooldown) {
        this.cooldown = cooldown;
    }

    @Override
    public final void setSpawnTime(long spawnTime) {
        this.spawnTime = spawnTime;
    }
}
