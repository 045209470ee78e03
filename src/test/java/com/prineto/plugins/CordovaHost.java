/*
 * Test harness that plays a Cordova app around the plugins. The constructor builds the plugin
 * manager over a proxy web view that catches every result. exec hands out a fresh callback id and
 * a live list, and idle lets posted results arrive, so callers do exec, then idle, then read the
 * list. The static helpers act from outside the app: one puts a Cast route on the shared
 * MediaRouter, the other fetches from HttpdServer.
 */
package com.prineto.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.prineto.plugins.httpd.HttpdServer;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Cordova's part for the plugins, under Robolectric, and no more: the features come from
 * plugin.xml through Cordova's ConfigXmlParser, Cordova's PluginManager creates the plugins by
 * class name and starts the onload ones, exec calls go to it, and each result is printed as the
 * page would get it.
 */
public class CordovaHost {
    /**
     * Maps each callback id to its result list. The list is the same object exec returned, so
     * results posted later still reach the caller.
     */
    private final Map<String, List<String>> mResults = new HashMap<>();
    private final PluginManager mPluginManager;
    private int mCallbackId = 0;

    public CordovaHost() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        // plugin.xml is read relative to the working directory, so tests must run from the folder
        // that holds it.
        try (FileReader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }

        // Plugins asking for the application context get the Robolectric application, the same
        // context that addCastDevice and the tests pass to MediaRouter.getInstance.
        AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        // Cordova hands plugin results to its web view, which passes them to the page.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    // Only plugin results are caught; every other web view call is ignored.
                    if (method.getName().equals("sendPluginResult"))
                        onResult((PluginResult) args[0], (String) args[1]);
                    return null;
                });
        mPluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
        mPluginManager.init();
    }

    /**
     * The page's cordova.exec(ok, err, service, action, args). The returned list receives each
     * result, e.g. "OK [\"initialized\"] (kept)".
     */
    public List<String> exec(String service, String action, String jsonArgs) {
        // Ids run "Cast1", "Cast2" and so on, unique within one host.
        String callbackId = service + (++mCallbackId);
        List<String> results = new ArrayList<>();
        // The list is registered before exec because a plugin may answer from inside exec itself.
        mResults.put(callbackId, results);
        mPluginManager.exec(service, action, callbackId, jsonArgs);
        return results;
    }

    /** Runs what is posted to the main looper. */
    public void idle() {
        // Runs only tasks that are already due; delayed ones are not reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app closes. */
    public void destroy() {
        mPluginManager.onDestroy();
    }

    private void onResult(PluginResult result, String callbackId) {
        // The status comes as an ordinal and is mapped back to its name. String messages come
        // JSON-quoted, so a plain OK reads OK "OK".
        String line = PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage() + (result.getKeepCallback() ? " (kept)" : "");
        System.out.println(callbackId + ": " + line);
        // Results can only go to ids made by exec; any other id finds no list.
        mResults.get(callbackId).add(line);
    }

    /** Puts a Cast device able to run the receiver app on the network, as a MediaRouter route. */
    public static MediaRouter.RouteInfo addCastDevice(CastDevice device, String appId) {
        Bundle extras = new Bundle();
        // The device rides in the route's extras, where the plugin reads it back. The route id is
        // the device id.
        device.putInBundle(extras);
        // The category ties the route to appId, so only callbacks that select that app's category
        // hear of it.
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(device.getDeviceId(), device.getFriendlyName(), extras, CastMediaControlIntent.categoryForCast(appId));
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(route);
        return route;
    }

    /** GET http://localhost:8080 + path: the status code, the content type and the body. */
    public static String get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + HttpdServer.PORT + path).openConnection();
        int code = conn.getResponseCode();
        // Codes from 400 up carry their body on the error stream; reading the input stream for
        // them would throw.
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            // Gives e.g. "404 text/plain Not found: /missing.html"; trim drops trailing whitespace
            // from the body.
            return code + " " + conn.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
