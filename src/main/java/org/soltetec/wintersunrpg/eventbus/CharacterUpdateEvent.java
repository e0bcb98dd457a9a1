/*
 * Event holding a named entry's duration, title, description, type, level and active flag. All of
 * these are set once in the constructor and only read afterwards.
 */
package org.soltetec.wintersunrpg.eventbus;

public class CharacterUpdateEvent {

    private String name;

    private Long duration;

    private String title, description;

    private String type;

    private int level;
    private boolean active;

    /**
     * Parameter names differ from the fields: statName becomes name, aLong becomes duration and
     * displayName becomes title.
     */
    public CharacterUpdateEvent(String statName, Long aLong,
                                String displayName, String description, String type, int level, boolean active) {
        this.name = statName;
        this.duration = aLong;
        this.title = displayName;
        this.description = description;
        this.type = type;
        this.level = level;
        this.active = active;
    }

    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the boxed Long as given, so it is null if null was passed in.
     */
    public Long getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }
}
