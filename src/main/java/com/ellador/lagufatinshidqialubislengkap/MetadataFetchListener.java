package com.ellador.lagufatinshidqialubislengkap;

public interface MetadataFetchListener {

    /**
     * Called on the main thread with the tags read, or null when the file could not be read.
     */
    void callback(MetaData metaData);
}
