/*
 * Stand-in for Google Play services' GoogleApiClient (stubs/, see README). connect answers later
 * on the main thread: with a Google account on the device (an AccountManager account of type
 * "com.google") the client is connected as that account's player; without one the failure
 * listeners get SIGN_IN_REQUIRED, resolved by asking the user to choose an account.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.registerConnectionCallbacks(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.registerConnectionFailedListener(listener);
            return this;
        }

        /**
         * Ignores the api; the real Builder keeps it, and its build rejects a client to which no
         * API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private boolean mConnecting;
    private Player mPlayer;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    /** The signed-in player, or null while not connected. */
    public Player getPlayer() {
        return mPlayer;
    }

    public void connect() {
        if (mConnecting || mPlayer != null) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    mPlayer = GamesServer.signIn(accounts[0]);
                    for (ConnectionCallbacks c : new ArrayList<>(mCallbacks)) {
                        c.onConnected(null);
                    }
                } else {
                    Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                            new String[] { ACCOUNT_TYPE }, null, null, null, null);
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
                    for (OnConnectionFailedListener l : new ArrayList<>(mFailedListeners)) {
                        l.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mPlayer = null;
    }

    public boolean isConnected() {
        return mPlayer != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return mCallbacks.contains(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!mFailedListeners.contains(listener)) {
            mFailedListeners.add(listener);
        }
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return mFailedListeners.contains(listener);
    }
}
