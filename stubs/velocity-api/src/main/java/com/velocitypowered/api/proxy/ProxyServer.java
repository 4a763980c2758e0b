// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.plugin.PluginManager;

/** The proxy as its plug-ins see it. */
public interface ProxyServer {
    PluginManager getPluginManager();
}
