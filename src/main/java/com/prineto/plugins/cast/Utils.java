/*
 * Provides two shared helpers: one posts work to the Android main thread, and one sends event
 * arrays to a Cordova callback that is kept open for further results.
 */
package com.prineto.plugins.cast;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class Utils {
    private static Handler sHandler = null;

    /**
     * Creates the main-looper handler on first use. post always queues the task, even when called
     * from the main thread.
     */
    public static void runOnUI(Runnable runnable) {
        if(sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }

        sHandler.post(runnable);
    }

    /**
     * Builds an array starting with the event name, so sendEvent(ctx, "volume", 0.5) sends
     * ["volume", 0.5]. keepCallback lets the same callback receive later events.
     */
    public static void sendEvent(CallbackContext clientContext, String eventName, Object... params) {
        if(clientContext != null) {
            JSONArray json = new JSONArray();
            json.put(eventName);
            for(Object obj: params) {
                json.put(obj);
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            result.setKeepCallback(true);
            clientContext.sendPluginResult(result);
        }
        else {
            Log.e("CastPlugin", "Utils.sendEvent() - clientContext is NULL");
        }
    }
}
