/*
 * Operations the server needs on a connected client: identity, address, creation time and
 * connection control.
 */
package com.ibm.ba.flint.server;

import java.time.Instant;

public interface Client {

    long getClientId();

    String getRemoteAddressString();

    Instant getCreatedTime();

    void interrupt();

    boolean isOpen();

    void close();
}
