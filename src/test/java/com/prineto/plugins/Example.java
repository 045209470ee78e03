/*
 * Walks the whole flow once and prints every result: two HTTP fetches, then Cast init, discovery,
 * a device appearing, connecting, a message, a volume change and a disconnect.
 */
package com.prineto.plugins;

import com.google.android.gms.cast.CastDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: the app starts with both plugins, the page fetches from Httpd, then casts to one
 * stand-in device. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        // No start call is needed, because the server already answers once the host is built.
        System.out.println("GET / -> " + CordovaHost.get("/"));
        System.out.println("GET /missing.html -> " + CordovaHost.get("/missing.html"));

        host.exec("Cast", "init", "[\"APP1\"]");
        host.idle();
        host.exec("Cast", "startDiscovery", "[]");
        host.idle();
        // The device is added after startDiscovery, so init's callback reports it as device_added.
        CordovaHost.addCastDevice(new CastDevice("device-1", "Living room", "Chromecast", "1.0"), "APP1");
        host.exec("Cast", "getDeviceList", "[]");
        host.idle();
        host.exec("Cast", "connect", "[\"device-1\"]");
        host.idle();
        host.exec("Cast", "sendJson", "[{\"hello\":\"receiver\"}]");
        host.idle();
        host.exec("Cast", "setVolume", "[0.3]");
        host.idle();
        // Passing true also stops the receiver app.
        host.exec("Cast", "disconnect", "[true]");
        host.idle();
        host.destroy();
    }
}
