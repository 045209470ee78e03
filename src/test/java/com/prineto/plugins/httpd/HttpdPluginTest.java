/*
 * Checks HttpdServer across the plugin's lifetime. It serves index.html once the host is built,
 * answers 404 for a missing asset, and gives up its port when the host is destroyed.
 */
package com.prineto.plugins.httpd;

import static org.junit.Assert.assertEquals;

import com.prineto.plugins.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HttpdPluginTest {
    @Test
    public void servesWwwFromStartToClose() throws Exception {
        CordovaHost host = new CordovaHost();
        assertEquals("200 text/html <!DOCTYPE html>\n<html><head><title>Example</title></head><body>Hello from www</body></html>", CordovaHost.get("/"));
        host.destroy();
        // Binding the port throws if the server still holds it, so this line checks that destroy
        // closed it.
        new ServerSocket(HttpdServer.PORT).close();
    }

    @Test
    public void missingAssetIsNotFound() throws Exception {
        CordovaHost host = new CordovaHost();
        try {
            assertEquals("404 text/plain Not found: /missing.html", CordovaHost.get("/missing.html"));
        } finally {
            host.destroy();
        }
    }
}
