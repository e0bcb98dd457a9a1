package org.soltetec.wintersunrpg.eventbus;

public class SignalEvent {
    // marker event with no payload
}
