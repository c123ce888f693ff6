/*
 * Keeps the current thread's Client in a ThreadLocal, so code on that thread can reach it only
 * after set has run on the same thread.
 */
package com.ibm.ba.flint.server;

public abstract class ClientContext {

    private static final ThreadLocal<Client> REF = new ThreadLocal<>();

    private ClientContext() {
    }

    public static Client get() {
        return REF.get();
    }

    public static Client getMandatory() {
        Client client = get();
        if (null == client) {
            throw new IllegalStateException("Client was not set on current thread");
        }
        return client;
    }

    /**
     * Passing null clears the thread's client, after which getMandatory throws.
     */
    public static void set(Client theClient) {
        REF.set(theClient);
    }
}
