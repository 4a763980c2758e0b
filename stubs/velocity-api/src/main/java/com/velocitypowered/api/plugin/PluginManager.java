// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> getPlugin(String id);
}
