/*
 * Mutable record of one item's identity, stats and values, with integer type constants and three
 * ways to copy fields between instances. copyOf builds a new item, while copyBase and copyFrom
 * overwrite the receiver from a source and return it for chaining, each covering a different
 * subset of fields. equals and hashCode use only the key, expiry and tradeable, so quantity, stats
 * and prices never affect equality. The key must be set before an item is compared or hashed.
 */
package app.item;

public class Item {

	// Item types

	public static final int AMMO = 12;
	public static final int AMULET = 10;
	public static final int BODY = 3;
	public static final int CAPE = 11;
	public static final int FEET = 6;
	public static final int HANDS = 5;
	public static final int HEAD = 2;
	public static final int LEGS = 4;
	/**
	 * Doesn't wear it
	 */
	public static final int NONE = 1;
	public static final int OFFHAND = 13;
	public static final int RING = 9;
	public static final int SHIELD = 8;
	public static final int WEAPON = 7;

	/**
	 * Builds a fresh Item rather than changing one. Tier is set to 1 instead of copied. Fields not
	 * set here, such as levelRequired, the attack, defense and agility bonuses and slot, keep a
	 * new Item's defaults of 1, 0 and -1. The result equals src because key, tradeable and expiry
	 * are all copied.
	 */
	public static final Item copyOf(Item src) {
		Item target = new Item();

		target.setItemId(src.getItemId());
		target.setKey(src.getKey());
		target.setQuantity(src.getQuantity());
		target.setTier(1);

		target.setMaxStack(src.getMaxStack());
		target.setDescription(src.getDescription());
		target.setRepairCost(src.getRepairCost());
		target.setDurability(src.getDurability());

		target.setBulk(src.getBulk());

		target.setPrice(src.getPrice());
		target.setBuyValue(src.getBuyValue());
		target.setSellValue(src.getSellValue());
		target.setWeight(src.getWeight());
		target.setChargeRate(src.getChargeRate());

		target.setDisplayName(src.getDisplayName());
		target.setTradeable(src.tradeable);

		target.setExpiry(src.getExpiry());
		target.setMagicBonus(src.magicBonus);
		target.setStrengthBonus(src.strengthBonus);

		target.setCharges(src.charges);

		return target;
	}

	private int agilityBonus = 0;

	private double bulk = 1.0d;

	/**
	 * buyValue and sellValue have no initializer and start at 0.0, unlike price, which starts at
	 * 1.0.
	 */
	private double buyValue;

	private int charges;
	private double chargeRate = 1.0d;

	private String description = "";
	private int defenseBonus = 0;
	private double durability = 1.0d;
	/**
	 * Null means no expiry is set; copyOf and copyFrom carry it over, but copyBase does not.
	 */
	private Long expiry = null;
	private String key = null;
	/**
	 * Kept apart from requiredLevel below; getLevelRequired and the copy methods read and write
	 * only this field.
	 */
	private int levelRequired = 1;
	private int magicBonus = 0;
	private int maxStack = 1;
	private double price = 1.0d;
	private int quantity;
	private double repairCost = 1.0d;

	private double sellValue;
	/**
	 * Stays -1 until setSlot is called, and no copy method carries it over.
	 */
	private int slot = -1;
	private int strengthBonus = 0;
	private boolean tradeable = false;

	/**
	 * A new Item starts at 0, copyOf sets 1, and copyBase and copyFrom leave it unchanged.
	 */
	private int tier;
	// Name of the item
	private String displayName = "Unknown item";

	// The important bits
	private int itemId;
	private double weight = 1.0d;
	private int attackBonus = 0;
	// Server item data with no reader in the client yet; not copied by copyOf/copyBase/copyFrom.
	private int rarity;
	private boolean preferred;
	private int rangedBonus = 0;
	private int speedBonus = 0;
	private int requiredLevel;

	public Item() {
	}

	public void setRarity(int rarity) {
		this.rarity = rarity;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	public void setRangedBonus(int rangedBonus) {
		this.rangedBonus = rangedBonus;
	}

	public void setSpeedBonus(int speedBonus) {
		this.speedBonus = speedBonus;
	}

	public void setRequiredLevel(int requiredLevel) {
		this.requiredLevel = requiredLevel;
	}

	public boolean isTradeable() {
		return tradeable;
	}

	/**
	 * Overwrites this item with src's fields and returns this. Expiry, charges, tier and slot stay
	 * as they were, so afterwards this equals src only if expiry already matched.
	 */
	public Item copyBase(Item src) {
		this.maxStack = src.getMaxStack();
		this.levelRequired = src.getLevelRequired();

		this.chargeRate = src.getChargeRate();
		this.bulk = src.getBulk();

		this.repairCost = src.getRepairCost();
		this.durability = src.getDurability();

		this.price = src.getPrice();
		this.weight = src.getWeight();

		this.sellValue = src.getSellValue();
		this.buyValue = src.getBuyValue();
		this.quantity = src.getQuantity();
		this.itemId = src.getItemId();
		this.description = src.getDescription();
		this.key = src.getKey();
		this.displayName = src.getDisplayName();
		this.attackBonus = src.getAttackBonus();
		this.defenseBonus = src.getDefenseBonus();
		this.agilityBonus = src.getAgilityBonus();
		this.magicBonus = src.getMagicBonus();
		this.strengthBonus = src.getStrengthBonus();
		this.tradeable = src.isTradeable();
		return this;
	}

	public void setAttackBonus(int attackBonus) {
		this.attackBonus = attackBonus;
	}

	public void setDefenseBonus(int defenseBonus) {
		this.defenseBonus = defenseBonus;
	}

	public void setDurability(double durability) {
		this.durability = durability;
	}

	public void setBulk(double bulk) {
		this.bulk = bulk;
	}

	public void setTradeable(boolean tradeable) {
		this.tradeable = tradeable;
	}

	public void setStrengthBonus(int strengthBonus) {
		this.strengthBonus = strengthBonus;
	}

	public void setRepairCost(double repairCost) {
		this.repairCost = repairCost;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAgilityBonus(int agilityBonus) {
		this.agilityBonus = agilityBonus;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public void setExpiry(Long expiry) {
		this.expiry = expiry;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setMagicBonus(int magicBonus) {
		this.magicBonus = magicBonus;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSellValue(double price) {
		this.sellValue = price;
	}

	public void setBuyValue(double price) {
		this.buyValue = price;
	}

	public void setMaxStack(int maxStack) {
		this.maxStack = maxStack;
	}

	public void setLevelRequired(int levelRequired) {
		this.levelRequired = levelRequired;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setTier(int tier) {
		this.tier = tier;
	}

	public void setCharges(int charges) {
		this.charges = charges;
	}

	/**
	 * Same as copyBase plus expiry and charges, so afterwards this equals src; String and Long
	 * values are shared by reference, and both types are immutable.
	 */
	public Item copyFrom(Item src) {
		this.maxStack = src.getMaxStack();
		this.levelRequired = src.getLevelRequired();

		this.chargeRate = src.getChargeRate();
		this.bulk = src.getBulk();

		this.repairCost = src.getRepairCost();
		this.durability = src.getDurability();

		this.price = src.getPrice();
		this.weight = src.getWeight();

		this.sellValue = src.getSellValue();
		this.buyValue = src.getBuyValue();
		this.quantity = src.getQuantity();
		this.itemId = src.getItemId();
		this.description = src.getDescription();
		this.key = src.getKey();
		this.displayName = src.getDisplayName();
		this.attackBonus = src.getAttackBonus();
		this.defenseBonus = src.getDefenseBonus();
		this.agilityBonus = src.getAgilityBonus();
		this.magicBonus = src.getMagicBonus();
		this.strengthBonus = src.getStrengthBonus();
		this.tradeable = src.isTradeable();
		this.expiry = src.getExpiry();
		this.charges = src.getCharges();
		return this;
	}

	public void setChargeRate(double chargeRate) {
		this.chargeRate = chargeRate;

	}

	public int getAttackBonus() {
		return attackBonus;
	}

	public int getDefenseBonus() {
		return defenseBonus;
	}

	public double getDurability() {
		return this.durability;
	}

	public double getBulk() {
		return this.bulk;
	}

	public int getStrengthBonus() {
		return this.strengthBonus;
	}

	public double getRepairCost() {
		return this.repairCost;
	}

	public String getDescription() {
		return this.description;
	}

	public int getAgilityBonus() {
		return this.agilityBonus;
	}

	public String getKey() {
		return this.key;
	}

	public double getWeight() {
		return this.weight;
	}

	public int getItemId() {
		return this.itemId;
	}

	public int getSlot() {
		return this.slot;
	}

	public Long getExpiry() {
		return this.expiry;
	}

	public int getQuantity() {
		return this.quantity;
	}

	public int getMagicBonus() {
		return this.magicBonus;
	}

	public double getPrice() {
		return this.price;
	}

	public double getSellValue() {
		return this.sellValue;
	}

	public double getBuyValue() {
		return this.buyValue;
	}

	public int getMaxStack() {
		return this.maxStack;
	}

	public int getLevelRequired() {
		return this.levelRequired;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public int getTier() {
		return this.tier;
	}

	public int getCharges() {
		return charges;
	}

	public double getChargeRate() {
		return chargeRate;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Item item = (Item) obj;
		// A null key on this item throws NullPointerException, while a null key on obj only gives
		// false; the expiry test counts two nulls as equal.
		return tradeable == item.tradeable && key.equals(item.key)
				&& (expiry != null ? expiry.equals(item.expiry) : item.expiry == null);
	}

	@Override
	public int hashCode() {
		// Folds the same three fields equals compares; key "a" (hash 97), no expiry and tradeable
		// true give 97*31 = 3007, then 3007*31 + 1 = 93218. A null key throws here.
		int result = key.hashCode();
		result = 31 * result + (expiry != null ? expiry.hashCode() : 0);
		result = 31 * result + (tradeable ? 1 : 0);
		return result;
	}

}
