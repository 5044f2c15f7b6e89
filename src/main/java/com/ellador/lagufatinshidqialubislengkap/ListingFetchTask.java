package com.ellador.lagufatinshidqialubislengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a SHOUTcast live stream from the server's 7.html page.
 * Executed with the stream's URL; the page is asked for at the same host and port.
 */
public class ListingFetchTask extends PlaylistLoadTask<String, StreamStatistics> {

    private static final int TIMEOUT_MILLIS = 5000;

    private final ListingFetchListener listener;

    public ListingFetchTask(final ListingFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatistics doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(urls[0]);
            final URL pageUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStatistics.empty();
            }
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return StreamStatistics.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return StreamStatistics.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final StreamStatistics streamStatistics) {
        listener.callback(streamStatistics);
    }
}
