/*
 * Reads an asset's audio tags with a MediaMetadataRetriever in doInBackground. The result, or null
 * when the read fails, is then handed to the listener in onPostExecute.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the assets. Executed with the asset's descriptor,
 * which it closes when done.
 */
public class AssetMetadataFetchTask extends PlaylistLoadTask<AssetFileDescriptor, MetaData> {

    private final MetadataFetchListener listener;

    public AssetMetadataFetchTask(final MetadataFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetaData doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataFetchTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on success and on failure alike, after the return value has been computed.
            MetadataFetchTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final MetaData metaData) {
        // A null value means the tags could not be read.
        listener.callback(metaData);
    }
}
