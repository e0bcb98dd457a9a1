package org.soltetec.wintersunrpg.eventbus;

public class TimedTextEvent {

    private long timestamp;

    private String key, text;

    public TimedTextEvent(long l, String key, String string) {
        this.timestamp = l;
        this.key = key;
        this.text = string;
    }

    public String getTime() {
        return text;
    }

    public long getTime2() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }
}
