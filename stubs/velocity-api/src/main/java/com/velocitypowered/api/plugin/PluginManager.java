// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** Looks up the plug-ins installed on the proxy. */
public interface PluginManager {
    Optional<PluginContainer> getPlugin(String id);
}
