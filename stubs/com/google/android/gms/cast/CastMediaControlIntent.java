// Stand-in for Play services' CastMediaControlIntent: the MediaRouter control category of the Cast
// devices able to run a receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        // A null id is just appended here, while Play services throws IllegalArgumentException.
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
