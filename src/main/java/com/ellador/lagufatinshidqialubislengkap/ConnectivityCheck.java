package com.ellador.lagufatinshidqialubislengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers whether the device is online. init stores the application context; until it has run
 * the device counts as offline.
 */
public final class ConnectivityCheck {

    private static Context appContext;

    private ConnectivityCheck() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (appContext == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * A download needs a connection and writable external storage, where the cache folder is.
     */
    public static boolean isDownloadAllowed() {
        return isConnected() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
