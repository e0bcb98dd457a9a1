/*
 * Client-side state of one player character: position and movement target, server stats, status
 * effects, loot items, overlay labels and sprite frames. updateMovement turns each tick's deltas
 * into a directional frame and keeps the last direction, which beginThrow reads to show an attack
 * frame that a shared timer reverts after 400 ms. getTileId then decides whether the walking,
 * combat-cycle or fallen frame is drawn. rebuildLabel composes the tagged, faction-coloured name
 * label and passes it to addFloatingText, which keeps it first in a list of at most five that
 * getBubbles caches as an array. setAttackTarget and isTargeting track actors with ten-second
 * timestamps.
 */
package org.soltetec.wintersunrpg.characters;

import android.graphics.Color;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import app.sprite.TileSprite;
import app.item.Item;
import org.soltetec.wintersunrpg.characters.players.Admin;
import org.soltetec.wintersunrpg.communications.ServerConnection;
import org.soltetec.wintersunrpg.utils.Entity;
import org.soltetec.wintersunrpg.utils.Facing;

/**
 * Represents a player character in the game
 */
public class Player implements Actor {
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// Animation related stuff /////////////////////////////////////
	public static final String PROTECTORATE_DESCRIPTION = "The protectorate, an alliance between human villages are the keepers of order in the realm.";
	public static final String MONSTER_DESCRIPTION = "Monsters entered WinterSun through a rift in the underworld, empowered with the hatred of anything not their own they lay waste to everything in their way.";
	public static final String DRUID_DESCRIPTION = "Druids were part of the Protectorate, until they caused a rift, unleashing demons from the underworld. Outcast, they hide away plotting their revenge!";
	public static final String TROLL_DESCRIPTION = "A troll - a rude, unhelpful user who has been rated as a nuisance by other players";
	/**
	 * The two tiles animFrame alternates between on each animation step; getTileId shows them
	 * instead of the directional frame while isGhost is true.
	 */
	private static final int[] ANIM_FRAMES = {2222, 2223};
	/**
	 * Tick time of the last animation step; updateMovement advances animIndex once this falls
	 * behind the scaled delay.
	 */
	long lastAnimTime;
	/**
	 * Shared by every Player and created by the first beginThrow; it runs the tasks that return
	 * the sprite to its walking frame after an attack.
	 */
	private static Timer attackTimer;
	public boolean invisible = false;
	private Entity nameLabel;
	/**
	 * Overlay labels, with the state-2 name label kept at index 0; rebuildLabel calls and
	 * removeBubble change it, and getBubbles snapshots it.
	 */
	private List<Entity> labels;
	/**
	 * Snapshot of labels handed out by getBubbles; null means the next getBubbles must build a new
	 * one.
	 */
	private Entity[] labelArray;
	private double lastX, lastY;
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	public double speedScale = 1;
	/**
	 * Animation step delay before getScaledBaseDelay applies its 1.35 or 0.6 multiplier.
	 */
	public long baseDelay = 200;
	public boolean frozen = false;
	public boolean stunned = false;
	public boolean knockedBack = false;
	public int colorBrown = Color.argb(75, 132, 68, 4);
	public int colorOrange = Color.argb(35, 232, 156, 60);
	public int colorBlue = Color.argb(150, 0, 74, 148);
	public boolean active = true;
	protected int rank = 0;
	/**
	 * -1 means no skin slot, in which case getEffectiveRank falls back to the tile id.
	 */
	private int slot = -1;
	/**
	 * Returned by isGhost. While true, getTileId shows the cycling animFrame and
	 * removeExpiredEffects drops every status effect.
	 */
	private boolean inCombat = false;
	private boolean busy = false;
	private String title = null;
	protected int tileSize = 17;
	public String name = null;
	private int animFrame = ANIM_FRAMES[0];
	private String rawDescription = "";
	private String details = "";
	public boolean running = false;
	private List<Item> items = new ArrayList<Item>();
	/**
	 * -1 when unset; setStatusText resets this and targetTime to -1.
	 */
	public double cooldown = -1;
	public double targetTime = -1;
	public double moveDelay = 0;
	private long lastMoveTime = 0;
	/**
	 * Defaults to the construction time on the elapsedRealtime clock, the same clock setSpeech and
	 * setAttackTarget use.
	 */
	public long spawnTime = SystemClock.elapsedRealtime();
	public double maxHealth = 0;
	private double maxDamage = 0;
	public boolean poisoned = false;
	public boolean confused = false;
	public boolean pvp = false;
	public boolean away = false;
	public boolean dead = false;
	private String statusText = "";
	public int lightRadius = 0;
	public String faction = "";
	public int level = 0;
	public long lastSeen = 0;
	public double posX;
	public double posY;
	public double xDelta;
	public double yDelta;
	public double targetX;
	public double targetY;
	public double moveSpeed;
	public double rotation;
	public double scale = 1;
	public double weight;
	public double reserve;
	public double pulse;
	public double shake;
	/**
	 * An hp of exactly 0 makes getTileId draw a fallen frame and makes removeExpiredEffects drop
	 * all effects.
	 */
	public double hp;
	public String tooltip;
	public double damage = 0;
	public int tier = 0;
	public int karma = 0;
	public long id = 0;
	public long lastUpdateTime = 0;
	private int animIndex = 0;
	private List<TileSprite> statusEffects = new ArrayList<TileSprite>();
	private ConcurrentHashMap<String, TileSprite> effectsByName = new ConcurrentHashMap<String, TileSprite>();
	/**
	 * -999 marks that no frame has been chosen yet; the first getTileId replaces it with the first
	 * idle frame and copies that into baseFrame.
	 */
	protected int currentFrame = -999;
	/**
	 * Directional walk cycles, indexed by animIndex modulo their length, so arrays of any non-zero
	 * length work; the setters below can swap them.
	 */
	protected int[] framesUp = new int[]{1382, 1383};
	protected int[] framesDown = new int[]{1386, 1387};
	protected int[] framesRight = new int[]{1393, 1394};
	protected int[] framesLeft = new int[]{1390, 1389};
	protected int[] idleFrames = new int[]{1385};
	/**
	 * Single-frame attack poses chosen by beginThrow from the last movement direction.
	 */
	protected int[] attackLeftFrames = new int[]{1392};
	protected int[] attackRightFrames = new int[]{1396};
	protected int[] attackUpFrames = new int[]{1384};
	protected int[] attackDownFrames = new int[]{1388};
	// Dead
	protected int[] fallbackFrames = new int[]{720, 716, 723};
	/**
	 * Its whole part is ignored by getXpPercent, which reads only the fraction.
	 */
	private double energy = 0;
	int moveIndex = 0;
	int moveCount = 0;
	/**
	 * Last walking frame chosen by updateMovement; beginThrow's task restores currentFrame to it
	 * after an attack.
	 */
	protected int baseFrame = 0;
	/**
	 * Frame set by the latest beginThrow. The timer task restores baseFrame only while
	 * currentFrame still equals this, so a frame chosen since then is kept.
	 */
	int attackFrame = 0;
	/**
	 * Last non-idle step direction, as -1, 0 or 1 per axis when integer deltas are passed; these
	 * drive both turn detection and the attack direction.
	 */
	double lastXDelta = 0;
	double lastYDelta = 0;
	/**
	 * Reset at the start of every updateMovement call; they record whether this tick stepped the
	 * animation and whether it was a straight reversal.
	 */
	boolean frameChanged = false;
	boolean directionChanged = false;
	/**
	 * The name without status tags; rebuildLabel prints it with the tag line and getIconKey builds
	 * a cache key from it.
	 */
	private String baseName;
	/**
	 * Maps each tracked actor to the elapsedRealtime at which it was tracked. It is created by the
	 * first setAttackTarget.
	 */
	private ConcurrentHashMap<Actor, Long> actors;
	/**
	 * updateMovement sets its angle by direction: 0 up, 90 right, 180 down, 270 left.
	 */
	public Facing heading;

	/**
	 * New character
	 *
	 * @param name     name
	 */
	public Player(String name) {
		baseName = name;
		this.name = name;
		heading = new Facing(0.2f);
		// This also creates the labels list through addFloatingText, so setAfk has a non-null list to
		// synchronize on.
		rebuildLabel();
	}

	@Override
	public String getFaction() {
		return faction;
	}

	public boolean isHidden() {
		return invisible;
	}

	@Override
	public boolean isConfused() {
		return confused;
	}

	public boolean isDead() {
		return dead;
	}

	@Override
	public final void setEnergy(double a) {
		energy = a;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public final void setHealth(double hp) {
		this.hp = hp;
	}

	@Override
	public boolean isPoisoned() {
		return poisoned;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public final void updateMovement(long time, int xDelta, int yDelta) {
		frameChanged = false;
		directionChanged = false;

		int frame;
		// A step happens when lastAnimTime is below time minus the scaled delay, plus time % 15
		// and the deltas; e.g. delay 200, time 1000, no deltas: 1000 - 200 + 10 = 810, so a
		// lastAnimTime under 810 steps.
		if (lastAnimTime < time - getScaledBaseDelay() + (time % 15) + xDelta + yDelta) {
			animIndex++;
			lastAnimTime = time;
			frameChanged = true;
		}

		// animFrame keeps cycling even when idle, and getTileId returns it instead of the
		// directional frame while in combat.
		animFrame = ANIM_FRAMES[animIndex % ANIM_FRAMES.length];
		// Starting from the current frame means a tick with no movement leaves frame, heading and
		// last deltas untouched.
		frame = currentFrame;
		boolean moving = false;
		// Vertical checks run before horizontal ones, so a diagonal step ends with the horizontal
		// frame and heading; e.g. xDelta 1 and yDelta -1 give framesRight and angle 90.
		if (yDelta < 0) {
			frame = framesUp[animIndex % framesUp.length];
			// A straight reversal shows a turning frame for one step: up after down uses
			// framesRight, down after up framesLeft, and either horizontal reversal framesDown.
			if (lastYDelta > 0 && xDelta == 0) {
				frame = framesRight[animIndex % framesRight.length];
				directionChanged = true;
			}
			heading.setAngle(0);
			moving = true;

		}
		if (yDelta > 0) {
			frame = framesDown[animIndex % framesDown.length];
			if (lastYDelta < 0 && xDelta == 0) {
				frame = framesLeft[animIndex % framesLeft.length];
				directionChanged = true;
			}
			heading.setAngle(180);
			moving = true;
		}
		if (xDelta > 0) {
			frame = framesRight[animIndex % framesRight.length];
			if (lastXDelta < 0 && yDelta == 0) {
				frame = framesDown[animIndex % framesDown.length];
				directionChanged = true;
			}
			heading.setAngle(90);
			moving = true;

		}
		if (xDelta < 0) {
			frame = framesLeft[animIndex % framesLeft.length];
			if (lastXDelta > 0 && yDelta == 0) {
				frame = framesDown[animIndex % framesDown.length];
				directionChanged = true;
			}
			heading.setAngle(270);
			moving = true;
		}
		// Any change of direction updates the frame at once, even when the step timer has not
		// fired.
		if (moving && (xDelta != lastXDelta || yDelta != lastYDelta)) {
			frameChanged = true;
		}
		// Use a smaller moving anim time than idle if we're changing direction
		if (moving && frameChanged) {
			if (directionChanged) {
				// Backdating by delay / 1.5 brings the next step sooner; with delay 200
				// lastAnimTime becomes time - 133, so the next step comes about 67 later instead
				// of 200, before the time % 15 and delta terms.
				lastAnimTime = time - (long) (getScaledBaseDelay() / 1.5D);
			}
			baseFrame = frame;
			currentFrame = frame;
			// The last deltas are kept only while moving. When the actor stops they still hold the
			// final direction, which beginThrow uses to pick its frame.
			lastXDelta = xDelta;
			lastYDelta = yDelta;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isStunned() {
		return false;
	}

	/**
	 * Remove any tracking we have for this actor
	 */
	public void forgetActor(Actor e) {
		if (actors == null) {
			return;
		}
		actors.remove(e);
	}

	/**
	 * Holds the labels lock as well as the one rebuildLabel takes on this player while the tags
	 * change.
	 */
	public void setAfk(boolean away) {
		this.away = away;
		synchronized (labels) {
			rebuildLabel();
		}
	}

	@Override
	public final String getBaseName() {
		return baseName;
	}

	public void setKnockedBack(boolean a) {
		knockedBack = a;
	}

	@Override
	public double getShake() {
		return shake;
	}

	public void setFramesRight(int[] framesRight) {
		this.framesRight = framesRight;
	}

	@Override
	public final void setPulse(double a) {
		pulse = a;
	}

	public final void setFramesUp(int[] framesUp) {
		this.framesUp = framesUp;
	}

	@Override
	public final Entity[] getBubbles() {

		// Null until the first addFloatingText. The array is cached, and the same instance goes to every
		// caller until addFloatingText or removeBubble clears it.
		if (labels == null) {
			return null;
		}
		if (labelArray != null) {
			return labelArray;
		}
		if (labelArray == null) {
			labelArray = labels.toArray(new Entity[labels.size()]);
			return labelArray;
		}
		return labelArray;
	}

	public final void setFramesDown(int[] framesDown) {
		this.framesDown = framesDown;
	}

	@Override
	public boolean isGhost() {
		return inCombat;
	}

	public final void setIdleFrames(int[] idleFrames) {
		this.idleFrames = idleFrames;
	}

	@Override
	public List<TileSprite> getEffects() {
		return statusEffects;
	}

	public final void setFramesLeft(int[] framesLeft) {
		this.framesLeft = framesLeft;
	}

	@Override
	public boolean isBusy() {
		return busy;
	}

	/**
	 * Blank or whitespace-only titles become null, so getTitle returns either null or text with
	 * visible characters.
	 */
	public void setTitle(String title) {
		if (title == null || title.trim().length() == 0)
			title = null;
		this.title = title;
	}

	@Override
	public String getStatusText() {
		return statusText;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public void clearRecipes() {
		items.clear();
	}

	public void setDescription(String description) {
		this.rawDescription = description;
	}

	@Override
	public double getSpeedScale() {
		return speedScale;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void removeExpiredEffects() {
		long time = SystemClock.elapsedRealtime();
		// The list itself is the lock. The loop walks a copy so that removing from statusEffects
		// does not disturb the iteration.
		synchronized (statusEffects) {
			List<TileSprite> clone = new ArrayList<TileSprite>(statusEffects);
			for (TileSprite statusEffect : clone) {
				// An effect expires once getLoadedAt plus getLayer is before now, e.g. loaded at
				// 5000 with 3000 expires after 8000. The name map entry goes too, even if another
				// effect shares that name.
				if (statusEffect.getLoadedAt() + statusEffect.getLayer() < time || inCombat || hp == 0) {
					statusEffects.remove(statusEffect);
					effectsByName.remove(statusEffect.getName());
				}
			}
		}
	}

	public final void setLastUpdate(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	@Override
	public final boolean isNpc() {
		// Only hash codes are compared, so any faction string whose hash equals NPC.ATTITUDE_HASH
		// also counts as an NPC.
		return faction.hashCode() == NPC.ATTITUDE_HASH;
	}

	public void setFaction(String faction) {
		// Interning makes equal faction strings share one instance, and a null faction throws
		// here. The name label colour depends on faction, so the label is rebuilt.
		this.faction = faction.intern();
		rebuildLabel();
	}

	/**
	 * Creates the map on first use. Tracking an actor already in the map replaces its timestamp,
	 * which restarts its ten-second window.
	 */
	public synchronized void setAttackTarget(Actor actor) {
		if (actors == null) {
			actors = new ConcurrentHashMap<Actor, Long>();
		}
		try {
			// Try to select the newly tracked actor
			WinterSun.getInstance().trySelectCharacter(actor);
		} catch (Throwable c) {
			// Any Throwable from selection is only logged, so the actor is still tracked below.
			DebugLog.logError(c);
		}
		// This timestamp lets isTargeting treat the actor as recent for 10 seconds.
		actors.put(actor, SystemClock.elapsedRealtime());
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	synchronized public void rebuildLabel() {
		String tagLine = "";
		if (away) {
			tagLine += "AFK";
		}
		if (pvp) {
			if (tagLine.length() > 0) {
				tagLine += ",";
			}
			tagLine += "PvP";
		}

		// With no connection only AFK and PvP can appear, and the label keeps its default colour.
		ServerConnection c = WinterSun.getInstance().getConnection();
		if (c != null) {
			if (c.containsCharacter(this)) {
				if (tagLine.length() > 0) {
					tagLine += ",";
				}
				tagLine += "I";
			}
			if (c.containsPlayerEntry(this)) {
				if (tagLine.length() > 0) {
					tagLine += ",";
				}
				tagLine += "F";
			}
		}

		if (tagLine.length() > 0) {
			tagLine = "[" + tagLine + "]";
		}
		// A new name label is built on every call. State 2 makes addFloatingText replace the previous one
		// rather than stack it.
		nameLabel = new Entity(baseName + tagLine);
		nameLabel.setBaseSize(256);
		nameLabel.setTileSize(64);
		nameLabel.setState(2);
		nameLabel.setLabel(faction);
		if (c != null) {
			// Colour depends on the local player's faction. A different non-empty faction is red
			// by default, yellow for Dangerous and grey for Teleport or Benign, while Bandit keeps
			// the same red.
			Player player = WinterSun.getInstance().getConnection().getPlayer();
			if (player != null) {
				if (!player.getFaction().equals(faction)) {
					if (faction != null) {
						if (faction.length() > 0) {
							nameLabel.setColor(Color.argb(255, 255, 128, 128));
							if (faction.equals("Dangerous")) {
								nameLabel.setColor(Color.argb(255, 255, 255, 64));
							} else if (faction.equals("Bandit")) {
								nameLabel.setColor(Color.argb(255, 255, 128, 128));
							} else if (faction.equals("Teleport") || faction.equals("Benign")) {
								nameLabel.setColor(Color.argb(255, 192, 192, 192));
							}
						}
					}
				}
				// A level below -10 turns the name yellow whatever the faction, overriding the
				// colours set above.
				if (getLevel() < -10) {
					nameLabel.setColor(Color.argb(255, 255, 255, 64));
				}
			}
		}
		addFloatingText(nameLabel);
	}

	public void setInCombat(boolean inCombat) {
		this.inCombat = inCombat;
	}

	public void clearActors() {
		if (actors != null) {
			actors.clear();
		}
	}

	public void setConfused(boolean confused) {
		this.confused = confused;
	}

	public final int[] getFramesRight() {
		return framesRight;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final int[] getFramesUp() {
		return framesUp;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public final int[] getFramesDown() {
		return framesDown;
	}

	public final void setKarma(int karma) {
		this.karma = karma;
	}

	public final int[] getTileIds() {
		return idleFrames;
	}

	public final void setTier(int tier) {
		this.tier = tier;
	}

	public final int[] getFramesLeft() {
		return framesLeft;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	@Override
	public void addSprite(TileSprite ie) {
		// Duplicates by equals are ignored. The name map holds one effect per key, so a later
		// effect with the same key replaces the entry that hasItem sees.
		if (!statusEffects.contains(ie)) {
			statusEffects.add(ie);
			effectsByName.put(ie.getName(), ie);
		}
	}

	/**
	 * How long it takes to cross 1 tile - modified by our speed scale
	 *
	 * @return time delay
	 */
	public int getScaledBaseDelay() {
		// Any scale above 1 gives 1.35 times baseDelay and any below 1 gives 0.6 times, truncated
		// to int; e.g. baseDelay 200 gives 270, 120 or 200.
		double a = getSpeedScale();
		double b = 1d;
		if (a > 1.0) {
			b = 1.35;
		} else if (speedScale < 1) {
			b = 0.6;
		}
		return (int) (baseDelay * b);
	}

	public final void setLastMoveTime(long lastMoveTime) {
		this.lastMoveTime = lastMoveTime;
	}

	@Override
	public final void setTargetTime(double a) {
		targetTime = a;
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Setting a status also clears cooldown and targetTime to -1.
	 */
	public void setStatusText(String statusText) {
		this.statusText = statusText;
		cooldown = -1;
		targetTime = -1;
	}

	@Override
	public final void setShake(double a) {
		shake = a;
	}

	public String getDescription() {
		return rawDescription;
	}

	public final void setMaxHealth(double maxHealth) {
		this.maxHealth = maxHealth;
	}

	@Override
	public void removeSprite(TileSprite ie) {
		if (statusEffects.contains(ie)) {
			statusEffects.remove(ie);
			effectsByName.remove(ie.getName());
		}
	}

	public String getName() {
		return name;
	}

	public final void setMaxDamage(double maxDamage) {
		this.maxDamage = maxDamage;
	}

	@Override
	public final boolean isStunnedFlag() {
		return false;
	}

	/**
	 * Without a skin slot or name this is the current tile id; otherwise it is rank minus tile id
	 * plus slot, e.g. rank 10, tile 1385, slot 2 gives -1373. Calling getTileId may also set the
	 * first idle frame.
	 */
	public int getEffectiveRank() {
		if (getSkinSlot() == -1 || name == null || name.length() == 0) {
			return getTileId();
		}
		return rank - getTileId() + getSkinSlot();
	}

	public final void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * Two players are equal when they are of exactly the same class and have the same id; hashCode
	 * uses the same id cast to int, so the two agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if(o instanceof NPC) {
			return false;
		}
		Player player = (Player) o;
		return id == player.id;
	}

	@Override
	public List<Item> getLoot() {
		return items;
	}

	public final long getLastServerTime() {
		return lastUpdateTime;
	}

	/**
	 * Writes straight onto the current name label, so the next rebuildLabel replaces it with a
	 * fresh label in its faction colour.
	 */
	public void setNameColor(int a) {
		nameLabel.color = a;
	}

	@Override
	public final long getSpeechTime() {
		return speechTime;
	}

	public String getTooltip() {
		return tooltip;
	}

	public final void setSkinSlot(int slot) {
		this.slot = slot;
	}

	@Override
	public final double getHealth() {
		return hp;
	}

	public int getRank() {
		return rank;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int hashCode() {
		return (int) id;
	}

	@Override
	public final double getDamage() {
		return damage;
	}

	public final int getRating() {
		return karma;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
	}

	@Override
	public final synchronized void addFloatingText(Entity e) {
		if (labels == null) {
			labels = new ArrayList<Entity>();
		}
		int spot = 0;
		// A state-2 label, or any label into an empty list, goes to index 0, replacing a state-2
		// label already there. Any other label goes to index 1, e.g. [name, a] plus b gives [name,
		// b, a].
		if (e.getState() == 2 || labels.size() == 0) {
			if (labels.size() > 0) {
				if (labels.get(0).getState() == 2) {
					labels.remove(0);
				}
			}
		} else {
			spot = 1;
		}
		labels.add(spot, e);
		// New labels enter at the front, so dropping the last entry caps the list at five by
		// removing the one inserted longest ago.
		if (labels.size() > 5) {
			labels.remove(labels.size() - 1);
		}
		// Clearing the cached array makes the next getBubbles build a fresh snapshot.
		labelArray = null;
	}

	public final int getTier() {
		return tier;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public final synchronized void beginThrow() {
		if (attackTimer == null) {
			attackTimer = new Timer(DebugLog.describe("Player attack animate"));
		}
		// The vertical test always sets a frame, up for a negative lastYDelta and down otherwise,
		// and horizontal movement then overrides it; e.g. lastXDelta -1 gives the left attack
		// frame, and a player that never moved gets the down frame.
		int frame = baseFrame;
		if (lastYDelta < 0) {
			frame = attackUpFrames[animIndex % attackUpFrames.length];
		}
		if (lastYDelta >= 0) {
			frame = attackDownFrames[animIndex % attackDownFrames.length];
		}
		if (lastXDelta > 0) {
			frame = attackRightFrames[animIndex % attackRightFrames.length];
		}
		if (lastXDelta < 0) {
			frame = attackLeftFrames[animIndex % attackLeftFrames.length];
		}

		// Runs on the shared timer thread 400 ms later. It restores baseFrame only while this
		// attack frame is still showing, then cancels itself.
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				if (currentFrame == attackFrame) {
					currentFrame = baseFrame;
				}
				cancel();
			}
		};
		attackTimer.schedule(tt, 400);
		attackFrame = frame;
		currentFrame = frame;
	}

	public final long getLastMoveTime() {
		return lastMoveTime;
	}

	public void setSpeedScale(double speedScale) {
		this.speedScale = speedScale;
	}

	@Override
	public final long getId() {
		return id;
	}

	public final double getCooldown() {
		return cooldown;
	}

	public final void setLightRadius(int a) {
		lightRadius = a;
	}

	@Override
	public final void setDamage(double a) {
		damage = a;
	}

	public final double getTargetTime() {
		return targetTime;
	}

	public final void setMoveDelay(double a) {
		moveDelay = a;
	}

	@Override
	public final String getSpeech() {
		return speech;
	}

	/**
	 * Set together by setSpeech: speechTime is the elapsedRealtime of the last call, and stays 0
	 * before any.
	 */
	private String speech;
	private long speechTime;


	public final int getSkinSlot() {
		return slot;
	}

	public final void setLastX(double lastX) {
		this.lastX = lastX;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public final int getTileSize() {
		return tileSize;
	}

	public final void setLastY(double lastY) {
		this.lastY = lastY;
	}

	/**
	 * Reset the current frame to the first idle frame
	 */
	public final void resetToIdle() {
		currentFrame = idleFrames[0];
	}

	@Override
	public final void setSpeech(String speech) {
		this.speech = speech;
		speechTime = SystemClock.elapsedRealtime();
	}

	public int getLevel() {
		return level;
	}

	@Override
	public void addRecipe(Item item) {
		items.add(item);
	}

	public final long getSpawnTime() {
		return spawnTime;
	}

	@Override
	public final double getMaxHealth() {
		return maxHealth;
	}

	public final int getLightRadius() {
		return lightRadius;
	}

	@Override
	public final void setSpawnTime(long lastMoveTime) {
		spawnTime = lastMoveTime;
	}

	public final int getTileId() {
		// The first call settles the idle frame and makes it baseFrame, so beginThrow's task has a
		// frame to return to even if the player never moved.
		if (currentFrame == -999) {
			baseFrame = currentFrame = idleFrames[0];
		}
		// Order matters: the isGhost check wins over the hp check, so a ghost with hp 0 still
		// shows animFrame.
		if(isGhost()) {
			return animFrame;
		}
		if (hp == 0 && !isGhost()) {
			// Math.abs keeps a negative pulse from giving a negative index, e.g. pulse -0.5 gives
			// |-50 % 3| = 2.
			return fallbackFrames[Math.abs((int) (pulse * 100) % fallbackFrames.length)];
		}
		return currentFrame;
	}

	@Override
	public final void setCooldown(double currentTimePlusCooldown) {
		cooldown = currentTimePlusCooldown;
	}

	public final double getScaledMoveDelay() {
		// Running multiplies the delay by RUN_MULTIPLIER, e.g. 100 becomes 170.
		if (running) {
			return moveDelay * RUN_MULTIPLIER;
		} else {
			return moveDelay;
		}
	}

	@Override
	public final int getDamagePercent() {
		// Truncates toward zero, e.g. 37 of 80 is 46. With maxDamage 0, a damage of 0 gives NaN,
		// cast to 0, and a positive damage gives infinity, cast to Integer.MAX_VALUE.
		return (int) ((damage / maxDamage) * 100);
	}

	public final int getXpPercent() {
		// Uses only the fractional part of energy, e.g. 3.5 gives 50 and -2.25 gives -25.
		double atomicWeight = (getEnergy() - (int) getEnergy());
		return (int) (atomicWeight * 100);
	}

	@Override
	public final double getPulse() {
		return pulse;
	}

	public final double getLastX() {
		return lastX;
	}

	@Override
	public void removeBubble(Entity entity) {
		// Clearing the cached array makes the next getBubbles leave out the removed label.
		labels.remove(entity);
		labelArray = null;
	}

	public final double getLastY() {
		return lastY;
	}

	@Override
	public final double getEnergy() {
		return energy;
	}

	public boolean hasItem(String key) {
		// Looks up status effects by name through the map addSprite and removeSprite keep, not the
		// loot list.
		return effectsByName.containsKey(key);
	}

	@Override
	public final double getMaxDamage() {
		return maxDamage;
	}

	public boolean isKnockedBack() {
		return knockedBack;
	}

	@Override
	public final int getHealthPercent() {
		// Truncates like getDamagePercent, e.g. 45 of 60 gives 75; a maxHealth of 0 gives 0 for hp
		// 0 and Integer.MAX_VALUE for positive hp.
		return (int) ((hp / maxHealth) * 100);
	}

	public final boolean isTargeting(Actor actor) {
		if (actors == null) {
			return false;
		}
		if (actors.size() == 0) {
			return false;
		}
		Long aLong = actors.get(actor);
		if (aLong == null) {
			return false;
		}
		// A timestamp ten seconds old or more counts as expired, and the entry is removed here;
		// expired actors are pruned only when queried.
		if (SystemClock.elapsedRealtime() - aLong < 10000) {
			return true;
		}
		actors.remove(actor);
		return false;
	}

	// Set by the subclasses: the first tile of the class's sprite sheet, and look flags
	protected int baseTile;
	public int colour, secondaryColour, highlightColour;
	public boolean showsAura, armoured, usesAltFrames, isRanged;

	// Stats from the server
	public double experience, mana, maxMana, attack, armour, defence, strength, agility, magic, ranged, stamina, luck,
			wisdom, charisma, speed, critical, healthRegen, manaRegen;
	public boolean usesRage, usesStamina;
	public int gold, attributePoints, subtype;
	public String characterSuffix;

	// Appearance: the "hair,skin,clothes" hex tint, and the sprite colours it replaces
	private String colorTint;
	public int paletteRed, paletteGreen, paletteBlue, hairColor, skinColor, clothesColor;
	public boolean hasClothes;

	private String typeName;
	private String mapName;
	private String clan;
	public String accountName = "";
	/**
	 * isHostile, isInBattle, isFlagged and the setters below read and write these; setSpawning
	 * stores into lagging.
	 */
	public boolean hostile, fighting, lagging, speaking, deafened, inGame, spawned;
	public long lastStepTime;
	public double getX() {
		return posX;
	}

	public double getY() {
		return posY;
	}

	public void setX(double x) {
		posX = x;
	}

	public void setY(double y) {
		posY = y;
	}

	public void setTargetX(double x) {
		targetX = x;
	}

	public void setTargetY(double y) {
		targetY = y;
	}

	/**
	 * True until the player is within 0.2 of its target, as the world tick counts arrival
	 */
	public boolean isMoving() {
		// A targetX of -1 means no target. As an example, position 3.0 with target 3.15 counts as
		// arrived.
		return targetX != -1 && (Math.abs(posX - targetX) > 0.2d || Math.abs(posY - targetY) > 0.2d);
	}

	/**
	 * Stops the player where it stands, as the world tick does
	 */
	public void stopMoving() {
		// The target becomes the current position, so isMoving is false until a new target is set.
		targetX = posX;
		targetY = posY;
	}

	public double getMoveSpeed() {
		return moveSpeed;
	}

	public void setExtraSpeed(double speed) {
		// Replaces moveSpeed outright rather than adding to it; getMoveSpeed returns this value.
		moveSpeed = speed;
	}

	public void setLastSeen(long time) {
		lastSeen = time;
	}

	public boolean isActive() {
		return active;
	}

	public void markActive() {
		active = true;
	}

	public boolean isHostile() {
		return hostile;
	}

	public void setHostile(boolean hostile) {
		this.hostile = hostile;
	}

	public boolean isInBattle() {
		return fighting;
	}

	public void setFighting(boolean fighting) {
		this.fighting = fighting;
	}

	public boolean isFlagged() {
		return pvp;
	}

	public void setSpawning(boolean lagging) {
		this.lagging = lagging;
	}

	public void setInGame(boolean inGame) {
		this.inGame = inGame;
	}

	public void setSpawned(boolean spawned) {
		this.spawned = spawned;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public void setAttributePoints(int points) {
		attributePoints = points;
	}

	public void setCharacterSuffix(String suffix) {
		characterSuffix = suffix;
	}

	public double getExperience() {
		return experience;
	}

	public void setExperience(double experience) {
		this.experience = experience;
	}

	public double getMana() {
		return mana;
	}

	public void setMana(double mana) {
		this.mana = mana;
	}

	public double getMaxMana() {
		return maxMana;
	}

	public void setMaxMana(double maxMana) {
		this.maxMana = maxMana;
	}

	public int getEnergyPercent() {
		// Based on mana and maxMana rather than energy, truncated the same way as
		// getHealthPercent.
		return (int) ((mana / maxMana) * 100);
	}

	public String getClan() {
		return clan;
	}

	public void setClanName(String clan) {
		// An empty clan field (login, player list) means no clan, as null does.
		if (clan != null && clan.isEmpty()) clan = null;
		this.clan = clan;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getColorTint() {
		return colorTint;
	}

	public void setHealthColour(String colorTint) {
		this.colorTint = colorTint;
	}

	public boolean hasNameColor() {
		// Reads the tint set through setHealthColour. Empty text and "null" in any letter case,
		// such as "NULL", count as no colour.
		return colorTint != null && colorTint.length() != 0 && !colorTint.toLowerCase().equals("null");
	}

	/**
	 * Cache key of the player's icon, the first idle tile
	 */
	public String getIconKey() {
		// For example, baseName "Scout" with idle frame 1385 gives "Scout_1385".
		return baseName + "_" + idleFrames[0];
	}

	public int getBaseTile() {
		return baseTile;
	}

	/**
	 * The renderer recolours the tiles baseTile to baseTile + 20
	 */
	public int getSkinTileCount() {
		// 21 because both ends count: baseTile through baseTile + 20.
		return 21;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public boolean hasHealthBar() {
		return true;
	}

	public boolean isModerator() {
		// True only for an Admin instance, whatever the rank.
		return this instanceof Admin;
	}
}
