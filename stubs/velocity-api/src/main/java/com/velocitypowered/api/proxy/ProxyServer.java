// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.plugin.PluginManager;

public interface ProxyServer {
    PluginManager getPluginManager();
}
