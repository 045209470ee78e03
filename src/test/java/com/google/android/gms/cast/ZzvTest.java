/*
 * Checks the self-stop timer of CastRemoteDisplayLocalService under Robolectric. A service that
 * was only created stops itself once START_CHECK_DELAY_MS has passed on the main looper. One that
 * also got a start command keeps running.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZzvTest {
    @Test
    public void serviceNotStartedStopsItselfAfterTheDelay() {
        CastRemoteDisplayLocalService service = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
        // Moves the paused main looper's clock forward by exactly the delay, running every task
        // that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CastRemoteDisplayLocalService.START_CHECK_DELAY_MS));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startedServiceKeepsRunning() {
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
        CastRemoteDisplayLocalService service = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CastRemoteDisplayLocalService.START_CHECK_DELAY_MS));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
