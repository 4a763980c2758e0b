// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.server.ServerPing;

/** Fired for each server-list ping; the ping left here is the one the proxy answers with. */
public final class ProxyPingEvent {

    private ServerPing ping;

    public ProxyPingEvent(ServerPing ping) {
        this.ping = ping;
    }

    public ServerPing getPing() {
        return ping;
    }

    public void setPing(ServerPing ping) {
        this.ping = ping;
    }
}
