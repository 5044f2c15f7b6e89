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
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Job 6: context menu "Track info" → progress dialog → fetch → track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs to itself: it calls onPrepareDialog
     * only when it creates one and never saves or restores them. This gives the screen the
     * platform's own managed dialogs, which prepare on every show and come back after recreation.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(final int id, final Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(final int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(final int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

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

    /** The context menu of a row, as a long press builds it. */
    static RoboMenu menu(final Audio462745 activity, final int position) {
        final RoboMenu menu = new RoboMenu(activity);
        activity.onContextCreate((ContextMenu) Proxy.newProxyInstance(TrackInfoTest.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), position);
        return menu;
    }

    /** Picks the context menu entry with that title on a row; does not idle. */
    static void select(final Audio462745 activity, final int position, final int titleRes) {
        final MenuItem item = menu(activity, position).findMenuItem(activity.getString(titleRes));
        assertTrue(activity.onContextItemSelected(item));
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
        assertFalse(dialog.isShowing());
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

    /** Serves page[0] as /7.html on 127.0.0.1, each answer waiting for the gate; returns the stream URL. */
    private String serve(final String[] page, final CountDownLatch gate) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            final byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void liveStreamShowsListenerStatisticsOrTitleOnly() throws Exception {
        final String[] page = {"<html><body>12,1,40,100,9,128,Song, with a comma</body></html>"};
        final String stream = serve(page, new CountDownLatch(0));
        screen = open();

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
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        dialog = trackInfo(add("http://127.0.0.1:" + closedPort + "/live", "No server", AudioItem.TrackType.LIVE_STREAM));
        assertEquals("No server", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        final String stream = serve(new String[]{"<html><body>1,1,1,1,1,1,Song</body></html>"}, gate);
        screen = open();
        select(screen.get(), add(stream, "Station", AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_track_info);
        final Dialog progress = ShadowDialog.getLatestDialog();
        final PlaylistLoadTask<?, ?> task = screen.get().currentTask;
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.get().currentTask);
        assertNull(screen.get().pendingItem);
        assertFalse(progress.isShowing());

        // The answer still arrives, but no dialog follows.
        gate.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertSame(progress, ShadowDialog.getLatestDialog());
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
