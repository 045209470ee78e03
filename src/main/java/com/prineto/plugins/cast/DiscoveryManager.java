/*
 * Finds cast devices able to run one application id through the support MediaRouter and reports
 * route changes to a single Cordova callback. The constructor builds a route selector from the
 * application's cast category. startDiscovery registers MediaRouterCallback with that selector on
 * the main thread, and stopDiscovery unregisters it there. The callback turns each added, removed
 * or changed route into a device JSON event, while getDevices and getDevice read the router's
 * current routes on demand.
 */
package com.prineto.plugins.cast;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class DiscoveryManager {
    /**
     * Obtained from the context passed to the constructor and shared by discovery and the device
     * lookups.
     */
    private MediaRouter mRouter = null;
    private MediaRouterCallback mMediaRouterCallback = null;
    private MediaRouteSelector mRouteSelector = null;
    /**
     * Receives the device_added, device_removed and device_updated events.
     */
    private CallbackContext mClientContext = null;

    /**
     * Returns null for a null device or when building the object throws, so route events can carry
     * a null payload.
     */
    public static JSONObject deviceToJSON(CastDevice device) {
        if(device != null) {
            try {
                JSONObject ret = new JSONObject();

                ret.put("deviceId", device.getDeviceId());
                ret.put("name", device.getFriendlyName());
                ret.put("version", device.getDeviceVersion());
                ret.put("model", device.getModelName());

                return ret;
            }
            catch(Exception ex) {
                Log.e("CastPlugin", "deviceToJSON() - " + Log.getStackTraceString(ex));
            }
        }

        return null;
    }

    public DiscoveryManager(Context ctx, String applicationId, CallbackContext clientContext) {
        mClientContext = clientContext;
        mRouter = MediaRouter.getInstance(ctx);
        mMediaRouterCallback = new MediaRouterCallback();
        // Discovery is limited to devices that support this application id.
        String category = CastMediaControlIntent.categoryForCast(applicationId);
        mRouteSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
    }

    /**
     * getRoutes can include routes that are not cast devices, so routes whose extras carry no
     * CastDevice are skipped, as are disabled routes.
     */
    public List<CastDevice> getDevices() {
        List<CastDevice> ret = new ArrayList<CastDevice>();

        List<MediaRouter.RouteInfo> routes = mRouter.getRoutes();
        for(MediaRouter.RouteInfo route: routes) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());

            if(route.isEnabled() && device != null) {
                ret.add(device);
            }
        }

        return ret;
    }

    /**
     * Returns the first route whose device id matches, or null. Unlike getDevices, it does not
     * check whether the route is enabled.
     */
    public CastDevice getDevice(String deviceId) {
        CastDevice ret = null;

        List<MediaRouter.RouteInfo> routes = mRouter.getRoutes();
        for(MediaRouter.RouteInfo route: routes) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if(device != null && device.getDeviceId().equals(deviceId)) {
                ret = device;
                break;
            }
        }

        return ret;
    }

    /**
     * The callback is registered on the main thread, and success is sent only after it is
     * registered, from that queued task.
     */
    public void startDiscovery(final CallbackContext callbackContext) {
        Utils.runOnUI(new Runnable() {
            @Override
            public void run() {
                // CALLBACK_FLAG_REQUEST_DISCOVERY asks the router to actively scan while this
                // callback is registered.
                mRouter.addCallback(mRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

                callbackContext.success();
            }
        });
    }

    /**
     * callbackContext may be null, for example when discovery is stopped without a JavaScript
     * caller waiting.
     */
    public void stopDiscovery(final CallbackContext callbackContext) {
        Utils.runOnUI(new Runnable() {
            @Override
            public void run() {
                mRouter.removeCallback(mMediaRouterCallback);
                if(callbackContext != null) {
                    callbackContext.success();
                }
            }
        });
    }

    /**
     * Only added, removed and changed routes reach the client, and the other overrides just log.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);

            Log.d("mediarouter", "On Route Added " + route.getName());
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            Utils.sendEvent(mClientContext, "device_added", deviceToJSON(device));
        }

        @Override
        public void onRouteRemoved(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);

            Log.d("mediarouter", "On Route Removed " + route.getName());
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            Utils.sendEvent(mClientContext, "device_removed", deviceToJSON(device));
        }

        @Override
        public void onRouteChanged(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);

            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            Utils.sendEvent(mClientContext, "device_updated", deviceToJSON(device));

            StringBuilder sb = new StringBuilder();
            sb.append("name: ").append(route.getName()).append('\n');
            sb.append("id: ").append(route.getId()).append('\n');
            sb.append("enabled: ").append(route.isEnabled()).append('\n');
            sb.append("hasExtra: ").append((route.getExtras() != null)).append('\n');
            // The route can lack a CastDevice, so the log shows "None" instead of dereferencing
            // null.
            sb.append("device: ").append((device != null ? device.getDeviceId() : "None")).append('\n');
            sb.append("selected: ").append(route.isSelected()).append('\n');

            Log.d("mediarouter", "On Route Changed " + sb.toString());
        }

        @Override
        public void onRouteSelected(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            Log.d("mediarouter", "On Route Selected");
        }

        @Override
        public void onRouteUnselected(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            Log.d("mediarouter", "On Route Unselected");
        }

        @Override
        public void onRouteVolumeChanged(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteVolumeChanged(router, route);
            Log.d("mediarouter", "On Route Volume Changed");
        }

        @Override
        public void onRoutePresentationDisplayChanged(final MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRoutePresentationDisplayChanged(router, route);
            Log.d("mediarouter", "On Route Presentation Display Changed");
        }
    }
}
