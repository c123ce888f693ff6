package com.ibm.ba.flint.server.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remembers the listeners a component added to the bus, so that it can remove them all at once.
 */
public class MessageListenerTracker {

    private final List<MessageListener<? extends Message>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the given listener, unchanged
     */
    public <L extends MessageListener<? extends Message>> L track(L listener) {
        listeners.add(listener);
        return listener;
    }

    /**
     * Removes every tracked listener from the bus, which may be null, and forgets them.
     */
    public void removeAll(MessageBus bus) {
        for (MessageListener<? extends Message> listener : listeners) {
            if (null != bus) {
                bus.removeListener(listener);
            }
            listeners.remove(listener);
        }
    }
}
