/*
 * Serves the app's www assets over HTTP through NanoHTTPD by turning each request path into an
 * asset path and streaming that asset back. Any failure to open the asset becomes a 404. Reads go
 * through AssetUtils, whose AssetManager must be set first.
 */
package com.prineto.plugins.httpd;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Embedded web server: serves the app's www assets on a fixed port.
 */
public class HttpdServer extends NanoHTTPD {
    public static final int PORT = 8080;

    public HttpdServer() {
        super(PORT);
    }

    /**
     * The request path is looked up under the assets folder www/, "/" meaning "/index.html". A
     * missing asset gives 404.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.equals("/"))
            uri = "/index.html";

        try {
            // The response is chunked because the stream's length is unknown. The MIME type
            // follows the extension, e.g. text/html for /index.html.
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(uri), AssetUtils.open("www" + uri));
        }
        catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
        }
    }
}
