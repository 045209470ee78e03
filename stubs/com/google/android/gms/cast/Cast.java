// Stand-in for Play services' Cast API. CastApi works on the state of the CastDevice stand-in (the
// receiver on the network) that the client is connected to; calls on a client that is not
// connected throw IllegalStateException. Results and messages come on the main looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class Cast {
    /**
     * A plain string, whereas Play services' Cast.API is an Api object handed to
     * GoogleApiClient.Builder.addApi.
     */
    public static final Object API = "Cast.API";
    public static final CastApi CastApi = new CastApi();

    public static class CastOptions {
        public final CastDevice device;
        public final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static class Builder {
            private final CastOptions mOptions;

            public Builder(CastDevice device, Listener listener) {
                mOptions = new CastOptions(device, listener);
            }

            public CastOptions build() {
                return mOptions;
            }
        }
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
        }

        public void onVolumeChanged() {
        }

        public void onStandbyStateChanged(int standbyState) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();

        boolean getWasLaunched();
    }

    public static class CastApi {
        /** Starts the app with a new session, or attaches to it when it runs and relaunch is off. */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions options) {
            CastDevice device = client.getConnectedDevice();
            boolean launch = !applicationId.equals(device.mApplicationId) || options.getRelaunchIfRunning();
            if (launch) {
                sender(client).onApp = false;
                device.stopApplication();
                device.mApplicationId = applicationId;
                device.mSessionId = UUID.randomUUID().toString();
            }
            sender(client).onApp = true;
            return connection(CastStatusCodes.SUCCESS, device.mSessionId, launch);
        }

        /** Joins the running app, or the given session of it; else APPLICATION_NOT_RUNNING. */
        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, String sessionId) {
            CastDevice device = client.getConnectedDevice();
            if (!applicationId.equals(device.mApplicationId) || (sessionId != null && !sessionId.equals(device.mSessionId)))
                return connection(CastStatusCodes.APPLICATION_NOT_RUNNING, null, false);
            sender(client).onApp = true;
            return connection(CastStatusCodes.SUCCESS, device.mSessionId, false);
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
            return joinApplication(client, applicationId, null);
        }

        /** This sender leaves; the app keeps running. */
        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            sender(client).onApp = false;
            return status(CastStatusCodes.SUCCESS, null);
        }

        /** Stops the app when sessionId is the running session; the other senders on it are told. */
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            CastDevice device = client.getConnectedDevice();
            if (sessionId == null || !sessionId.equals(device.mSessionId))
                return status(CastStatusCodes.INVALID_REQUEST, "No such session: " + sessionId);
            sender(client).onApp = false;
            device.stopApplication();
            return status(CastStatusCodes.SUCCESS, null);
        }

        /** The receiver app gets the message, then sends it back on its namespace to the senders listening there. */
        public PendingResult<Status> sendMessage(GoogleApiClient client, final String namespace, final String message) {
            // The message and namespace are not checked here. Play services throws
            // IllegalArgumentException for a null, empty or overlong message, or a null or
            // overlong namespace.
            final CastDevice device = client.getConnectedDevice();
            if (!sender(client).onApp)
                return status(CastStatusCodes.NOT_ALLOWED, "Not joined to the receiver app");
            // The receiver here echoes every message to each sender on the app that listens on
            // that namespace, the sender included. With Play services, the receiver app decides
            // what comes back.
            post(() -> {
                for (CastDevice.Sender sender : device.mSenders.values()) {
                    final MessageReceivedCallback callback = sender.channels.get(namespace);
                    if (sender.onApp && callback != null)
                        post(() -> callback.onMessageReceived(device, namespace, message));
                }
            });
            return status(CastStatusCodes.SUCCESS, null);
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
            sender(client).channels.put(namespace, callbacks);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            sender(client).channels.remove(namespace);
        }

        /** Keeps the level in 0..1 and tells every connected sender's Listener. */
        public void setVolume(GoogleApiClient client, double volume) {
            CastDevice device = client.getConnectedDevice();
            if (Double.isNaN(volume) || Double.isInfinite(volume))
                throw new IllegalArgumentException("Volume cannot be " + volume);
            device.mVolume = Math.max(0, Math.min(1, volume));
            for (final CastDevice.Sender sender : device.mSenders.values())
                post(sender.listener::onVolumeChanged);
        }

        public double getVolume(GoogleApiClient client) {
            return client.getConnectedDevice().mVolume;
        }

        /** This client as a sender on the device it is connected to. */
        private static CastDevice.Sender sender(GoogleApiClient client) {
            return client.getConnectedDevice().mSenders.get(client);
        }

        private static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        private static PendingResult<Status> status(int statusCode, String statusMessage) {
            return new PendingResult<>(new Status(statusCode, statusMessage));
        }

        private static PendingResult<ApplicationConnectionResult> connection(final int statusCode, final String sessionId, final boolean launched) {
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return new Status(statusCode, null);
                }

                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public boolean getWasLaunched() {
                    return launched;
                }
            });
        }
    }
}
