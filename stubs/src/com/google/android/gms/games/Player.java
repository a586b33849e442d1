/*
 * Stand-in for a Play Games player (stubs/, see README): the id and display name that the game
 * server gave a signed-in account.
 */
package com.google.android.gms.games;

public final class Player {
    private final String mPlayerId;
    private final String mDisplayName;

    Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return "Player{id=" + mPlayerId + ", name=" + mDisplayName + "}";
    }
}
