/*
 * Holds one high-score row as plain fields set in the constructor; only name, faction and score
 * can change afterwards. It does not override equals or hashCode, so list calls such as contains
 * or remove match by object identity.
 */
package org.soltetec.wintersunrpg.hiscores;

public class ScoreEntry {

	private String name;
	private String faction;
	private String world;
	private int score;
	private int rating;
	private String outfit;
	private int level;

	public ScoreEntry(String name, String faction, String world, int score, int rating, String outfit, int level) {
		this.name = name;
		this.faction = faction;
		this.world = world;
		this.score = score;
		this.rating = rating;
		this.outfit = outfit;
		this.level = level;
	}

	public String getOutfit() {
		return outfit;
	}

	public String getFaction() {
		return faction;
	}

	public int getLevel() {
		return level;
	}
	
	public String getName() {
		return name;
	}

	public String getWorld() {
		return world;
	}

	public int getRating() {
		return rating;
	}

	public int getScore() {
		return score;
	}

	public void setFaction(String faction) {
		this.faction = faction;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScore(int score) {
		this.score = score;
	}

}
