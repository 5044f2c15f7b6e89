/*
 * Tests the Track info entry of Audio462745's context menu. open builds the screen, menu and
 * select reproduce a long press on a row, and trackInfo waits on the screen's currentTask before
 * reading the dialog that follows the progress dialog. Tag values come from
 * ShadowMediaMetadataRetriever. Live streams read a page from a local HttpServer whose handler
 * blocks on the gate latch. The static helpers are shared with SetRingtoneTest.
 */
package com.ellador.lagufatinshidqialubislengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Track info: context menu "Track info" → progress dialog → fetch → track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private ActivityController<Audio462745> screen;
    private HttpServer server;
    /**
     * A count of zero lets every answer through at once; the cancel test replaces it with a count
     * of one to hold the answer back.
     */
    private CountDownLatch gate = new CountDownLatch(0);

    @After
    public void tearDown() {
        // Released first so a handler still waiting can return, then the server stops with no
        // grace delay.
        gate.countDown();
        if (server != null) server.stop(0);
    }

    /** Opens the screen the way a user does, its playlist delivered by the playlist manager. */
    static ActivityController<Audio462745> open() {
        AppHost.install();
        ActivityController<Audio462745> controller = Robolectric.buildActivity(Audio462745.class).setup();
        AppHost.runStartedServices();
        return controller;
    }

    static Playlist playlist(Audio462745 activity) {
        // Reads the playlist from the adapter, so tests change the same list whose items the rows
        // show.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    /** The context menu of a row, as a long press builds it. */
    static RoboMenu menu(Audio462745 activity, int position) {
        // RoboMenu implements Menu but not ContextMenu, so a proxy stands in: methods declared on
        // ContextMenu return the proxy itself, so header calls are dropped and chaining still
        // works, while Menu methods are forwarded to the RoboMenu, which collects the items.
        RoboMenu menu = new RoboMenu(activity);
        activity.onContextCreate((ContextMenu) Proxy.newProxyInstance(TrackInfoTest.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), position);
        return menu;
    }

    /** Picks the context menu entry with that title on a row; does not idle. */
    static void select(Audio462745 activity, int position, int titleRes) {
        // Looks the entry up by its displayed title; assertTrue requires the screen to report the
        // item as handled.
        MenuItem item = menu(activity, position).findMenuItem(activity.getString(titleRes));
        assertTrue(activity.onContextItemSelected(item));
    }

    static void idle() {
        // Runs the due main-looper tasks, such as dialog shows and AsyncTask results posted back
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for a row's track info and waits for the fetch; returns the dialog then showing. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when creating it; the platform does on every show.
        Integer shown = shadowOf(screen.get()).getLastShownDialogId();
        // Removing the last shown dialog makes the next show create and prepare it anew.
        if (shown != null) screen.get().removeDialog(shown);
        select(screen.get(), position, R.string.audio_context_menu_track_info);
        // The progress dialog must be up before the fetch result is delivered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Blocks until the background fetch ends; idle then delivers its result on the main
        // thread, which shows the info dialog.
        screen.get().currentTask.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog hid that field, not that it
        // showed empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private int add(String uri, String title, AudioItem.TrackType type) {
        Playlist playlist = playlist(screen.get());
        playlist.items.add(new AudioItem(uri, title, "About " + title, type));
        // Returns the index of the appended row; its description is "About " plus the title, which
        // the fallback assertions expect.
        return playlist.size() - 1;
    }

    @Test
    public void bundledFileShowsItsTagsAndComesBackAfterRecreation() throws Exception {
        // Every file-descriptor source maps to the key "asset", so the bundled track's tags are
        // registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata("asset", METADATA_KEY_TITLE, "Tagged title");
        addMetadata("asset", METADATA_KEY_ARTIST, "Artist");
        addMetadata("asset", METADATA_KEY_ALBUM, "Album");
        addMetadata("asset", METADATA_KEY_YEAR, "1999");
        screen = open();

        Dialog dialog = trackInfo(0);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // The bundled row hides the stream statistics, and its description comes from the playlist
        // item.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short bundled tone.", text(dialog, R.id.description_text));

        // The platform shows a managed dialog again after recreation (Robolectric does not): so here.
        int id = shadowOf(screen.get()).getLastShownDialogId();
        // Recreation destroys the activity; the dialog id kept above is shown on the new instance.
        screen.recreate();
        idle();
        screen.get().showDialog(id);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("1999", text(dialog, R.id.year_text));

        // Recreated while the fetch runs, before the playlist comes again: the progress dialog,
        // shown again, starts the fetch anew.
        AppHost.runStartedServices();
        screen.get().removeDialog(id);
        select(screen.get(), 0, R.string.audio_context_menu_track_info);
        // Read right after the pick, while the progress dialog is the last one shown.
        int progress = shadowOf(screen.get()).getLastShownDialogId();
        screen.recreate();
        idle();
        screen.get().showDialog(progress);
        // currentTask belongs to the new activity, whose fetch began when the progress dialog was
        // shown again.
        screen.get().currentTask.get();
        idle();
        assertEquals("Tagged title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void remoteFileShowsItsTagsOrTitleOnlyWhenUnreadable() throws Exception {
        screen = open();
        String good = "http://127.0.0.1:9/good.mp3";
        String bad = "http://127.0.0.1:9/bad.mp3";
        // Tags are keyed by URL; the bad URL throws IllegalArgumentException when set as a data
        // source, and the dialog then falls back to the playlist title and description.
        addMetadata(good, METADATA_KEY_TITLE, "Remote tag");
        addMetadata(good, METADATA_KEY_ARTIST, "Remote artist");
        addException(DataSource.toDataSource(bad), new IllegalArgumentException());

        Dialog dialog = trackInfo(add(good, "Good", AudioItem.TrackType.AUDIO_FILE));
        assertEquals("Remote tag", text(dialog, R.id.title_text));
        assertEquals("Remote artist", text(dialog, R.id.artist_text));
        // A file with no album tag hides the album field.
        assertNull(text(dialog, R.id.album_text));
        dialog.dismiss();

        dialog = trackInfo(add(bad, "Bad", AudioItem.TrackType.AUDIO_FILE));
        assertEquals("Bad", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("About Bad", text(dialog, R.id.description_text));
    }

    /** Serves the page as /7.html on 127.0.0.1, each answer waiting for the gate; returns the stream URL. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, read back for the returned URL; a backlog of 0
        // uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The returned URL ends in /live, yet only /7.html answers, so the statistics the dialog
        // shows come from a request to this path on the same host and port.
        server.createContext("/7.html", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting becomes an IOException, the checked exception the
                // handler may throw.
                throw new IOException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void liveStreamShowsListenerStatisticsOrTitleOnly() throws Exception {
        // Fields map in order: 12 current listeners, 1 online, 40 peak, 100 maximum, 9 unique, 128
        // kbps; everything after the sixth comma is one song title, which keeps its own comma.
        String stream = serve("<html><body>12,1,40,100,9,128,Song, with a comma</body></html>");
        screen = open();

        Dialog dialog = trackInfo(add(stream, "Station", AudioItem.TrackType.LIVE_STREAM));
        // The expected text is built with the platform line separator to match the lines the
        // dialog joins.
        String nl = System.getProperty("line.separator");
        assertEquals("Station" + nl + nl + "Song, with a comma", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("About Station", text(dialog, R.id.description_text));
        dialog.dismiss();

        int closedPort;
        // The socket takes a free port and is closed at once, so a connection to that port is
        // refused and only the playlist title remains.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        dialog = trackInfo(add("http://127.0.0.1:" + closedPort + "/live", "No server", AudioItem.TrackType.LIVE_STREAM));
        assertEquals("No server", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // A count of one holds the server's answer until released, so the fetch is still running
        // when the dialog is cancelled.
        gate = new CountDownLatch(1);
        String stream = serve("<html><body>1,1,1,1,1,1,Song</body></html>");
        screen = open();
        select(screen.get(), add(stream, "Station", AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        PlaylistLoadTask<?, ?> task = screen.get().currentTask;
        // Cancelling the progress dialog must cancel the task and clear both currentTask and
        // pendingItem.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.get().currentTask);
        assertNull(screen.get().pendingItem);
        assertFalse(progress.isShowing());

        // The answer still arrives, but no dialog follows.
        gate.countDown();
        // Polls up to 500 times at 10 ms, about five seconds, idling each time so the task's
        // completion on the main looper can run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // The progress dialog is still the latest one, so no info dialog followed the cancelled
        // task.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
