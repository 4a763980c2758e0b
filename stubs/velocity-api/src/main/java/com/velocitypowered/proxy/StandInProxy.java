// Stand-in for the Velocity proxy, not the proxy itself: it loads one plug-in through Guice as the
// proxy does, fires its events and answers server-list pings read from standard input.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, PluginManager {

    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    private final Set<String> installed = new HashSet<>();
    private final Object plugin;

    /** Creates the plug-in through Guice, with its data folder at plugins/ID under {@code folder}. */
    public StandInProxy(Class<?> pluginClass, Path folder, Collection<String> otherPlugins) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        installed.add(id);
        installed.addAll(otherPlugins);
        Logger logger = LoggerFactory.getLogger(id);
        Path dataDir = folder.resolve("plugins").resolve(id);
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDir);
        }).getInstance(pluginClass);
    }

    /** Calls each {@code @Subscribe} method of the plug-in that takes this event. */
    public <E> E fire(E event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (InvocationTargetException e) {
                    LOG.error("{} failed on {}", method, event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event;
    }

    /** Answers one ping given as "ONLINE MAX"; a blank line is a ping with no player section. */
    public ServerPing ping(String line) {
        String[] counts = line.trim().split("\\s+");
        ServerPing.Players players = line.isBlank() ? null
                : new ServerPing.Players(Integer.parseInt(counts[0]), Integer.parseInt(counts[1]), List.of());
        ServerPing sent = new ServerPing(Component.text("A stand-in proxy"), players);
        return fire(new ProxyPingEvent(sent)).getPing();
    }

    /** What the start prints of a ping: the description as MiniMessage, the counts, the hover lines. */
    public static String describe(ServerPing ping) {
        StringBuilder out = new StringBuilder(MiniMessage.miniMessage().serialize(ping.getDescriptionComponent()));
        out.append("\nPlayers: ").append(ping.getPlayers().map(p -> p.getOnline() + "/" + p.getMax()).orElse("hidden"));
        ping.getPlayers().ifPresent(p -> p.sample().forEach(s -> out.append("\nHover: ").append(s.name())));
        return out.toString();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return installed.contains(id) ? Optional.of(new PluginContainer() { }) : Optional.empty();
    }

    /** Arguments: the plug-in's main class, then the ids of other installed plug-ins. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Class.forName(args[0]), Path.of(""),
                Arrays.asList(args).subList(1, args.length));
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(describe(proxy.ping(line)) + "\n");
        }
    }
}
