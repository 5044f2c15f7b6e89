/*
 * Tests how the playlist screen gets its playlist and how a playlist is stored. Offline the screen
 * builds the list itself and records no manager work; online it starts
 * Audio462745_PlaylistManager, whose starts runManager handles one by one and reports as
 * ACTION:status pairs read back through readStatus. Further tests hand load, expand and cancel
 * intents to the manager directly to check each status, and write a playlist file and read it back
 * to compare every field.
 */
package com.ellador.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist: built at once offline; online loaded by the playlist manager, or expanded
 * from the track arrays and saved; and the rules the model follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FILE = "Audio462745_playlist.json";
    /**
     * runManager strips this prefix from each action, so it must match the manager's action names
     * exactly.
     */
    private static final String PREFIX = "com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.action.";
    /**
     * One day in milliseconds, used to date the file two days back or one day ahead.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> titles;

    @Before
    public void setUp() {
        // Screens of earlier tests no longer receive the broadcasts.
        AppHost.install();
        // Clears the static loaded playlist a previous test may have left.
        Audio462745_PlaylistManager.setLoadedPlaylist(null);
        // Expected row titles straight from the resource array.
        titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio462745_track_titles));
    }

    @Test
    public void offlineTheListIsBuiltAtOnce() {
        // No active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Audio462745 activity = Robolectric.buildActivity(Audio462745.class).setup().get();
        // No manager start is recorded offline.
        assertEquals(new ArrayList<String>(), runManager());
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(titles, rows(recycler));
        // The adapter's playlist is read directly for its folder and expand state.
        final Playlist playlist = ((PlaylistAdapter) recycler.getAdapter()).playlist;
        assertEquals("audio", playlist.folder);
        assertEquals(Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE, playlist.expandState);

        // A long press opens the row's context menu, and a pick reaches the screen for that row.
        assertTrue(recycler.getChildAt(2).performLongClick());
        // The long press showed an AlertDialog titled with the row; its share item is found by
        // string and clicked.
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(titles.get(2), shadowOf(menu).getTitle());
        final ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        // The share text sent holds row 2's title.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(titles.get(2)));

        // A tap makes the row the current track, which the row then marks.
        recycler.getChildAt(1).performClick();
        // Runs the starts the tap caused before checking the current index.
        AppHost.runStartedServices();
        assertTrue(playlist.isCurrentIndex(1));
        // rows() lays the screen out again so the rows redraw their markers; its result is not
        // needed here.
        rows(recycler);
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.track_row_marker).getVisibility());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.track_row_marker).getVisibility());
    }

    @Test
    public void onlineTheManagerExpandsSavesAndThenLoadsThePlaylist() throws Exception {
        final ActivityController<Audio462745> controller = Robolectric.buildActivity(Audio462745.class).setup();
        final Audio462745 first = controller.get();
        // No saved file: the screen asks for an expansion, which is saved.
        assertEquals(Arrays.asList("LOAD:NOT_FOUND", "EXPAND:SAVED"), runManager());
        // Statuses come in start order: a load that found no file, then an expansion that ended
        // saved.
        assertEquals(titles, rows(first.findViewById(R.id.recycler)));
        final Playlist expanded = Audio462745_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio462745/playlist_890312_636870_462745", expanded.id);
        assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, expanded.expandState);
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Leaving the screen saves it again.
        controller.pause().stop().destroy();
        // Destroying the screen starts exactly one save.
        assertEquals(Arrays.asList("SAVE:SAVED"), runManager());

        // The next start reads the saved file, and the screen saves what it shows.
        final Audio462745 second = Robolectric.buildActivity(Audio462745.class).setup().get();
        // The load found a fresh file, and the screen then saved what it shows.
        assertEquals(Arrays.asList("LOAD:FRESH", "SAVE:SAVED"), runManager());
        // A new object, but the same playlist by isSame.
        assertNotSame(expanded, Audio462745_PlaylistManager.getLoadedPlaylist());
        assertTrue(expanded.isSame(Audio462745_PlaylistManager.getLoadedPlaylist()));
        assertEquals(titles, rows(second.findViewById(R.id.recycler)));
    }

    @Test
    public void loadRejectsOldBrokenAndCancelledFiles() throws Exception {
        // A sequential two-track playlist written straight to the file.
        save(build(Playlist.ShuffleMode.SEQUENTIAL, "a", "b"));
        // A hand-built load intent carrying only the file name, so the manager's default maximum
        // age applies.
        final Intent load = new Intent(PREFIX + "LOAD", null, app, Audio462745_PlaylistManager.class)
                .putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME", FILE);
        assertEquals(PlaylistStatus.FRESH, handle(load));
        // Older than the default day, or from the future: stale.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY);
        // Two days old is past the one-day default.
        assertEquals(PlaylistStatus.STALE, handle(load));
        // A timestamp one day in the future also counts as stale.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() + DAY);
        assertEquals(PlaylistStatus.STALE, handle(load));
        // A zero age accepts any age.
        assertEquals(PlaylistStatus.FRESH, handle(Audio462745_PlaylistManager.createLoadIntent(app, FILE)));

        // After a cancel the manager neither loads nor expands.
        final String extra = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.";
        final Intent expand = new Intent(PREFIX + "EXPAND", null, app, Audio462745_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio462745_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio462745_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio462745_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio462745_track_types);
        // One manager instance is kept so the cancel below applies to its later intents.
        final Audio462745_PlaylistManager manager = Robolectric.buildService(Audio462745_PlaylistManager.class).create().get();
        // The service playing the loaded playlist moves over to the expanded one.
        final AudioService service = AppHost.service(AudioService.class);
        // The service is pointed at the loaded playlist before the expansion replaces it.
        service.setPlaylist(Audio462745_PlaylistManager.getLoadedPlaylist());
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.EXPANDED, Audio462745_PlaylistManager.readStatus(app));
        assertSame(Audio462745_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        // The cancel goes in through onStartCommand; the load and expand handled afterwards on the
        // same instance both end cancelled.
        manager.onStartCommand(new Intent(PREFIX + "CANCEL", null, app, Audio462745_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio462745_PlaylistManager.readStatus(app));
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio462745_PlaylistManager.readStatus(app));

        // Bytes that are not a playlist must give ERROR_LOADING rather than an exception.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(load));
    }

    @Test
    public void theFileKeepsEveryField() throws Exception {
        // The http entry becomes a LIVE_STREAM item through build(), checked at the end.
        final Playlist saved = build(Playlist.ShuffleMode.SHUFFLE, "x.mp3", "http://radio.example/live");
        saved.name = "name";
        saved.url = "http://example/list";
        saved.fileName = FILE;
        saved.title = "Title";
        saved.description = "Description";
        saved.trackType = "AUDIO_FILE";
        saved.activityClassName = Audio462745.class.getName();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A non-zero index, so the current-index round trip is checked against a real value.
        saved.setCurrentIndex(1);
        saved.getItem(0).album = "Album";
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).year = "1999";
        save(saved);

        // PlaylistFile.load reads the file, reaching FileState FINISHED, before a Playlist is
        // built from it.
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals(Playlist.PlaylistFile.FileState.FINISHED, file.fileState);
        final Playlist loaded = new Playlist(file, app);
        // Two lists compared at once give one assertion over every field; the expected current
        // index is the literal 1.
        assertEquals(Arrays.asList(saved.id, saved.name, saved.url, saved.folder, saved.baseDir, saved.fileName,
                saved.title, saved.description, saved.trackType, saved.activityClassName, saved.shuffleMode,
                saved.repeatMode, saved.creationMode, saved.expandState, 1, saved.items, saved.shuffleOrder),
                Arrays.asList(loaded.id, loaded.name, loaded.url, loaded.folder, loaded.baseDir, loaded.fileName,
                        loaded.title, loaded.description, loaded.trackType, loaded.activityClassName, loaded.shuffleMode,
                        loaded.repeatMode, loaded.creationMode, loaded.expandState, loaded.getCurrentIndex(),
                        loaded.items, loaded.shuffleOrder));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(1).type);
    }

    /**
     * Runs the playlist manager on each start the app asked of it, as the system would, and
     * delivers its broadcasts; other services are left alone. Returns "ACTION:status" per start.
     */
    private List<String> runManager() {
        final List<String> done = new ArrayList<>();
        // Idles first so starts posted by the screen reach the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are dropped from the queue and not run.
            if (Audio462745_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // The action minus the prefix, such as LOAD, is paired with the resulting status.
                done.add(intent.getAction().substring(PREFIX.length()) + ":" + handle(intent));
            }
        }
        return done;
    }

    private PlaylistStatus handle(final Intent intent) {
        // Each intent gets a fresh manager handled on this thread, then idles so posted results
        // land before the status is read.
        Robolectric.buildService(Audio462745_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio462745_PlaylistManager.readStatus(app);
    }

    /**
     * Lays out the whole window at 1080x1920 so the RecyclerView binds its rows, then reads each
     * row title; only rows on screen are listed.
     */
    private static List<String> rows(final RecyclerView recycler) {
        final View root = recycler.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    private Playlist build(final Playlist.ShuffleMode shuffleMode, final String... files) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "test";
        expander.shuffleMode = shuffleMode;
        final String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // An http prefix makes an entry LIVE_STREAM and anything else AUDIO_FILE, so x.mp3 is
            // AUDIO_FILE.
            types[i] = files[i].startsWith("http") ? "LIVE_STREAM" : "AUDIO_FILE";
        }
        // Each file string also serves as its title and description.
        return expander.addTracks(files, files, files, types).build();
    }

    private void save(final Playlist playlist) throws Exception {
        // Writes through PlaylistFile into the same private file the manager's loads read.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }
}
