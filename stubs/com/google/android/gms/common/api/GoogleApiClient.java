// Stand-in for Google Play services' GoogleApiClient, as a client of the one Cast device named in
// the Cast.CastOptions given to addApi (the CastDevice stand-in is the receiver on the network).
// connect() answers later on the main looper: onConnected, or onConnectionFailed when the device
// can't be reached.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        /**
         * The api argument is ignored and another call replaces the options, while Play services
         * keeps every API added.
         */
        public Builder addApi(Object api, Cast.CastOptions options) {
            mClient.mOptions = options;
            return this;
        }

        /**
         * Only the last callbacks given are kept here, while Play services calls every one
         * registered.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListener = listener;
            return this;
        }

        /**
         * This builds even without any addApi call, which Play services rejects.
         */
        public GoogleApiClient build() {
            return mClient;
        }
    }

    private Cast.CastOptions mOptions;
    private ConnectionCallbacks mConnectionCallbacks;
    private OnConnectionFailedListener mFailedListener;
    private boolean mConnecting = false;
    private boolean mConnected = false;

    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A disconnect() in the meantime cancels the attempt.
            if (!mConnecting)
                return;
            mConnecting = false;
            mConnected = mOptions.device.addSender(this, mOptions.listener);
            if (mConnected)
                mConnectionCallbacks.onConnected(null);
            else
                mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, "Cast device unreachable"));
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        mOptions.device.removeSender(this);
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The stand-in's own: the device this client is connected to, for Cast.CastApi. */
    public CastDevice getConnectedDevice() {
        if (!mConnected)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return mOptions.device;
    }

    /** The stand-in's own: the device dropped off the network. */
    public void suspend(int cause) {
        mConnected = false;
        mConnectionCallbacks.onConnectionSuspended(cause);
    }
}
