// Stand-in for the support library's MediaRouteSelector (mediarouter-v7, not served): the control
// categories that a MediaRouter callback asks for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    /**
     * Any shared category string counts as a match, whereas the support library matches categories
     * against routes' IntentFilter control filters.
     */
    boolean matches(MediaRouter.RouteInfo route) {
        return !Collections.disjoint(mControlCategories, route.mControlCategories);
    }

    public static final class Builder {
        private final List<String> mControlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            mControlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mControlCategories));
        }
    }
}
