/*
 * Keeps a fixed list of player hint strings and returns one picked at random.
 */
package app.tips;

public class TipOfTheDay {
	
	/**
	 * randomTip reads the length at each call, so entries can be added or removed with no other
	 * change.
	 */
	public static final String[] tips = {
		"You can double-tap the arrows to run instead of walk",
		"Shops can help you uprade your armour",
		"You can turn these tips off in the game settings",
		"To attack something, tap the item you want to attack, then click the 'Sword' icon in the top left of the screen",
		"You can run away from some enemies, and they might stop attacking you",
		"You can train your own pet - look for pet salesman near your starting map",
		"If you get stuck in an area, type /die and you will respawn near a graveyard",
		"Graveyards are safe areas for you whilst you heal",
		"There is a tournament island where you can fight each other (and respawn quickly!) - look in the middle of the map for the island and it's drawbridge!",
		"There is a battleground on the map where you can go to war with other factions - see if you can find it!",
		"Quests items are usually near where you obtained the quest",
		"You can get equipment that increases your running speed even more",
		"Some equipment can increase your health and attack stats!",
		"Some equipment can have a detrimental effect on your running speed!",
		"If you have an issue with a player - you can simply /ignore them"
	};
	
	public static final String randomTip() {
		// Math.random gives a value in [0, 1), so the cast truncates to an index from 0 to
		// length-1; with 15 tips, 0.999 gives 14.985, which becomes 14, the last entry.
		return tips[(int)(Math.random()*tips.length)];
	}

}
