/**
 * Stand-in for Google Play services' GoogleApiClient (not served by any registry here): connect()
 * always succeeds, telling each ConnectionCallbacks onConnected(null) later on the main looper;
 * reconnect() drops the connection and connects again. The account name set on the builder is
 * what Plus.AccountApi and Plus.PeopleApi answer from.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private String accountName;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The listener is never kept or called, unlike Play services, which calls it when a
            // connection fails.
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /**
         * Builds even with no API added, unlike Play services, which throws IllegalStateException
         * then.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final String accountName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        accountName = builder.accountName;
    }

    /** Does nothing while already connected or connecting. */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public synchronized void reconnect() {
        connected = false;
        connecting = false;
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    /** The account name set on the builder; read by Plus. */
    public String getAccountName() {
        return accountName;
    }
}
