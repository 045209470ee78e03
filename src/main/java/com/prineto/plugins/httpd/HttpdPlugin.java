package com.prineto.plugins.httpd;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;

/**
 * 
 * Launch custom local, embedded web server.
 *
 */
public class HttpdPlugin extends CordovaPlugin {

    
    // Embedded web server
    private HttpdServer mServer = null;
    
    @Override
    public void pluginInitialize() {
        
        // Failures are only logged, and the plugin stays loaded without a running server.
        try {
            
            // Load our asset manager for AssetUtils
            Context ctx = this.cordova.getActivity().getApplicationContext();
            AssetManager am = ctx.getResources().getAssets();
            // Set before start so AssetUtils already holds the asset manager when the server
            // begins handling requests.
            AssetUtils.setAssetManager(am);
            
            // Start embedded webserver
            mServer = new HttpdServer();
            mServer.start();
            
            // Give the Webserver some time to boot before proceeding
            Thread.sleep(100);
            
        }
        catch (Exception e) { Log.e("HttpdPlugin exception:", e.getMessage()); }
    }
    
    /**
     * 
     * When the app is closed, kill the webserver.
     * 
     */
    @Override
    public void onDestroy() {
        
        try {
            // Null if construction failed in pluginInitialize; stop may still run on a server
            // whose start threw.
            if (mServer != null) mServer.stop();
        }
        
        catch (Exception e) { Log.e("HttpdPlugin exception:", e.getMessage()); }
       
    }

}
