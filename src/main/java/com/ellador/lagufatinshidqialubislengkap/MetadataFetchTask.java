/*
 * Reads the title, artist, album and year tags of a remote file on a background thread, then hands
 * the MetaData, or null on failure, to the listener on the main thread. read and release are
 * package-visible statics that work on any retriever.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. Executed with the file's URL.
 */
public class MetadataFetchTask extends PlaylistLoadTask<String, MetaData> {

    private final MetadataFetchListener listener;

    public MetadataFetchTask(final MetadataFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetaData doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the overload that takes a remote URL. A source that
            // cannot be opened throws a RuntimeException, which becomes null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final MetaData metaData) {
        listener.callback(metaData);
    }

    static MetaData read(final MediaMetadataRetriever retriever) {
        return new MetaData(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            // Errors from release are logged and dropped, so cleanup cannot replace the result
            // that is being returned.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
