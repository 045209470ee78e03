/*
 * Exposes Google Cast to a Cordova web app as a set of named actions: set the app id and start
 * discovery, list devices, connect to or join a receiver app, change volume, send JSON messages
 * and disconnect. execute routes each action string to a handler, and the handlers share two
 * pieces of state, the DiscoveryManager and at most one CastSession. "init" must run first,
 * because every device and session action needs the DiscoveryManager it creates. Work that touches
 * the discovery manager or the session is posted through Utils.runOnUI, and results come back
 * through the CallbackContext as success, error or named events.
 */
package com.prineto.plugins.cast;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastPlugin extends CordovaPlugin {
    /**
     * Custom message namespace in the urn:x-cast: form that Cast uses for application channels.
     */
    public static final String CAST_MESSAGE_NAMESPACE = "urn:x-cast:com.prineto.cast";

    /**
     * Replaced on each "init" and assigned only inside a UI-thread runnable, so it can still be
     * null for a short time after init returns.
     */
    private DiscoveryManager mDiscoveryManager = null;
    /**
     * Default receiver app id, used by connect and join when the caller omits one.
     */
    private String mApplicationId = null;
    /**
     * Only one session is held at a time; connecting or joining with a different device or app
     * closes the previous one.
     */
    private CastSession mCurrentSession = null;

    @Override
    protected void pluginInitialize() {
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stays true for every known action, even when the handler reports an error, so Cordova
        // treats only an unknown action as invalid.
        boolean retValue = true;
        try {
            switch (action) {
                case "init":
                    _init(args, callbackContext);
                    break;
                case "startDiscovery":
                    if (mDiscoveryManager != null)
                        mDiscoveryManager.startDiscovery(callbackContext);
                    else
                        callbackContext.error("Discovery manager not initialized");
                    break;
                case "stopDiscovery":
                    if (mDiscoveryManager != null)
                        mDiscoveryManager.stopDiscovery(callbackContext);
                    else
                        callbackContext.error("Discovery manager not initialized");
                    break;
                case "getDeviceList":
                    _getDeviceList(callbackContext);
                    break;
                case "connect":
                    _connect(args, callbackContext);
                    break;
                case "join":
                    _join(args, callbackContext);
                    break;
                case "disconnect":
                    _disconnect(args, callbackContext);
                    break;
                case "setVolume":
                    _setVolume(args, callbackContext);
                    break;
                case "sendJson":
                    _sendJson(args, callbackContext);
                    break;
                default:
                    retValue = false;
            }
        } catch (Exception e) {
            Log.e("CastPlugin", "Failure executing command: " + action, e);
            callbackContext.error("Failure executing command [" + action + "]: " + e.getMessage());
        }

        return retValue;
    }

    private void _setVolume(final JSONArray args, final CallbackContext callbackContext) {
        if (mCurrentSession != null && mCurrentSession.isConnected()) {
            if (args.length() > 0) {
                Utils.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The volume is parsed inside the runnable, so a non-numeric argument
                            // is reported through the catch below rather than by execute.
                            double volume = args.getDouble(0);
                            mCurrentSession.setVolume(volume, callbackContext);
                        } catch (Exception e) {
                            Log.d("CastPlugin", "Failure setting volume", e);
                            callbackContext.error("Failure setting volume: " + e.getMessage());
                        }
                    }
                });
            } else
                callbackContext.error("Volume not specified");
        } else
            callbackContext.error("Application not connected");
    }

    private void _disconnect(JSONArray args, CallbackContext callbackContext) {
        if (mCurrentSession != null && mCurrentSession.isConnected()) {
            // Defaults to false; a first argument that is not a boolean is ignored and also leaves
            // it false.
            boolean killApp = false;
            if (args.length() > 0) {
                try {
                    killApp = args.getBoolean(0);
                } catch (JSONException e) {
                    // Deliberately swallow exception
                }
            }
            mCurrentSession.disconnect(killApp, callbackContext);
        } else
            callbackContext.error("Application not connected");
    }

    private void _sendJson(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // Only checks that a session exists, not that it is connected; the session's
            // sendMessage has to deal with a closed channel.
            if (mCurrentSession != null) {
                // Throws if the first argument is missing or not an object; the catch below turns
                // that into an error callback.
                JSONObject jObj = args.getJSONObject(0);
                mCurrentSession.sendMessage(jObj.toString(), callbackContext);
            } else
                callbackContext.error("Device not connected");
        } catch (Exception e) {
            Log.e("CastPlugin", "Failure sending JSON message", e);
            callbackContext.error(e.getMessage());
        }
    }

    private void _join(final JSONArray args, final CallbackContext callbacks) throws JSONException {
        if (args.length() > 0) {
            if (mDiscoveryManager != null) {
                final String deviceId = args.getString(0);
                // Arguments are [deviceId, sessionId?, appId?]; for example ["dev1", null, "APP"]
                // gives sessionId null and appId "APP", while ["dev1"] falls back to
                // mApplicationId.
                String sessionId = null;
                if (args.length() > 1 && !args.isNull(1))
                    sessionId = args.getString(1);
                String app_id;
                if (args.length() > 2 && !args.isNull(2))
                    app_id = args.getString(2);
                else
                    app_id = mApplicationId;

                final String appId = app_id;
                final String joinSessionId = sessionId;

                Utils.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because a later "init" may have cleared
                        // the manager before this runnable ran.
                        if (mDiscoveryManager == null) {
                            callbacks.error("Discovery manager not initialized");
                            return;
                        }
                        CastDevice device = mDiscoveryManager.getDevice(deviceId);
                        if (device != null) {
                            if (mCurrentSession != null) {
                                // The existing session is reused only when device, app id and
                                // connection state all match; in that case it takes over the new
                                // callbacks and the "connected" event is sent again, and it stays
                                // non-null so the creation below is skipped.
                                if (mCurrentSession.getDevice().getDeviceId().equals(deviceId) && mCurrentSession.getApplicationId().equals(appId) && mCurrentSession.isConnected()) {
                                    // Session already ready... resent event
                                    mCurrentSession.replaceCallbacks(callbacks);
                                    Utils.sendEvent(callbacks, "connected", mCurrentSession.getConnectionData(false, null));
                                } else {
                                    // Any other existing session is closed before being replaced,
                                    // so two sessions are never open together.
                                    mCurrentSession.close();
                                    mCurrentSession = null;
                                }
                            }

                            if (mCurrentSession == null) {
                                mCurrentSession = new CastSession(device, appId, callbacks);
                                // Uses the application context so the session does not hold on to
                                // the activity.
                                mCurrentSession.join(cordova.getActivity().getApplicationContext(), joinSessionId);
                            }
                        } else
                            callbacks.error("Device not found");
                    }
                });
            } else
                callbacks.error("Discovery manager not initialized");
        } else
            callbacks.error("DeviceId parameter not specified");
    }

    private void _connect(final JSONArray args, final CallbackContext callbacks) throws JSONException {
        if (args.length() > 0) {
            if (mDiscoveryManager != null) {
                // Arguments are [deviceId, appId?]; a missing or null appId falls back to the one
                // given to init.
                final String deviceId = args.getString(0);
                String app_id;
                if (args.length() > 1 && !args.isNull(1))
                    app_id = args.getString(1);
                else
                    app_id = mApplicationId;

                final String appId = app_id;

                Utils.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        if (mDiscoveryManager == null) {
                            callbacks.error("Discovery manager not initialized");
                            return;
                        }
                        CastDevice device = mDiscoveryManager.getDevice(deviceId);
                        if (device != null) {
                            if (mCurrentSession != null) {
                                // Same reuse rule as join: a matching, connected session gets the
                                // new callbacks and a repeated "connected" event instead of a new
                                // connection.
                                if (mCurrentSession.getDevice().getDeviceId().equals(deviceId) && mCurrentSession.getApplicationId().equals(appId) && mCurrentSession.isConnected()) {
                                    // Session already ready... resent event
                                    mCurrentSession.replaceCallbacks(callbacks);
                                    Utils.sendEvent(callbacks, "connected", mCurrentSession.getConnectionData(false, null));
                                } else {
                                    mCurrentSession.close();
                                    mCurrentSession = null;
                                }
                            }

                            if (mCurrentSession == null) {
                                mCurrentSession = new CastSession(device, appId, callbacks);
                                // Starts a fresh connection; the outcome is reported later through
                                // the callbacks passed to the session.
                                mCurrentSession.connect(cordova.getActivity().getApplicationContext());
                            }
                        } else
                            callbacks.error("Device not found");
                    }
                });
            } else
                callbacks.error("Discovery manager not initialized");
        } else
            callbacks.error("DeviceId parameter not specified");
    }

    private void _getDeviceList(final CallbackContext callbackContext) {
        if (mDiscoveryManager != null) {
            Utils.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Guards against the manager being cleared between the outer check and this
                    // runnable running.
                    if (mDiscoveryManager == null) {
                        callbackContext.error("Discovery manager not initialized");
                        return;
                    }
                    JSONArray list = new JSONArray();
                    // Lists whatever devices the manager knows about right now, so the list may be
                    // empty if discovery has not been started or nothing has been found yet.
                    for (CastDevice device : mDiscoveryManager.getDevices())
                        list.put(DiscoveryManager.deviceToJSON(device));
                    callbackContext.success(list);
                }
            });
        } else
            callbackContext.error("Discovery manager not initialized");
    }

    private void _init(JSONArray args, final CallbackContext callbacks) throws JSONException {
        if (args.length() > 0) {
            // Stored before the runnable is posted, which reads the field when it runs; if init is
            // called twice quickly, both runnables use the latest id.
            mApplicationId = args.getString(0);

            if (mDiscoveryManager != null) {
                // The old manager's discovery is stopped with no callback, so the caller gets no
                // result from that stop.
                mDiscoveryManager.stopDiscovery(null);
                // Cleared at once, so device actions that arrive before the new manager exists
                // fail with "not initialized" instead of using the old one.
                mDiscoveryManager = null;
            }

            final Context ctx = cordova.getActivity().getApplicationContext();
            Utils.runOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A constructor failure leaves the manager null and is reported as an
                        // initialization error; on success the caller gets an "initialized" event
                        // instead of a success result.
                        mDiscoveryManager = new DiscoveryManager(ctx, mApplicationId, callbacks);
                        Utils.sendEvent(callbacks, "initialized");
                    } catch (Exception e) {
                        Log.e("CastPlugin", "Unable to initialize the Discovery Manager", e);
                        callbacks.error("Initialization failed: " + e.getMessage());
                    }

                }
            });
        } else
            callbacks.error("AppID parameter is missing");
    }
}
