/*
 * Keeps one AssetManager in a static field and opens assets through it, so setAssetManager must
 * run before the first open.
 */
package com.prineto.plugins.httpd;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the app's AssetManager, handed over by HttpdPlugin, so that HttpdServer can read the
 * app's assets.
 */
public class AssetUtils {
    /**
     * The field is shared by the whole process; while it is still null, open throws
     * NullPointerException.
     */
    private static AssetManager sAssetManager = null;

    public static void setAssetManager(AssetManager am) {
        sAssetManager = am;
    }

    /**
     * Opens an asset by its path under the assets folder, e.g. "www/index.html". A missing asset
     * throws IOException.
     */
    public static InputStream open(String path) throws IOException {
        return sAssetManager.open(path);
    }
}
