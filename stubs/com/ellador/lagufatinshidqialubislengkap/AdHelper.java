package com.ellador.lagufatinshidqialubislengkap;

/**
 * Stand-in for the ad service's helper: ads are not part of this build, so loading and refreshing
 * them does nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd() {
    }

    public static void checkRefresh() {
    }
}
