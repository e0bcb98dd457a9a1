/*
 * Carries a message together with the sender's numeric id and nickname. The constructor takes id,
 * message and nickname in that order, and the getters return each value unchanged.
 */
package org.soltetec.wintersunrpg.eventbus;

public class TimedTextEvent {

    private long senderId;

    private String message, nickname;

    public TimedTextEvent(long senderId, String message, String nickname) {
        this.senderId = senderId;
        this.message = message;
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getMessage() {
        return message;
    }
}
