/*
 * Runs the plug-in end to end: start writes an optional config.yml into a temporary folder, builds
 * the plug-in through StandInProxy and fires ProxyInitializeEvent, and ping then sends an "ONLINE
 * MAX" line and renders the answer with describe. players keeps only the counts line of that
 * rendering. System.err is swapped for a buffer before each test and put back after it, so log
 * holds everything the host logged during one test, across all of that test's starts.
 */
package com.peltavel.velocity;

import static com.velocitypowered.proxy.StandInProxy.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.proxy.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job, through the plug-in as the stand-in host loads it. */
class PeltaVelVelocityTest {

    /**
     * YAML in flow style; players() appends a second top-level key after the trailing newline.
     */
    private static final String MOTD = "motds: [{line1: 'Hi <online_players>', line2: 'of <max_players>'}]\n";
    private static final String FAKE = "{fake-players: {fake-players-enabled: true, fake-players: '%s'}}";
    /**
     * What describe gives when the plug-in leaves the ping as sent for "8 20".
     */
    private static final String UNTOUCHED = "A stand-in proxy\nPlayers: 8/20";

    @TempDir
    Path folder;
    // The host's logger writes to System.err.
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream err = System.err;

    @BeforeEach
    void captureLog() {
        // Autoflush, so each logged line is in the buffer before the next assertion reads it.
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void restoreLog() {
        System.setErr(err);
    }

    /** Writes config.yml (unless null), then starts the plug-in through the stand-in host. */
    private StandInProxy start(String config, String... otherPlugins) throws IOException {
        if (config != null) {
            // createDirectories returns the folder, so the file can be resolved on it directly.
            Files.writeString(Files.createDirectories(folder.resolve("plugins/peltavel")).resolve("config.yml"), config);
        }
        StandInProxy proxy = new StandInProxy(PeltaVelVelocity.class, folder, List.of(otherPlugins));
        // The config is loaded on this event, which the tests see through the "enabled" log line,
        // so pings only make sense after it.
        proxy.fire(new ProxyInitializeEvent());
        return proxy;
    }

    private String ping(String config, String counts) throws IOException {
        return describe(start(config).ping(counts));
    }

    /** The counts shown on MOTD and these player-count-settings. */
    private String players(String settings, String counts) throws IOException {
        // Index 1 is the counts line, because the MOTD's two lines render joined by <br> on a
        // single line.
        return ping(MOTD + "player-count-settings: " + settings, counts).split("\n")[1];
    }

    @Test
    void firstStartCopiesTheBundledConfigAndAnEditedOneIsKept() throws IOException {
        // No config written: the bundled one is copied, with three MOTDs and a maximum of 100 that
        // replaces the backend's 20.
        String ping = ping(null, "8 20");
        assertTrue(log.toString().contains("PeltaVel (Velocity) enabled — 3 MOTD(s)."));
        // The pattern accepts any of the three bundled descriptions, since which one a ping gets
        // is not fixed.
        assertTrue(ping.matches("(?s).*(8/100 players online|Join 8 others|Room for 100 players).*\nPlayers: 8/100"));
        // The file now exists, so this start must keep it as written.
        start(MOTD);
        assertEquals(MOTD, Files.readString(folder.resolve("plugins/peltavel/config.yml")));
        assertTrue(log.toString().contains("enabled — 1 MOTD(s)."));
    }

    @Test
    void pingPassesThroughWhenConfigCannotLoadOrMotdIsOff() throws IOException {
        // Running as root, no file is unreadable: a file in place of the data folder fails the load.
        Path dataDir = Files.createDirectories(folder.resolve("plugins")).resolve("peltavel");
        // A file where the data folder should be makes the load fail.
        Files.createFile(dataDir);
        assertEquals(UNTOUCHED, ping(null, "8 20"));
        assertTrue(log.toString().contains("Failed to load config.yml"));
        Files.delete(dataDir);
        // motd-enabled false leaves the ping untouched, like a failed load.
        assertEquals(UNTOUCHED, ping(MOTD + "motd-enabled: false", "8 20"));
    }

    @Test
    void geyserIsReportedOnlyWhenInstalled() throws IOException {
        // No other plug-ins are installed, so nothing about Geyser may be logged even with bedrock
        // enabled.
        start(MOTD + "bedrock: {enabled: true}");
        assertFalse(log.toString().contains("Geyser"));
        start(null, "geyser");
        assertTrue(log.toString().contains("Geyser detected."));
        assertTrue(log.toString().contains("Bedrock override section is ENABLED"));
        // Cleared so the next check cannot match output from the start with id geyser.
        log.reset();
        start(null, "geyser-velocity");
        assertTrue(log.toString().contains("Geyser detected."));
    }

    @Test
    void pingGetsTheMotdWithCountsFilledIn() throws IOException {
        assertEquals("Hi 8<br>of 100\nPlayers: 8/100", ping(MOTD, "8 20"));
    }

    @Test
    void maximumComesFromConfigOrBackendAndClampsTheCount() throws IOException {
        // With the config maximum off, the backend's 20 is the maximum and 30 online is clamped to
        // it.
        assertEquals("Players: 20/20", players("{max-players-enabled: false}", "30 20"));
        // A blank line sends no player section, yet the answer has one, with 0 online.
        assertEquals("Players: 0/20", players("{max-players-enabled: false}", ""));
        assertEquals("Players: 30/10", players("{max-players: 10, allow-exceeding-maximum: true}", "30 20"));
    }

    @Test
    void fakePlayerExpressions() throws IOException {
        // Worked cases on 8 or 50 online: "=50" sets 50, "10%" of 50 adds 5, "20+" raises 8 to at
        // least 20, and "4" adds 4.
        assertEquals("Players: 50/100", players(FAKE.formatted("=50"), "8 20"));
        assertEquals("Players: 55/100", players(FAKE.formatted("10%"), "50 20"));
        assertEquals("Players: 20/100", players(FAKE.formatted("20+"), "8 20"));
        assertEquals("Players: 12/100", players(FAKE.formatted("4"), "8 20"));
        // "5:10" adds between 5 and 10, so 8 gives 13 to 18; the regex keeps the online number.
        int online = Integer.parseInt(players(FAKE.formatted("5:10"), "8 20").replaceAll("\\D+(\\d+)/.*", "$1"));
        assertTrue(online >= 13 && online <= 18, "5:10 on 8 gave " + online);
        // An expression that cannot be read leaves the count unchanged and is logged.
        assertEquals("Players: 8/100", players(FAKE.formatted("lots"), "8 20"));
        assertTrue(log.toString().contains("Invalid fake-players expression: 'lots'"));
    }

    @Test
    void justXMoreFollowsThePaddedCount() throws IOException {
        String settings = FAKE.formatted("=50").replace("}}", "}, just-x-more-settings: {just-x-more-enabled: true}}");
        // The maximum becomes 53, three above the padded 50 rather than the real 8.
        assertEquals("Players: 50/53", players(settings, "8 20"));
    }

    @Test
    void hiddenCountDropsPlayersAndHoverList() throws IOException {
        String config = MOTD + "player-count-settings: {hide-player-count: true}\nhover-motd: {enabled: true, lines: [x]}";
        // Hiding the count removes the player section, so the enabled hover lines vanish with it.
        assertEquals("Hi 8<br>of 100\nPlayers: hidden", ping(config, "8 20"));
    }

    @Test
    void hoverListShowsConfiguredLinesAsLegacyText() throws IOException {
        String config = MOTD + "hover-motd: {enabled: true, lines: ['<red>Online <online_players>', Join!]}";
        // Each hover line is a sample entry; <red> turns into the legacy §c code and placeholders
        // are filled.
        assertEquals("Hi 8<br>of 100\nPlayers: 8/100\nHover: §cOnline 8\nHover: Join!", ping(config, "8 20"));
    }
}
