/*
 * Downloads a URL to a file on the IntentService worker thread, one request at a time, and reports
 * each stage through local broadcasts. onStartCommand runs on the main thread and records cancels
 * in cancelTimes. onHandleIntent reads that map before it connects and again after every read. The
 * reply intent is built once per request and sent again with a new action at each stage. Once a
 * progress broadcast has gone out, its byte counts also ride along on the later DOWNLOADED,
 * CANCELLED or ERROR broadcasts.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. The data goes to TO_PATH + ".part"
 * and is renamed only when complete, so a cancelled or failed download leaves no file behind.
 * Every broadcast carries back FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.ellador.lagufatinshidqialubislengkap.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ellador.lagufatinshidqialubislengkap.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.ellador.lagufatinshidqialubislengkap.extra.ERROR_MESSAGE";
    static final String EXTRA_OVERWRITE = "com.ellador.lagufatinshidqialubislengkap.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ellador.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.ellador.lagufatinshidqialubislengkap.extra.TIMESTAMP";
    static final String EXTRA_ACCEPT_HEADER = "com.ellador.lagufatinshidqialubislengkap.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ellador.lagufatinshidqialubislengkap.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.ellador.lagufatinshidqialubislengkap.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.ellador.lagufatinshidqialubislengkap.extra.TOTAL_BYTES";

    /**
     * At most one progress broadcast per 500 ms. lastProgress starts at 0, so the first chunk read
     * always sends one.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Uri to the TIMESTAMP of its last cancel. A download requested at or before that time is
     * cancelled, one requested later is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here on the main thread, so the download running on the worker sees it
     * at once. The intent still goes through the queue, where it does nothing, so the service stops
     * as usual once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later cancel for the same uri replaces the earlier time. Example: a download requested
        // at 1000 is stopped by a cancel stamped 1500, while a request stamped 2000 still runs.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand. They pass through the queue only
        // so the service stops in the usual way.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp gets 0. Any recorded cancel for its uri with a time of 0
        // or later therefore stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, fromUri);
        reply.putExtra(EXTRA_TO_PATH, toPath);
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast makes Java pick the putExtra(String, Parcelable) overload for the generic
        // result of getParcelableExtra.
        reply.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        // This check comes before any network work. A request cancelled while it waited in the
        // queue sends only CANCELLED and never DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            send(reply, BROADCAST_CANCELLED);
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        // Without overwrite an existing file is kept. Only complete files are ever renamed to
        // TO_PATH.
        if (!overwrite && target.exists()) {
            send(reply, BROADCAST_DOWNLOADED);
            return;
        }
        send(reply, BROADCAST_DOWNLOADING);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A failed mkdirs is not checked here. The FileOutputStream for the part file then
            // fails to open, and that IOException becomes an ERROR broadcast.
            File folder = target.getParentFile();
            if (folder != null)
                folder.mkdirs();
            // A malformed or null uri throws MalformedURLException here, which is an IOException,
            // so it is reported as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 counts as success. Any other code, such as 404 or 206, becomes an error
            // whose message holds the code and the reason phrase.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives "".
            // The match against the list is exact, so list entries must be lower-case.
            String mimeType = (contentType != null) ?
                    contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((unacceptable != null) && unacceptable.contains(mimeType))
                throw new IOException(getString(R.string.download_unacceptable_type, mimeType));
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The cancel check runs before the chunk is written, so the bytes of that read
                    // are dropped. A read that blocks delays the cancel until it returns or the 30
                    // s read timeout ends it.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        reply.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                        reply.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        send(reply, BROADCAST_PROGRESS);
                    }
                }
            }
            // By this point try-with-resources has closed both streams, so the part file can be
            // deleted.
            if (cancelled) {
                partFile.delete();
                send(reply, BROADCAST_CANCELLED);
                return;
            }
            // The old file is removed first so that, with overwrite, the finished part file can
            // take its name.
            target.delete();
            if (!partFile.renameTo(target))
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            send(reply, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            // The partial data is removed on any I/O failure. When the exception has no message,
            // its toString is sent instead.
            partFile.delete();
            reply.putExtra(EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
            send(reply, BROADCAST_ERROR);
        } finally {
            // This runs on every path out of the try, the early cancel return included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        // A null uri is never looked up, because ConcurrentHashMap.get throws on a null key. Such
        // a request never counts as cancelled.
        Long cancelTime = (uri != null) ? cancelTimes.get(uri) : null;
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private void send(Intent reply, String action) {
        reply.setAction(action);
        // Each broadcast gets its own copy. Later changes to the reply's action or extras then
        // cannot alter a broadcast that is still waiting for delivery.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }
}
