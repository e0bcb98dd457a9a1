/*
 * Event object that stores one Actor and returns it unchanged from getCharacter.
 */
package org.soltetec.wintersunrpg.eventbus;

import org.soltetec.wintersunrpg.characters.Actor;

public class CharacterEvent {
    private Actor character;

    public CharacterEvent(Actor character) {
        this.character = character;
    }

    public Actor getCharacter() {
        return character;
    }
}
