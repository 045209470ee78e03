// Stand-in for Play services' LaunchOptions: whether a launch restarts an app that already runs.
package com.google.android.gms.cast;

public class LaunchOptions {
    private boolean mRelaunchIfRunning = false;

    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
        mRelaunchIfRunning = relaunchIfRunning;
    }

    public boolean getRelaunchIfRunning() {
        return mRelaunchIfRunning;
    }
}
