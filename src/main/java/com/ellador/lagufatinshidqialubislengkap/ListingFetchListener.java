package com.ellador.lagufatinshidqialubislengkap;

public interface ListingFetchListener {

    /**
     * Called on the main thread with the server's statistics, or StreamStatistics.empty() when
     * they could not be had.
     */
    void callback(StreamStatistics streamStatistics);
}
