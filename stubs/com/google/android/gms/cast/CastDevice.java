// Stand-in for Play services' CastDevice, and for the Cast device on the network: it keeps whether
// it can be reached, its volume, its connected senders, and the receiver app that runs on it with
// its session id. Cast.CastApi works on that state; the device side (setReachable,
// stopApplication) is for the example and the tests.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Play services' CastDevice only describes a device. It keeps no senders, volume, reachability or
 * running app, and has none of the device-side methods here.
 */
public class CastDevice implements Parcelable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    /** A connected sender: its Cast.Listener, whether it is on the running app, and the namespaces it listens on. */
    static class Sender {
        final Cast.Listener listener;
        final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<>();
        boolean onApp = false;

        Sender(Cast.Listener listener) {
            this.listener = listener;
        }
    }

    private final String mDeviceId;
    private final String mFriendlyName;
    private final String mModelName;
    private final String mDeviceVersion;

    private boolean mReachable = true;
    final Map<GoogleApiClient, Sender> mSenders = new LinkedHashMap<>();
    double mVolume = 0.5;
    String mApplicationId = null;
    String mSessionId = null;

    public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
        mModelName = modelName;
        mDeviceVersion = deviceVersion;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : extras.getParcelable(EXTRA_CAST_DEVICE, CastDevice.class);
    }

    public void putInBundle(Bundle extras) {
        extras.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    /** Called by GoogleApiClient when it connects: false when the device can't be reached. */
    public boolean addSender(GoogleApiClient client, Cast.Listener listener) {
        if (mReachable)
            mSenders.put(client, new Sender(listener));
        return mReachable;
    }

    /** Called by GoogleApiClient when it disconnects: the app keeps running. */
    public void removeSender(GoogleApiClient client) {
        mSenders.remove(client);
    }

    /** The device side: off the network, connected senders are suspended and new connects fail. */
    public void setReachable(boolean reachable) {
        mReachable = reachable;
        if (!reachable) {
            for (GoogleApiClient client : new ArrayList<>(mSenders.keySet())) {
                mSenders.remove(client);
                client.suspend(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
            }
        }
    }

    /** The device side: the running app ends and the senders on it are told. */
    public void stopApplication() {
        mApplicationId = null;
        mSessionId = null;
        for (Sender sender : new ArrayList<>(mSenders.values())) {
            if (sender.onApp) {
                sender.onApp = false;
                sender.listener.onApplicationDisconnected(CastStatusCodes.SUCCESS);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mFriendlyName);
        dest.writeString(mModelName);
        dest.writeString(mDeviceVersion);
    }
}
