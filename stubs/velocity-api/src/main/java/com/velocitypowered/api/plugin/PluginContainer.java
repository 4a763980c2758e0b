// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.plugin;

/** An installed plug-in, as the proxy's plug-in manager knows it. */
public interface PluginContainer {
}
