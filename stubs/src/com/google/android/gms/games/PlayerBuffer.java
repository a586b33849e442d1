/*
 * Stand-in for Play Games' PlayerBuffer (stubs/, see README): the players of a load; close
 * releases them.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public final class PlayerBuffer {
    private final List<Player> mPlayers;

    PlayerBuffer(List<Player> players) {
        mPlayers = new ArrayList<>(players);
    }

    public int getCount() {
        return mPlayers.size();
    }

    public Player get(int position) {
        return mPlayers.get(position);
    }

    public void close() {
        mPlayers.clear();
    }
}
