// Stand-in for Play services' CastRemoteDisplayLocalService: a Service that, once created, checks
// after a delay (through zzv) whether anything started it, and stops itself if not.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class CastRemoteDisplayLocalService extends Service {
    static final long START_CHECK_DELAY_MS = 100;
    private static final String TAG = "CastRemoteDisplayLocalService";

    /** Whether the service was started. */
    boolean zzcd = false;

    @Override
    public void onCreate() {
        super.onCreate();
        new Handler(Looper.getMainLooper()).postDelayed(new zzv(this), START_CHECK_DELAY_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        zzcd = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void access$2900(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void access$3200(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }
}
