package org.soltetec.wintersunrpg.characters;

import java.util.List;

import app.sprite.TileSprite;
import app.item.Item;
import org.soltetec.wintersunrpg.utils.Entity;

/**
 * A character in the game world
 */
public interface Actor {

	/**
	 * Player multiplies moveDelay by this while running, so 100 becomes 170.
	 */
	double RUN_MULTIPLIER = 1.7;
	Entity[] EMPTY_LABELS = new Entity[0];

	String getFaction();

	boolean isConfused();

	void setEnergy(double ranged);

	void setHealth(double hp2);

	boolean isPoisoned();

	boolean isStunned();

	String getBaseName();

	double getShake();

	/**
	 * Player uses pulse to choose the frame shown while hp is 0, so changing it steps through
	 * those frames.
	 */
	void setPulse(double p);

	/**
	 * Return the overlay labels
	 *
	 * @return Entities
	 */
	public Entity[] getBubbles();

	/**
	 * While true, Player shows its combat frame cycle and clears all status effects on the next
	 * expiry pass.
	 */
	boolean isGhost();

	List<TileSprite> getEffects();

	boolean isBusy();

	String getStatusText();

	/**
	 * Remove all items inventoried
	 */
	void clearRecipes();

	/**
	 * @return the total speed scale factor of this actor
	 */
	public double getSpeedScale();
	
	/**
	 * Remove old status effects
	 */
	void removeExpiredEffects();

	/**
	 * @return true if this is an NPC
	 */
	public boolean isNpc();

	/**
	 * Add a status effect that will apply to this character
	 *
	 * @param ie
	 */
	void addSprite(TileSprite ie);

	void setTargetTime(double a);

	void setShake(double a);

	/**
	 * Remove a status effect from this character
	 *
	 * @param ie
	 */
	void removeSprite(TileSprite ie);

	boolean isStunnedFlag();

	List<Item> getLoot();

	long getSpeechTime();

	/**
	 * @return the current hp of this character
	 */
	double getHealth();

	/**
	 * @return damage taken by this actor
	 */
	double getDamage();

	/**
	 * Add a status label
	 *
	 * @param a the label
	 */
	public void addFloatingText(Entity a);

	/**
	 * Start the attack animation
	 */
	void beginThrow();

	/**
	 * Player equality and hash code depend on this id alone.
	 */
	long getId();

	void setDamage(double a);

	String getSpeech();

	String getTitle();
	void setSpeech(String speech);
	void addRecipe(Item item);
	/**
	 * @return the max health of this actor
	 */
	double getMaxHealth();

	void setSpawnTime(long lastMoveTime);

	void setCooldown(double currentTimePlusCooldown);

	/**
	 * @return damage as a percent of the max damage
	 */
	int getDamagePercent();

	double getPulse();

	void removeBubble(Entity entity);

	/**
	 * @return energy of this actor
	 */
	double getEnergy();

	/**
	 * @return max damage of this actor
	 */
	double getMaxDamage();

	/**
	 * @return percent of health left
	 */
	int getHealthPercent();

	String getName();

	int getLevel();

	/**
	 * Position in tiles: x across, y down the map.
	 */
	double getX();

	double getY();

	void setX(double x);

	void setY(double y);

	/**
	 * -1 means no target.
	 */
	void setTargetX(double x);

	void setTargetY(double y);

	void setLastUpdate(long time);

	boolean isActive();

	boolean isHostile();

	boolean isDead();

	boolean isHidden();

	default boolean isShared() {
		return false;
	}

	default boolean hasNameColor() {
		return false;
	}

	boolean hasHealthBar();

	default String getClan() {
		return null;
	}

	double getScale();

	void setScale(double scale);

	/**
	 * True for the Monster faction
	 */
	default boolean isMonster() {
		return CharacterRelations.MONSTER.equals(getFaction());
	}

	/**
	 * True while there is loot to show
	 */
	default boolean hasAlert() {
		return !getLoot().isEmpty();
	}
}
