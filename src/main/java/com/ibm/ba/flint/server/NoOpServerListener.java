/*
 * Implements every FlintServerListener callback as an empty method, giving a listener that ignores
 * all events or a base class whose subclasses override only the callbacks they need.
 */
package com.ibm.ba.flint.server;

public class NoOpServerListener implements FlintServerListener {
    @Override
    public void onServerStarting(FlintServer server) {
    }

    @Override
    public void onServerStarted(FlintServer server) {
    }

    @Override
    public void onServerStopping(FlintServer server) {
    }

    @Override
    public void onServerStopped(FlintServer server) {
    }

    @Override
    public void onClientConnected(FlintServer server, Client client) {
    }

    @Override
    public void onClientDisconnected(FlintServer server, Client client) {
    }
}
