package com.ibm.ba.flint.server.bus;

/**
 * Receives the messages delivered by the {@link MessageBus}.
 */
@FunctionalInterface
public interface MessageListener<M extends Message> {

    void onMessage(M message);
}
