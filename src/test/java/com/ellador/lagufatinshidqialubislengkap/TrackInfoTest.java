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

import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Job 6: context menu "Track info" → progress dialog → fetch → track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private ActivityController<Audio462745> screen;
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen the way a user does, its playlist delivered by the playlist manager. */
    static ActivityController<Audio462745> open() {
        AppHost.install();
        final ActivityController<Audio462745> controller = Robolectric.buildActivity(Audio462745.class).setup();
        AppHost.runStartedServices();
        return controller;
    }

    static Playlist playlist(final Audio462745 activity) {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    /** Picks the context menu entry with that title on a row, as after a long press. */
    static void select(final Audio462745 activity, final int position, final int titleRes) {
        final RoboMenu menu = new RoboMenu(activity);
        final ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(TrackInfoTest.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
        activity.onContextCreate(contextMenu, position);
        final MenuItem item = menu.findMenuItem(activity.getString(titleRes));
        assertTrue(activity.onContextItemSelected(item));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for a row's track info and waits for the fetch; returns the dialog then showing. */
    private Dialog trackInfo(final int position) throws Exception {
        select(screen.get(), position, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        final PlaylistLoadTask<?, ?> task = screen.get().currentTask;
        if (task != null) {
            task.get();
        }
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private int add(final String uri, final String title, final AudioItem.TrackType type) {
        final Playlist playlist = playlist(screen.get());
        playlist.items.add(new AudioItem(uri, title, "About " + title, type));
        return playlist.size() - 1;
    }

    @Test
    public void bundledFileShowsItsTagsAndComesBackAfterRecreation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        screen = open();

        Dialog dialog = trackInfo(0);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short bundled tone.", text(dialog, R.id.description_text));

        screen.recreate();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void remoteFileShowsItsTagsOrTitleOnlyWhenUnreadable() throws Exception {
        screen = open();
        final String good = "http://127.0.0.1:9/good.mp3";
        final String bad = "http://127.0.0.1:9/bad.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(good), METADATA_KEY_TITLE, "Remote tag");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(good), METADATA_KEY_ARTIST, "Remote artist");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());

        Dialog dialog = trackInfo(add(good, "Good", AudioItem.TrackType.AUDIO_FILE));
        assertEquals("Remote tag", text(dialog, R.id.title_text));
        assertEquals("Remote artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        dialog.dismiss();

        dialog = trackInfo(add(bad, "Bad", AudioItem.TrackType.AUDIO_FILE));
        assertEquals("Bad", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("About Bad", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        screen = open();
        select(screen.get(), 0, R.string.audio_context_menu_track_info);
        final Dialog progress = ShadowDialog.getLatestDialog();
        final PlaylistLoadTask<?, ?> task = screen.get().currentTask;
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.get().currentTask);
        assertNull(screen.get().pendingItem);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void liveStreamShowsListenerStatisticsOrTitleOnly() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] page = {"<html><body>12,1,40,100,9,128,Song, with a comma</body></html>"};
        server.createContext("/7.html", exchange -> {
            final byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        screen = open();
        final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

        Dialog dialog = trackInfo(add(stream, "Station", AudioItem.TrackType.LIVE_STREAM));
        final String nl = System.getProperty("line.separator");
        assertEquals("Station" + nl + nl + "Song, with a comma", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("About Station", text(dialog, R.id.description_text));
        dialog.dismiss();

        page[0] = "<html><body>not a listing</body></html>";
        dialog = trackInfo(add(stream, "Bad page", AudioItem.TrackType.LIVE_STREAM));
        assertEquals("Bad page", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        dialog = trackInfo(add("http://127.0.0.1:" + closedPort + "/live", "No server", AudioItem.TrackType.LIVE_STREAM));
        assertEquals("No server", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void listingLineParsing() {
        StreamStatistics stats = StreamStatistics.parse("<html><body>3,0,5,50,2,64,</body></html>");
        assertEquals(0, stats.streamStatus);
        assertEquals(3, stats.currentListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(5, stats.peakListeners);
        assertEquals(50, stats.maxListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("", stats.getSongTitle());
        assertSame(StreamStatistics.empty(), StreamStatistics.parse("<html><body>1,1,1,1,1,Song</body></html>"));
        assertSame(StreamStatistics.empty(), StreamStatistics.parse("<html><body>1,x,1,1,1,1,Song</body></html>"));
        assertSame(StreamStatistics.empty(), StreamStatistics.parse("1,1,1,1,1,1,Song"));
    }
}
