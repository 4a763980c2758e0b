/*
 * Velocity proxy plugin that reads config.yml from its data directory into fields at proxy
 * start-up, then rewrites every server-list ping using those fields. onInit loads the config and
 * logs whether a Geyser plugin is installed. After that, onPing builds a random two-line
 * MiniMessage MOTD, computes the online and max player counts, and can add hover lines as sample
 * players. The config fields and the entry list are written by loadConfig and read by onPing.
 * Until a load succeeds, motdEnabled is false and entries is empty, so pings pass through
 * unchanged.
 */
package com.peltavel.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * PeltaVel — Velocity edition.
 *
 * Hooks the ProxyPingEvent to serve rotating MiniMessage MOTDs and to
 * override the player counter. Also reports whether Geyser is installed.
 */
@Plugin(
        id = "peltavel",
        name = "PeltaVel",
        version = "1.0.0",
        description = "Custom MiniMessage MOTD plugin — Velocity edition",
        authors = {"ExampleDev"}
)
public final class PeltaVelVelocity {

    // Both serializers are shared across pings. LEGACY turns components into section-sign strings
    // because sample player names are plain text, not components.
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final ProxyServer proxy;
    private final Logger log;
    private final Path dataDir;

    // Raw MOTD lines from config (MiniMessage format).
    private final List<MotdEntry> entries = new ArrayList<>();
    // Used both to pick the MOTD entry and to draw values for "lo:hi" fake-player ranges.
    private final Random rng = new Random();

    // Resolved config toggles.
    private boolean motdEnabled;
    private boolean maxPlayersEnabled;
    private int configMaxPlayers;
    private boolean hidePlayerCount;
    private boolean allowExceedingMaximum;
    private boolean fakePlayersEnabled;
    private String fakePlayersExpr;
    private boolean justXMoreEnabled;
    private int xMoreValue;
    private boolean hoverMotdEnabled;
    private List<String> hoverMotdLines;

    // Bedrock override section.
    private boolean bedrockEnabled;
    private String bedrockLine1;
    private String bedrockLine2;

    // Velocity supplies these through Guice injection when it creates the plugin.
    @Inject
    public PeltaVelVelocity(ProxyServer proxy, Logger log, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.log = log;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        try {
            // All file work happens before any field is assigned. An IOException therefore leaves
            // every toggle at its Java default, including motdEnabled false, so pings stay
            // untouched.
            loadConfig();
        } catch (IOException e) {
            log.error("Failed to load config.yml", e);
        }

        // Geyser detection under either plugin id.
        boolean geyserPresent = proxy.getPluginManager().getPlugin("geyser").isPresent()
                || proxy.getPluginManager().getPlugin("geyser-velocity").isPresent();
        // The check accepts either the "geyser" or the "geyser-velocity" plugin id.
        if (geyserPresent) {
            log.info("Geyser detected.");
            log.info("Raw Bedrock server-list pings are handled by Geyser's config (motd1/motd2).");

            if (bedrockEnabled) {
                log.info("Bedrock override section is ENABLED — will apply to forwarded Geyser pings.");
            }
        }

        log.info("PeltaVel (Velocity) enabled — {} MOTD(s).", entries.size());
    }

    // MOTD + player counter

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        // Returning early keeps the ping that the proxy already built.
        if (!motdEnabled || entries.isEmpty()) return;

        ServerPing current = event.getPing();
        // If the ping has no players section, online falls back to 0 and the upstream max falls
        // back to 20.
        int online = current.getPlayers().map(ServerPing.Players::getOnline).orElse(0);
        int max = maxPlayersEnabled
                ? configMaxPlayers
                : current.getPlayers().map(ServerPing.Players::getMax).orElse(20);

        // The order matters. Fake players inflate online first, just-x-more then sets max relative
        // to that inflated value, and only then is online clamped. For example, 10 online with
        // x-value 3 gives max 13.
        if (fakePlayersEnabled) online = applyFakePlayers(online, max);
        if (justXMoreEnabled) max = online + xMoreValue;
        if (!allowExceedingMaximum && online > max) online = max;

        // Build the MOTD component from a random entry.
        MotdEntry entry = entries.get(rng.nextInt(entries.size()));
        // One resolver serves both the MOTD lines and the hover lines, so <online_players> and
        // <max_players> show the adjusted numbers everywhere.
        TagResolver resolver = buildResolver(online, max);

        // Default MOTD (2 lines)
        Component motd = MM.deserialize(entry.line1(), resolver)
                .append(Component.newline())
                .append(MM.deserialize(entry.line2(), resolver));

        // Hover sample (legacy-section colors)
        ServerPing.SamplePlayer[] sample = null;
        // Each hover line becomes a sample player whose name is the legacy-colored text, with a
        // random UUID.
        if (hoverMotdEnabled && !hoverMotdLines.isEmpty()) {
            sample = hoverMotdLines.stream()
                    .map(line -> new ServerPing.SamplePlayer(
                            LEGACY.serialize(MM.deserialize(line, resolver)),
                            UUID.randomUUID()))
                    .toArray(ServerPing.SamplePlayer[]::new);
        }

        // asBuilder keeps the other fields of the current ping and replaces only the description.
        ServerPing.Builder builder = current.asBuilder().description(motd);

        // nullPlayers removes the whole players section, so neither the counts nor the hover
        // sample are sent.
        if (hidePlayerCount) {
            builder.nullPlayers();
        } else {
            builder.onlinePlayers(online).maximumPlayers(max);
            // The existing sample list is cleared so the hover lines replace it rather than extend
            // it.
            if (sample != null) {
                builder.clearSamplePlayers().samplePlayers(sample);
            }
        }
        event.setPing(builder.build());
    }

    // Config loading

    private void loadConfig() throws IOException {
        Files.createDirectories(dataDir);
        Path configPath = dataDir.resolve("config.yml");

        if (!Files.exists(configPath)) {
            // A bundled default is copied only when no file exists. If the jar has no such
            // resource, the read below fails with an IOException.
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                if (in != null) Files.copy(in, configPath);
            }
        }

        Map<String, Object> cfg;
        try (Reader reader = Files.newBufferedReader(configPath)) {
            Yaml yaml = new Yaml();
            // An empty YAML document loads as null, which the next line turns into an empty map so
            // every lookup uses its default.
            cfg = yaml.load(reader);
        }
        if (cfg == null) cfg = new HashMap<>();

        // --- toggles & player counter ---
        motdEnabled = bool(cfg, "motd-enabled", true);

        // map() returns an empty map for missing sections, so the nested reads below fall back to
        // their defaults instead of failing.
        Map<String, Object> pcs = map(cfg, "player-count-settings");
        maxPlayersEnabled = bool(pcs, "max-players-enabled", true);
        configMaxPlayers = integer(pcs, "max-players", 100);
        hidePlayerCount = bool(pcs, "hide-player-count", false);
        allowExceedingMaximum = bool(pcs, "allow-exceeding-maximum", false);

        Map<String, Object> fp = map(pcs, "fake-players");
        fakePlayersEnabled = bool(fp, "fake-players-enabled", false);
        // str accepts any scalar, so an unquoted YAML 5 becomes "5" and is handled as a plain
        // added count.
        fakePlayersExpr = str(fp, "fake-players", "25%");

        Map<String, Object> jxm = map(pcs, "just-x-more-settings");
        justXMoreEnabled = bool(jxm, "just-x-more-enabled", false);
        xMoreValue = integer(jxm, "x-value", 3);

        // --- hover motd ---
        Map<String, Object> hover = map(cfg, "hover-motd");
        hoverMotdEnabled = bool(hover, "enabled", false);
        hoverMotdLines = listStr(hover, "lines");

        // --- bedrock override ---
        Map<String, Object> bedrock = map(cfg, "bedrock");
        bedrockEnabled = bool(bedrock, "enabled", false);
        bedrockLine1 = str(bedrock, "motd-line1", "");
        bedrockLine2 = str(bedrock, "motd-line2", "");

        // --- motd entries (line1 / line2 per entry) ---
        entries.clear();
        List<?> motds = (List<?>) cfg.getOrDefault("motds", Collections.emptyList());
        for (Object raw : motds) {
            // Items that are not maps are skipped, and a missing line key becomes an empty string.
            if (!(raw instanceof Map<?, ?> m)) continue;
            entries.add(new MotdEntry(str(m, "line1", ""), str(m, "line2", "")));
        }
    }

    // MiniMessage placeholders for the player counter.

    private TagResolver buildResolver(int online, int max) {
        return TagResolver.builder()
                .resolver(Placeholder.parsed("online_players", String.valueOf(online)))
                .resolver(Placeholder.parsed("max_players", String.valueOf(max)))
                .build();
    }

    // Forms are tried in order. "=N" replaces online with N. "N%" adds that percentage. "N+"
    // raises online to at least N, so "50+" with 8 online gives 50. "lo:hi" adds a random value
    // from lo to hi. Anything else is parsed as a count to add, so "-5" subtracts.
    private int applyFakePlayers(int online, int max) {
        // A null expression becomes "", whose parse fails and leaves online unchanged.
        String expr = fakePlayersExpr == null ? "" : fakePlayersExpr.trim();
        try {
            if (expr.startsWith("=")) {
                return Integer.parseInt(expr.substring(1));
            } else if (expr.endsWith("%")) {
                double pct = Double.parseDouble(expr.substring(0, expr.length() - 1));
                // Worked example: with "25%" and 8 online, 8 * 25 / 100 = 2 is added, so 10. Rounding
                // up means any non-zero online count gains at least one player.
                return online + (int) Math.ceil(online * pct / 100.0);
            } else if (expr.endsWith("+")) {
                return Math.max(online, Integer.parseInt(expr.substring(0, expr.length() - 1)));
            } else if (expr.contains(":")) {
                String[] p = expr.split(":", 2);
                int lo = Integer.parseInt(p[0]);
                int hi = Integer.parseInt(p[1]);
                // For "2:5" with 8 online, nextInt(4) yields 0 to 3, giving 10 to 13. When hi is
                // not above lo, exactly lo is added.
                return online + lo + (hi > lo ? rng.nextInt(hi - lo + 1) : 0);
            } else {
                return online + Integer.parseInt(expr);
            }
        } catch (NumberFormatException e) {
            // Any unparsable number falls back to the real online count.
            log.warn("Invalid fake-players expression: '{}'", expr);
            return online;
        }
    }

    // YAML type helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<?, ?> m, String key) {
        // A missing or non-map value becomes a new empty map, so callers can chain lookups without
        // null checks.
        Object v = m.get(key);
        return v instanceof Map<?, ?> mm ? (Map<String, Object>) mm : new HashMap<>();
    }

    private static boolean bool(Map<?, ?> m, String key, boolean def) {
        Object v = m.get(key);
        // Only real YAML booleans count. A quoted "true" is a String and falls back to the
        // default.
        return v instanceof Boolean b ? b : def;
    }

    private static int integer(Map<?, ?> m, String key, int def) {
        Object v = m.get(key);
        // Any Number is accepted and truncated by intValue, so 2.9 becomes 2.
        return v instanceof Number n ? n.intValue() : def;
    }

    private static String str(Map<?, ?> m, String key, String def) {
        Object v = m.get(key);
        // Non-null values of any type are converted with String.valueOf.
        return v != null ? String.valueOf(v) : def;
    }

    @SuppressWarnings("unchecked")
    private static List<String> listStr(Map<?, ?> m, String key) {
        Object v = m.get(key);
        // A missing or non-list value becomes an empty list, so hoverMotdLines is never null after
        // a load.
        return v instanceof List<?> l ? (List<String>) l : Collections.emptyList();
    }

    // One rotating MOTD choice; line1 and line2 are joined by a newline in onPing.
    private record MotdEntry(String line1, String line2) {
    }
}
