package com.velmetro.jahana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system about the network. Its callers pass no Context, so AudioCacheService.onCreate
 * hands it the application context once through init.
 */
public final class NetworkChecker {
    static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads nobody asked for right now run only on a connected network that is not metered.
     */
    public static boolean isAutoDownloadAllowed() {
        return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
