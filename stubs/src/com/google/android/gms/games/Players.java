/*
 * Stand-in for Play Games' Players API (stubs/, see README): the signed-in player, and players
 * that the game server knows by id.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

/**
 * loadPlayer answers at once with a finished result, always of success status, holding the player
 * GamesServer finds for the id, or none.
 */
public final class Players {
    Players() {
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.getPlayer();
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
        Games.requirePlayer(client);
        Player player = GamesServer.findPlayer(playerId);
        List<Player> found = (player == null) ? Collections.<Player>emptyList() : Collections.singletonList(player);
        return new PendingResult<>(new LoadPlayersResult(new Status(Status.SUCCESS, null), new PlayerBuffer(found)));
    }

    public static final class LoadPlayersResult {
        private final Status mStatus;
        private final PlayerBuffer mPlayers;

        LoadPlayersResult(Status status, PlayerBuffer players) {
            mStatus = status;
            mPlayers = players;
        }

        public Status getStatus() {
            return mStatus;
        }

        public PlayerBuffer getPlayers() {
            return mPlayers;
        }

        @Override
        public String toString() {
            return "LoadPlayersResult{" + mStatus + ", count=" + mPlayers.getCount() + "}";
        }
    }
}
