/*
 * Drives the Cast plugin through CordovaHost against the stub Cast and MediaRouter classes and
 * asserts the exact lines the page would get. Each test gets a fresh host and device. The exec
 * helper idles after each call, but the lists stay live. Events posted later, such as messages or
 * volume changes, land on the list of the call that opened the session.
 */
package com.prineto.plugins.cast;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.prineto.plugins.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastPluginTest {
    private static final String APP = "APP1";
    /**
     * This is the JSON the plugin gives for mDevice: name is the friendly name, followed by
     * version and model.
     */
    private static final String DEVICE_JSON = "{\"deviceId\":\"d1\",\"name\":\"TV\",\"version\":\"1.0\",\"model\":\"Model\"}";
    private static final String OK = "OK \"OK\"";
    /**
     * init's callback stays open, and discovery events later arrive on the same list.
     */
    private static final String INITIALIZED = "OK [\"initialized\"] (kept)";

    /**
     * JUnit makes a new instance per test, so each test starts with a device that has no
     * connection and no app.
     */
    private final CastDevice mDevice = new CastDevice("d1", "TV", "Model", "1.0");
    private CordovaHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new CordovaHost();
    }

    @After
    public void tearDown() {
        // destroy lets the plugins shut down; HttpdPluginTest shows that it frees the HTTP port
        // the next host needs.
        mHost.destroy();
    }

    private List<String> exec(String action, String args) {
        List<String> results = mHost.exec("Cast", action, args);
        // Delivers what the call posted to the main looper before the list is read.
        mHost.idle();
        return results;
    }

    private List<String> init() {
        return exec("init", "[\"" + APP + "\"]");
    }

    /** init, the device on the network, connect to it: the results of connect. */
    private List<String> connected() {
        init();
        CordovaHost.addCastDevice(mDevice, APP);
        return exec("connect", "[\"d1\"]");
    }

    /**
     * connect and join report connected as a kept result, with whether the app was launched and
     * its session id.
     */
    private static String connectedEvent(boolean launched, String sessionId) {
        return "OK [\"connected\",{\"launched\":" + launched + ",\"sessionId\":\"" + sessionId + "\"}] (kept)";
    }

    private static String sessionId(String connectedEvent) {
        // Pulls the id out of a connected line; a line without sessionId comes back unchanged.
        return connectedEvent.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
    }

    private static MediaRouter router() {
        return MediaRouter.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initSendsInitialized() {
        assertEquals(List.of(INITIALIZED), init());
    }

    @Test
    public void discoveryReportsRouteChangesUntilStopped() {
        List<String> events = init();
        assertEquals(List.of(OK), exec("startDiscovery", "[]"));
        MediaRouter.RouteInfo route = CordovaHost.addCastDevice(mDevice, APP);
        // Disabling the route reports device_updated; removing it reports device_removed.
        router().setRouteEnabled(route, false);
        router().removeRoute(route);
        assertEquals(List.of(OK), exec("stopDiscovery", "[]"));
        // The device is added after stopDiscovery, so no fourth event arrives.
        CordovaHost.addCastDevice(mDevice, APP);

        assertEquals(List.of(INITIALIZED, "OK [\"device_added\"," + DEVICE_JSON + "] (kept)",
                "OK [\"device_updated\"," + DEVICE_JSON + "] (kept)", "OK [\"device_removed\"," + DEVICE_JSON + "] (kept)"), events);
    }

    @Test
    public void getDeviceListGivesEnabledCastDevicesOnly() {
        init();
        CordovaHost.addCastDevice(mDevice, APP);
        router().setRouteEnabled(CordovaHost.addCastDevice(new CastDevice("d2", "Off", "Model", "1.0"), APP), false);
        // A route in the app's category that carries no CastDevice in its extras is left out too,
        // as is the disabled d2.
        router().addRoute(new MediaRouter.RouteInfo("r3", "Not Cast", new Bundle(), CastMediaControlIntent.categoryForCast(APP)));

        assertEquals(List.of("OK [" + DEVICE_JSON + "]"), exec("getDeviceList", "[]"));
    }

    @Test
    public void connectLaunchesTheApp() {
        List<String> events = connected();
        // The session id is random, so it is taken from the event itself.
        assertEquals(List.of(connectedEvent(true, sessionId(events.get(0)))), events);
    }

    @Test
    public void joinJoinsTheRunningSession() {
        String sessionId = sessionId(connected().get(0));
        // disconnect without arguments leaves the app running, so join finds it. First it joins by
        // session id, then with null arguments, which join whatever session is running.
        exec("disconnect", "[]");
        assertEquals(List.of(connectedEvent(false, sessionId)), exec("join", "[\"d1\",\"" + sessionId + "\"]"));
        exec("disconnect", "[]");
        assertEquals(List.of(connectedEvent(false, sessionId)), exec("join", "[\"d1\",null,null]"));
    }

    @Test
    public void sendJsonSendsAndTheReceiverAnswers() {
        List<String> events = connected();
        assertEquals(List.of(OK), exec("sendJson", "[{\"a\":1}]"));
        // The receiver echoes the message back to connect's list as its second entry, with the
        // object serialized as a JSON string.
        assertEquals("OK [\"message\",\"{\\\"a\\\":1}\"] (kept)", events.get(1));
    }

    @Test
    public void setVolumeSendsTheNewLevel() {
        List<String> events = connected();
        // setVolume gives no result of its own; the new level arrives as a volume event on
        // connect's list.
        assertEquals(List.of(), exec("setVolume", "[0.3]"));
        assertEquals("OK [\"volume\",0.3] (kept)", events.get(1));
    }

    @Test
    public void disconnectWithKillAppStopsTheApp() {
        String sessionId = sessionId(connected().get(0));
        assertEquals(List.of(OK), exec("disconnect", "[true]"));
        // With the app stopped, joining its old session fails, and the error repeats the session
        // id that was asked for.
        assertEquals(List.of("ERROR {\"launched\":false,\"sessionId\":\"" + sessionId + "\",\"error\":\"Join application failed with status: 2005\"}"),
                exec("join", "[\"d1\",\"" + sessionId + "\"]"));
    }

    @Test
    public void sessionEventsReachThePage() {
        List<String> events = connected();
        // The app ending gives appDisconnect; the device dropping off the network gives suspended
        // with the client's suspend cause.
        mDevice.stopApplication();
        mDevice.setReachable(false);
        assertEquals(List.of("OK [\"appDisconnect\"] (kept)", "OK [\"suspended\",2] (kept)"), events.subList(1, 3));
    }

    @Test
    public void unknownActionIsInvalid() {
        assertEquals(List.of("INVALID_ACTION \"Invalid action\""), exec("fly", "[]"));
    }

    @Test
    public void errorsBeforeInit() {
        assertEquals(List.of("ERROR \"AppID parameter is missing\""), exec("init", "[]"));
        for (String action : new String[] {"startDiscovery", "stopDiscovery", "getDeviceList", "connect", "join"})
            assertEquals(action, List.of("ERROR \"Discovery manager not initialized\""), exec(action, "[\"d1\"]"));
        init();
        List<List<String>> queued = new ArrayList<>();
        for (String action : new String[] {"getDeviceList", "connect", "join"})
            queued.add(mHost.exec("Cast", action, "[\"d1\"]"));
        init();
        for (List<String> results : queued)
            assertEquals(List.of("ERROR \"Discovery manager not initialized\""), results);
    }

    @Test
    public void connectAndJoinErrors() {
        init();
        for (String action : new String[] {"connect", "join"}) {
            // Both actions check for a device id first, then look for that device on the network.
            assertEquals(List.of("ERROR \"DeviceId parameter not specified\""), exec(action, "[]"));
            assertEquals(List.of("ERROR \"Device not found\""), exec(action, "[\"d1\"]"));
        }
        CordovaHost.addCastDevice(mDevice, APP);
        mDevice.setReachable(false);
        // An unreachable device still gives a kept result rather than an error: a disconnected
        // event with a code and a reason.
        assertEquals(List.of("OK [\"disconnected\",7,\"Cast device unreachable\"] (kept)"), exec("connect", "[\"d1\"]"));
    }

    @Test
    public void connectAgainResendsOrClosesTheOldSession() {
        String sessionId = sessionId(connected().get(0));
        List<String> again = exec("connect", "[\"d1\"]");
        // Connecting again to the same app reuses its session without launching. A null app id
        // means the app given to init.
        assertEquals(List.of(connectedEvent(false, sessionId)), again);
        assertEquals(List.of(connectedEvent(false, sessionId)), exec("connect", "[\"d1\",null]"));

        // Another app id launches that app with a new session.
        List<String> otherApp = exec("connect", "[\"d1\",\"APP2\"]");
        assertEquals(connectedEvent(true, sessionId(otherApp.get(0))), otherApp.get(0));
        // Closed first, the old session hears nothing of APP1 ending.
        assertEquals(1, again.size());
    }

    @Test
    public void joinWithAWrongSessionFailsAndWithNoneLaunches() {
        init();
        CordovaHost.addCastDevice(mDevice, APP);
        // With no app running, a given session id can't be joined; without one, join launches the
        // app.
        assertEquals(List.of("ERROR {\"launched\":false,\"sessionId\":\"wrong\",\"error\":\"Join application failed with status: 2005\"}"),
                exec("join", "[\"d1\",\"wrong\"]"));
        List<String> events = exec("join", "[\"d1\"]");
        assertEquals(List.of(connectedEvent(true, sessionId(events.get(0)))), events);
    }

    @Test
    public void disconnectWithoutKillAppLeavesTheAppRunning() {
        String sessionId = sessionId(connected().get(0));
        assertEquals(List.of(OK), exec("disconnect", "[]"));
        // connect finds the app that was left running again, unlaunched and on the same session.
        assertEquals(List.of(connectedEvent(false, sessionId)), exec("connect", "[\"d1\"]"));
    }

    @Test
    public void notConnectedErrors() {
        // Before any connect, sendJson fails with a different message from the other two actions.
        assertEquals(List.of("ERROR \"Device not connected\""), exec("sendJson", "[{}]"));
        assertEquals(List.of("ERROR \"Application not connected\""), exec("setVolume", "[0.3]"));
        assertEquals(List.of("ERROR \"Application not connected\""), exec("disconnect", "[]"));
    }

    @Test
    public void badArgumentErrors() {
        connected();
        // sendJson needs a JSON object; the org.json conversion error is passed through as it is.
        assertEquals(List.of("ERROR \"Value text at 0 of type java.lang.String cannot be converted to JSONObject\""), exec("sendJson", "[\"text\"]"));
        assertEquals(List.of("ERROR \"Volume not specified\""), exec("setVolume", "[]"));
        // The string "NaN" reads as a NaN double, which Cast setVolume rejects; the plugin
        // prefixes its message.
        assertEquals(List.of("ERROR \"Failure setting volume: Volume cannot be NaN\""), exec("setVolume", "[\"NaN\"]"));
    }
}
