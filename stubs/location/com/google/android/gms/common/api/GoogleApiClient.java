/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services), which
 * needs Google Play services to connect and so never connects under Robolectric. connect() reports
 * the connection on the main thread, as the real client does once connected; the client keeps its
 * context for the location stand-in (com.google.android.gms.location, also under stubs/location);
 * disconnect() drops a connection not yet reported.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connected = this::reportConnected;

    private void reportConnected() {
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    public void connect() {
        handler.post(connected);
    }

    /** Disconnects: a connection not yet reported is never reported. */
    public void disconnect() {
        handler.removeCallbacks(connected);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves every API it is given (here only LocationServices.API). */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
