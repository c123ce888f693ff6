package com.ibm.ba.flint.server.bus;

import java.time.Instant;

/**
 * Base class of every event carried by the {@link MessageBus}.
 */
public abstract class Message {

    private final Object sender;
    private final Instant createdTime = Instant.now();
    private volatile Instant postedTime;

    protected Message(Object sender) {
        this.sender = sender;
    }

    public Object getSender() {
        return sender;
    }

    /**
     * @return The time the bus accepted this message, or its creation time if it was never posted
     */
    public Instant getPostedTime() {
        Instant posted = postedTime;
        return null != posted ? posted : createdTime;
    }

    void setPostedTime(Instant time) {
        this.postedTime = time;
    }
}
