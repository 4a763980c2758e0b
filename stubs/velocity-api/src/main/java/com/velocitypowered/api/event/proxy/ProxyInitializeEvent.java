// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.event.proxy;

/** Fired once when the proxy has created its plug-ins. */
public final class ProxyInitializeEvent {
}
