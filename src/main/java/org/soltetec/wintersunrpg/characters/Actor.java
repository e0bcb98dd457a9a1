package org.soltetec.wintersunrpg.characters;

import java.util.List;

import org.soltetec.wintersunrpg.characters.Effects.StatusEffect;
import org.soltetec.wintersunrpg.characters.Items.Item;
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

	void setHp(double hp2);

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
	public Entity[] getLabelArray();

	/**
	 * While true, Player shows its combat frame cycle and clears all status effects on the next
	 * expiry pass.
	 */
	boolean isInCombat();

	List<StatusEffect> getStatusEffects();

	boolean isBusy();

	String getStatusText();

	/**
	 * Remove all items inventoried
	 */
	void clearItems();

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
	void addStatusEffect(StatusEffect ie);

	void setTargetTime(double a);

	void setShake(double a);

	/**
	 * Remove a status effect from this character
	 *
	 * @param ie
	 */
	void removeStatusEffect(StatusEffect ie);

	boolean isStunnedFlag();

	List<Item> getItems();

	long getSpeechTime();

	/**
	 * @return the current hp of this character
	 */
	double getHp();

	/**
	 * @return damage taken by this actor
	 */
	double getDamage();

	/**
	 * Add a status label
	 *
	 * @param a the label
	 */
	public void addLabel(Entity a);

	/**
	 * Start the attack animation
	 */
	void startAttackAnimation();

	/**
	 * Player equality and hash code depend on this id alone.
	 */
	long getId();

	void setDamage(double a);

	String getSpeech();

	String getTitle();
	void setSpeech(String speech);
	void addItem(Item item);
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

	void removeLabel(Entity entity);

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
}
