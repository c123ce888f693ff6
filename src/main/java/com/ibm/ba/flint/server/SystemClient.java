/*
 * Stateless Client for work not tied to a remote connection, shared through the single INSTANCE.
 * It reports id -1, address "local", creation time Instant.MIN, and never open; interrupt and
 * close do nothing.
 */
package com.ibm.ba.flint.server;

import java.time.Instant;

public class SystemClient implements Client {
    public static final SystemClient INSTANCE = new SystemClient();
    
    @Override
    public long getClientId() {
        return -1;
    }

    @Override
    public String getRemoteAddressString() {
        return "local";
    }

    @Override
    public Instant getCreatedTime() {
        return Instant.MIN;
    }

    @Override
    public void interrupt() {
        // noop - cannot interrupt system
    }
    
    @Override
    public boolean isOpen() {
        return false;
    }
    
    @Override
    public void close() {
        // noop
    }
    
}
