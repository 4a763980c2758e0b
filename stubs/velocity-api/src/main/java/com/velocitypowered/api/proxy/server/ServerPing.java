// Stand-in for the Velocity proxy API, written from its callers.
package com.velocitypowered.api.proxy.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/** A server-list ping answer: a description and, unless hidden, a player section. */
public final class ServerPing {

    private final Component description;
    private final Players players;

    /** {@code players} is null for a ping without a player section. */
    public ServerPing(Component description, Players players) {
        this.description = description;
        this.players = players;
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    public Builder asBuilder() {
        return new Builder(this);
    }

    public record Players(int online, int max, List<SamplePlayer> sample) {
        public int getOnline() {
            return online;
        }

        public int getMax() {
            return max;
        }
    }

    public record SamplePlayer(String name, UUID id) {
    }

    /** Starts from a copy of a ping; each call changes the copy, and build() makes a new ping. */
    public static final class Builder {
        private Component description;
        private boolean hasPlayers;
        private int online;
        private int max;
        private final List<SamplePlayer> sample = new ArrayList<>();

        private Builder(ServerPing ping) {
            description = ping.description;
            hasPlayers = ping.players != null;
            if (hasPlayers) {
                online = ping.players.online;
                max = ping.players.max;
                sample.addAll(ping.players.sample);
            }
        }

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        public Builder nullPlayers() {
            hasPlayers = false;
            return this;
        }

        /**
         * Setting a count here turns the player section back on after nullPlayers(), and
         * maximumPlayers does the same; in Velocity the builder keeps nullPlayers() in force.
         */
        public Builder onlinePlayers(int online) {
            this.online = online;
            hasPlayers = true;
            return this;
        }

        public Builder maximumPlayers(int max) {
            this.max = max;
            hasPlayers = true;
            return this;
        }

        public Builder clearSamplePlayers() {
            sample.clear();
            return this;
        }

        public Builder samplePlayers(SamplePlayer... players) {
            sample.addAll(Arrays.asList(players));
            return this;
        }

        public ServerPing build() {
            return new ServerPing(description, hasPlayers ? new Players(online, max, List.copyOf(sample)) : null);
        }
    }
}
