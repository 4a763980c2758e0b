// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
