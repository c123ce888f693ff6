/*
 * Callbacks a FlintServer invokes on its start/stop lifecycle and when individual clients connect
 * or disconnect.
 */
package com.ibm.ba.flint.server;

public interface FlintServerListener {
    void onServerStarting(FlintServer server);
    void onServerStarted(FlintServer server);
    void onServerStopping(FlintServer server);
    void onServerStopped(FlintServer server);
    void onClientConnected(FlintServer server, Client client);
    void onClientDisconnected(FlintServer server, Client client);
}
