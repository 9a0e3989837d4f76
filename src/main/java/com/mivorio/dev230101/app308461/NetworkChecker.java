/*
 * Answers one yes/no question about connectivity without needing a Context from the caller.
 */
package com.mivorio.dev230101.app308461;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChecker {

    /**
     * True when the application's ConnectivityManager has a connected active network. Its callers
     * hold no Context, so the application is the framework's ActivityThread.currentApplication(),
     * which is outside the public SDK but open to apps, and is read by reflection; when it cannot
     * be read the answer is false.
     */
    static boolean isAvailable() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as the method being missing, ends in false rather than
            // an exception.
            return false;
        }
        // The cast holds because CONNECTIVITY_SERVICE yields a ConnectivityManager.
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case is
        // false too.
        return info != null && info.isConnected();
    }
}
