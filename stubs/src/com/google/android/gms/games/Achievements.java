/*
 * Stand-in for Play Games' Achievements API (stubs/, see README): unlocks and increments are
 * kept by the game server for the signed-in player.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Achievements {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.games.PLAYER_ID";

    Achievements() {
    }

    public void unlock(GoogleApiClient client, String achievementId) {
        GamesServer.unlock(Games.requirePlayer(client).getPlayerId(), achievementId);
    }

    public void increment(GoogleApiClient client, String achievementId, int numSteps) {
        GamesServer.increment(Games.requirePlayer(client).getPlayerId(), achievementId, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_VIEW_ACHIEVEMENTS)
                .setPackage("com.google.android.gms")
                .putExtra(EXTRA_PLAYER_ID, Games.requirePlayer(client).getPlayerId());
    }
}
