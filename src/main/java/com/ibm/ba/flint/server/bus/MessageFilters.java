package com.ibm.ba.flint.server.bus;

public final class MessageFilters {

    private MessageFilters() {
    }

    /**
     * Returns a listener that passes on only the messages of the given type and ignores all others.
     */
    public static <M extends Message> MessageListener<Message> filterByType(MessageListener<? super M> listener, Class<M> type) {
        return m -> {
            if (type.isInstance(m)) {
                listener.onMessage(type.cast(m));
            }
        };
    }
}
