// Stand-in for the support library's MediaRouter (mediarouter-v7, not served): one router per
// application, holding the routes that the device side adds, changes and removes, and telling each
// callback about the routes whose control categories match its selector.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static final Map<Context, MediaRouter> sRouters = new WeakHashMap<>();

    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();

    public static MediaRouter getInstance(Context context) {
        // Any thread may call this, unlike the support library, which requires the main thread.
        return sRouters.computeIfAbsent(context.getApplicationContext(), c -> new MediaRouter());
    }

    public List<RouteInfo> getRoutes() {
        // Lists only routes added through addRoute; the support library also lists its default
        // system route.
        return new ArrayList<>(mRoutes);
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // flags are ignored, so CALLBACK_FLAG_REQUEST_DISCOVERY starts no discovery as it would in
        // the support library.
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** The device side: a route comes on the network. */
    public void addRoute(RouteInfo route) {
        mRoutes.add(route);
        // Callbacks run at once, inside addRoute, whereas the support library delivers them later
        // through a handler on the main thread.
        for (Callback callback : callbacksFor(route))
            callback.onRouteAdded(this, route);
    }

    /** The device side: a route is enabled or disabled. */
    public void setRouteEnabled(RouteInfo route, boolean enabled) {
        route.mEnabled = enabled;
        for (Callback callback : callbacksFor(route))
            callback.onRouteChanged(this, route);
    }

    /** The device side: a route leaves the network. */
    public void removeRoute(RouteInfo route) {
        mRoutes.remove(route);
        for (Callback callback : callbacksFor(route))
            callback.onRouteRemoved(this, route);
    }

    private List<Callback> callbacksFor(RouteInfo route) {
        List<Callback> ret = new ArrayList<>();
        for (Map.Entry<Callback, MediaRouteSelector> entry : mCallbacks.entrySet()) {
            if (entry.getValue().matches(route))
                ret.add(entry.getKey());
        }
        return ret;
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final Bundle mExtras;
        final List<String> mControlCategories;
        boolean mEnabled = true;

        public RouteInfo(String id, String name, Bundle extras, String... controlCategories) {
            mId = id;
            mName = name;
            mExtras = extras;
            mControlCategories = Arrays.asList(controlCategories);
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        /** Nothing selects a route here. */
        public boolean isSelected() {
            return false;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }
    }
}
