/*
 * Holds faction name constants and decides rivalry between two factions by checking whether both
 * names appear in a shared comma-joined group string.
 */
package org.soltetec.wintersunrpg.characters;

/**
 * Describes game rivals / friendlies
 */
final public class CharacterRelations {

    public static final String PROTECTORATE = "Protectorate";
    public static final String MONSTER = "Monster";
    public static final String DRUID = "Druid";
    public static final String BANDIT = "Bandit";
    public static final String DANGEROUS = "Dangerous";
    public static final String TELEPORT = "Teleport";

    public static final String[] FACTION_GROUPS = new String[] {
            MONSTER + "," + DRUID + "," + PROTECTORATE + "," + BANDIT + "," + DANGEROUS,
    };

    /**
     * Matching is by substring within each group. "Monster" against "Druid" is true, a faction
     * against itself is false, and "Teleport", absent from the group, is never a rival.
     */
    public static final boolean areRivals(String faction, String another) {
        for (String group : FACTION_GROUPS) {
            if (group.contains(faction) && group.contains(another) && !faction.equals(another)) {
                return true;
            }
        }
        return false;
    }
}
