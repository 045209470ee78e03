/*
 * Manages one cast session for a single device and application id, forwarding every outcome to the
 * Cordova callback held in mClientContext. connect() and join() lazily build a GoogleApiClient and
 * connect it, and ConnectionListener.onConnected then calls joinApplication, which falls back to
 * launchApplication when nothing is running and no session id was asked for. A successful join or
 * launch stores the session id, registers MessageListener and sends a "connected" event.
 * mApiClient, mSessionId and mIsConnected are shared by these paths and the listener callbacks,
 * and close() resets them so the next connect or join builds a fresh client.
 */
package com.prineto.plugins.cast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Holds no thread handoff of its own, so the result and listener callbacks below update the same
 * fields the public methods read.
 */
public class CastSession {
    private CastDevice mDevice = null;
    /**
     * Receives every event and error of the session, including those from requests started before
     * replaceCallbacks swapped it.
     */
    private CallbackContext mClientContext = null;
    /**
     * Created by checkApiClient and set back to null by close.
     */
    private GoogleApiClient mApiClient = null;
    private ConnectionListener mConnectionListener = null;
    private ApplicationListener mApplicationListener = null;
    private String mApplicationId = null;
    private MessageListener mMessageListener = null;
    /**
     * Set to the requested id by join and cleared by connect, so joinApplication can choose
     * between a targeted join and a join of any running instance. It is replaced by the id a
     * successful join or launch returns, and cleared again by a successful disconnect and by
     * close.
     */
    private String mSessionId = null;
    /**
     * True only after a join or launch succeeds. It is cleared by an application disconnect, a
     * connection failure, a successful disconnect and close.
     */
    private boolean mIsConnected = false;

    public CastSession(CastDevice device, String applicationId, CallbackContext clientContext) {
        mDevice = device;
        mClientContext = clientContext;
        mApplicationId = applicationId;
    }

    /**
     * The pending result callbacks read the field when they fire, so their results also go to the
     * new context.
     */
    void replaceCallbacks(CallbackContext callbacks) {
        mClientContext = callbacks;
    }

    /**
     * Builds the client only once per session, with both listeners bound to mDevice. It does not
     * connect, which leaves that choice to the caller.
     */
    private void checkApiClient(Context ctx) {
        if(mApiClient == null) {
            mConnectionListener = new ConnectionListener();
            mApplicationListener = new ApplicationListener();

            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(mDevice, mApplicationListener);

            mApiClient = new GoogleApiClient.Builder(ctx)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionListener)
                .addOnConnectionFailedListener(mConnectionListener)
                .build();
        }
    }

    public void join(Context ctx, String sessionId) {
        // This has to be stored before connecting, because the joinApplication call made from
        // onConnected reads it.
        mSessionId = sessionId;

        checkApiClient(ctx);

        // Only an idle client is connected. A connected one joins at once; a connecting one joins
        // in onConnected.
        if (!mApiClient.isConnecting() && !mApiClient.isConnected()) {
            mApiClient.connect();
        }
        else if (mApiClient.isConnected()) {
            joinApplication();
        }
    }

    public void connect(Context ctx) {
        // With no session id, joinApplication joins any running instance and launches one if none
        // is running.
        mSessionId = null;

        checkApiClient(ctx);

        if(!mApiClient.isConnecting() && !mApiClient.isConnected()) {
            mApiClient.connect();
        }
        else if(mApiClient.isConnected()) {
            // On a connected client this launches directly. A fresh or connecting one instead goes
            // through onConnected and joinApplication first.
            launchApplication();
        }
    }

    /**
     * volume is passed to the Cast API unchanged, and callbacks is used only for the not-connected
     * error. Applied changes come back as "volume" events through onVolumeChanged.
     */
    public void setVolume(double volume, CallbackContext callbacks) throws IllegalArgumentException, IllegalStateException, IOException {
        if(mApiClient != null && mApiClient.isConnected()) {
            Cast.CastApi.setVolume(mApiClient, volume);
        }
        else {
            callbacks.error("Client not connected");
        }
    }

    /**
     * Expects mApiClient to have been built by an earlier connect or join. The result arrives
     * asynchronously, and a failure reports the status message to this call's callbacks rather
     * than to mClientContext.
     */
    public void sendMessage(String msg, final CallbackContext callbacks) {
        PendingResult<Status> result = Cast.CastApi.sendMessage(mApiClient, CastPlugin.CAST_MESSAGE_NAMESPACE, msg);
        result.setResultCallback(new ResultCallback<Result>() {
            @Override
            public void onResult(Result res) {
                if(res.getStatus().isSuccess()) {
                    callbacks.success();
                }
                else {
                    callbacks.error(res.getStatus().getStatusMessage());
                }
            }
        });
    }

    /**
     * Joins by mSessionId when one is set, otherwise joins whatever instance of mApplicationId is
     * running.
     */
    private void joinApplication() {
        try {
            PendingResult<Cast.ApplicationConnectionResult> result = null;

            if (mSessionId != null) {
                result = Cast.CastApi.joinApplication(mApiClient, mApplicationId, mSessionId);
            } else {
                result = Cast.CastApi.joinApplication(mApiClient, mApplicationId);
            }

            result.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult acResult) {
                    try {
                        int status = acResult.getStatus().getStatusCode();

                        if (status == CastStatusCodes.SUCCESS) {
                            // Joining without an id yields the id of the running instance here.
                            mSessionId = acResult.getSessionId();

                            if (mMessageListener == null) {
                                mMessageListener = new MessageListener();
                            }

                            // Clears any callback left from an earlier join or launch on this
                            // client before the shared listener is registered.
                            Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, CastPlugin.CAST_MESSAGE_NAMESPACE);
                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, CastPlugin.CAST_MESSAGE_NAMESPACE, mMessageListener);

                            mIsConnected = true;
                            // launched is false because an existing instance was joined.
                            Utils.sendEvent(mClientContext, "connected", getConnectionData(false, null));
                        } else {
                            Log.d("CastPlugin", "Join application failed with status: " + status);

                            // No running application to join and no session requested: launch it instead
                            if (status == CastStatusCodes.APPLICATION_NOT_RUNNING && mSessionId == null) {
                                launchApplication();
                            } else {
                                // The error payload still carries the requested sessionId, because
                                // mSessionId was not cleared.
                                mClientContext.error(getConnectionData(false, "Join application failed with status: " + status));
                            }
                        }
                    } catch (Exception ex) {
                        // Failures inside the result callback are reported with a generic message
                        // instead of propagating.
                        Log.d("CastPlugin", "Error joining application", ex);
                        mClientContext.error(getConnectionData(false, "Error joining application"));
                    }
                }
            });
        } catch (Exception ex) {
            // Covers exceptions thrown while the join request itself is being issued.
            Log.e("CastPlugin", "Join failed", ex);
            mClientContext.error(getConnectionData(false, ex.getMessage()));
        }
    }

    private void launchApplication() {
        LaunchOptions options = new LaunchOptions();
        // An instance that is already running is reused instead of restarted.
        options.setRelaunchIfRunning(false);

        try {
            PendingResult<Cast.ApplicationConnectionResult> result;
            result = Cast.CastApi.launchApplication(mApiClient, mApplicationId, options);

            result.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult acResult) {
                    try {
                        if(acResult.getStatus().getStatusCode() == CastStatusCodes.SUCCESS) {
                            mSessionId = acResult.getSessionId();

                            if(mMessageListener == null) {
                                mMessageListener = new MessageListener();
                            }

                            Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, CastPlugin.CAST_MESSAGE_NAMESPACE);
                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, CastPlugin.CAST_MESSAGE_NAMESPACE, mMessageListener);

                            mIsConnected = true;
                            // getWasLaunched tells the client whether a new instance was started
                            // or an existing one was reused.
                            Utils.sendEvent(mClientContext, "connected", getConnectionData(acResult.getWasLaunched(), null));
                        } else {
                            Log.d("CastPlugin", "Launch failed with status: " + acResult.getStatus().getStatusCode());
                            mClientContext.error(getConnectionData(acResult.getWasLaunched(), "No Session id found"));
                        }
                    } catch (Exception ex) {
                        Log.d("CastPlugin", "Error launching application", ex);
                        mClientContext.error(getConnectionData(false, "Error launching application"));
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CastPlugin", "Launch failed", ex);
            mClientContext.error(getConnectionData(false, ex.getMessage()));
        }
    }

    /**
     * With killApp true the application is stopped by session id, otherwise only this sender
     * leaves it. Either way the API client stays connected, and the state is cleared only when the
     * request succeeds.
     */
    public void disconnect(boolean killApp, final CallbackContext callbackContext) {
        try {
            PendingResult<Status> result;
            if(killApp) {
                result = Cast.CastApi.stopApplication(mApiClient, mSessionId);
            }
            else {
                result = Cast.CastApi.leaveApplication(mApiClient);
            }

            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.getStatusCode() == CastStatusCodes.SUCCESS) {
                        mIsConnected = false;
                        mSessionId = null;
                        callbackContext.success();
                    } else {
                        callbackContext.error("Disconnect failed with status: " + status.getStatusCode());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CastPlugin", "Disconnect failed", ex);
            callbackContext.error("Disconnect failed");
        }
    }

    public CastDevice getDevice() {
        return mDevice;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Unlike disconnect, this drops the client itself and resets the state unconditionally, so a
     * later connect or join starts from a new client.
     */
    public void close() {
        if(mApiClient != null) {
            mApiClient.disconnect();
            mApiClient = null;
        }
        mIsConnected = false;
        mSessionId = null;
    }

    /**
     * Drives the session after GoogleApiClient.connect() is called from connect or join.
     */
    private class ConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d("CastPlugin", "Connected to device " + mDevice.getDeviceId());

            // Continues the pending connect or join, using whatever mSessionId those methods left.
            joinApplication();
        }

        @Override
        public void onConnectionSuspended(int reason) {
            Log.d("CastPlugin", "Connection suspended - reason: " + reason);

            // mIsConnected is left unchanged, so a suspension is only reported and not treated as
            // a disconnect.
            Utils.sendEvent(mClientContext, "suspended", reason);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d("CastPlugin", "Connection failed - code: " + result.getErrorCode());
            mIsConnected = false;
            // The client receives an array of the event name, the error code and the error
            // message.
            Utils.sendEvent(mClientContext, "disconnected", result.getErrorCode(), result.getErrorMessage());
        }
    }

    /**
     * Reacts to changes of the running application, and only disconnects and volume changes reach
     * the client.
     */
    private class ApplicationListener extends Cast.Listener {
        @Override
        public void onApplicationDisconnected(int status) {
            super.onApplicationDisconnected(status);

            Log.d("CastPlugin", "Application disconnected - status: " + status);
            mIsConnected = false;

            // mSessionId is kept, so getConnectionData and getSessionId still report the last
            // session.
            Utils.sendEvent(mClientContext, "appDisconnect");
        }

        @Override
        public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
            super.onApplicationMetadataChanged(metadata);
            Log.d("CastPlugin", "Application metadata changed");
        }

        @Override
        public void onVolumeChanged() {
            super.onVolumeChanged();

            try {
                Log.d("CastPlugin", "Volume changed: " + Cast.CastApi.getVolume(mApiClient));

                // Errors while reading the volume are only logged, and no event is sent.
                Utils.sendEvent(mClientContext, "volume", Cast.CastApi.getVolume(mApiClient));
            } catch (Exception ex) {
                Log.d("CastPlugin", "Exception caught", ex);
            }
        }

        @Override
        public void onStandbyStateChanged(int standByState) {
            super.onStandbyStateChanged(standByState);
            Log.d("CastPlugin", "Standby state changed: " + standByState);
        }
    }

    /**
     * Forwards only the message text, dropping the device and the namespace.
     */
    private class MessageListener implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice device, String namespace, String message) {
            Utils.sendEvent(mClientContext, "message", message);
        }
    }


    /**
     * Builds the payload for "connected" events and errors. For example, launched true, mSessionId
     * "abc" and no error give {"launched":true,"sessionId":"abc"}. A failing put is ignored, and
     * whatever was built so far is returned.
     */
    JSONObject getConnectionData(boolean launched, String errorMessage) {
        JSONObject ret = new JSONObject();

        try {
            ret.put("launched", launched);

            if(mSessionId != null) {
                ret.put("sessionId", mSessionId);
            }

            if(errorMessage != null) {
                ret.put("error", errorMessage);
            }
        }
        catch(Exception ex) {

        }

        return ret;
    }
}
