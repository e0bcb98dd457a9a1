/*
 * Holds one key and value string pair. The constructor takes the key first, although the field
 * declaration lists value first.
 */
package org.soltetec.wintersunrpg.eventbus;

public class KeyValueEvent {

    private String value, key;

    public KeyValueEvent(String key, String value) {
        this.value = value;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

}
