/*
 * Stand-in for Play Games' Games entry point (stubs/, see README). Every call needs a connected
 * client; the server auth code is issued only to one, and only for a non-empty server client id.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();

    static Player requirePlayer(GoogleApiClient client) {
        Player player = client.getPlayer();
        if (player == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return player;
    }

    /**
     * Only checks that the client is connected and answers success; the player stays signed in,
     * unlike the real signOut.
     */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        requirePlayer(client);
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        Player player = client.getPlayer();
        if (player == null) {
            return new PendingResult<>(new GetServerAuthCodeResult(new Status(Status.SIGN_IN_REQUIRED, "Not signed in."), null));
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            return new PendingResult<>(new GetServerAuthCodeResult(new Status(Status.DEVELOPER_ERROR, "No server client id."), null));
        }
        String code = GamesServer.issueAuthCode(player.getPlayerId(), serverClientId);
        return new PendingResult<>(new GetServerAuthCodeResult(new Status(Status.SUCCESS, null), code));
    }

    public static final class GetServerAuthCodeResult {
        private final Status mStatus;
        private final String mCode;

        GetServerAuthCodeResult(Status status, String code) {
            mStatus = status;
            mCode = code;
        }

        public Status getStatus() {
            return mStatus;
        }

        public String getCode() {
            return mCode;
        }
    }
}
