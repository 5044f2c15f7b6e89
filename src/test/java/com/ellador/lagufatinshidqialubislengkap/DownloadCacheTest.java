/*
 * Tests the audio download cache end to end against a local HTTP server that serves a 70000-byte
 * body as audio/mpeg at one path and a short HTML page at another. Each test opens the playlist
 * screen with a two-row playlist of those two URLs and picks context-menu groups on a row. It then
 * takes the intent the app started from the started-service queue and runs the matching
 * IntentService by hand, so the test decides when each queued download, save or load actually
 * runs. Assertions read the cache service's item status, its cached flag and the file at its cache
 * path, and the static cache registry is reset before every test.
 */
package com.ellador.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download cache, driven from the playlist screen's context menu through
 * AudioCacheService and its helper services.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Shared payload that setUp fills with each index cast to a byte, so values wrap every 256
     * (index 300 holds 44); a byte-for-byte compare therefore catches truncation or reordering,
     * and the 70000 length is also the Content-Length the server declares.
     */
    private static final byte[] AUDIO = new byte[70000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String trackUrl;
    private String pageUrl;
    private AudioCacheService cacheService;
    private Audio462745 activity;
    private ActivityController<Audio462745> screen;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back below to build both URLs, so no fixed
        // port is needed; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Giving the exact length makes the body fixed-length instead of chunked, so the
            // client sees the full size up front.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // An .mp3-looking path answered as text/html, so only the Content-Type marks it as not
        // audio; the refused-type case in cancelRefusedTypeAndDelete depends on this.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>moved</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        trackUrl = base + "/track.mp3";
        pageUrl = base + "/page.mp3";
        // External storage is reported mounted for every test, so only connectivity is varied, as
        // in the offline case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static and outlives a test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Stops the server with no delay, then, only if openScreen got as far as building the screen,
     * ends the activity's lifecycle and destroys both services by hand.
     */
    @After
    public void tearDown() {
        server.stop(0);
        if (screen != null) {
            screen.pause().stop().destroy();
            AppHost.service(AudioService.class).onDestroy();
            cacheService.onDestroy();
        }
    }

    /**
     * Opens the screen with both services bound and hands it a playlist of the two remote tracks,
     * the way the playlist manager does. The services started meanwhile are left to the test.
     */
    private void openScreen() {
        // AppHost is installed before the activity is built, and the cache service instance every
        // assertion uses is fetched from it before setup.
        AppHost.install();
        cacheService = AppHost.service(AudioCacheService.class);
        screen = Robolectric.buildActivity(Audio462745.class).setup();
        activity = screen.get();
        // Lets the main looper deliver what the screen posted during setup before the playlist
        // arrives.
        idle();
        // Two rows: position 0 is the audio track and position 1 the HTML page; every test
        // addresses them by these positions.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("cache-test", null);
        expander.addTracks(new String[]{trackUrl, pageUrl}, new String[]{"Track", "Page"},
                new String[]{"", ""}, new String[]{"AUDIO_FILE", "AUDIO_FILE"});
        deliverPlaylist(expander.build());
    }

    /**
     * Publishes a playlist as the manager would: stores it as the loaded playlist, sends the local
     * PLAYLIST_LOADED broadcast with the default category, then idles so the receivers run; the
     * sync test calls this again to start a pass.
     */
    private void deliverPlaylist(Playlist playlist) {
        Audio462745_PlaylistManager.setLoadedPlaylist(playlist);
        Intent loaded = new Intent(Audio462745_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        idle();
    }

    /**
     * The context menu of a row, as the adapter's long press builds it.
     */
    private List<MenuItem> contextMenu(int position) {
        // RoboMenu collects the items; the proxy returns itself for methods declared on
        // ContextMenu (such as header setters, which chain) and forwards every other call,
        // including add, to the RoboMenu.
        RoboMenu menu = new RoboMenu(activity);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
        // The activity fills the proxy for this row as the long press would, so the items read
        // back are exactly what the user would see.
        activity.onContextCreate(contextMenu, position);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            items.add(menu.getItem(i));
        return items;
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : contextMenu(position))
            groups.add(item.getGroupId());
        return groups;
    }

    /**
     * Picks the first item of the given group, requires the activity to report it handled, and
     * idles so posted work runs; fails if the row offers no such group.
     */
    private void select(int position, int group) {
        for (MenuItem item : contextMenu(position))
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
                idle();
                return;
            }
        throw new AssertionError("no context menu group " + group + " at " + position);
    }

    /**
     * The next intent started for the given service, skipping others.
     */
    private Intent started(Class<?> serviceClass) {
        // Drains the started-service queue, discarding intents for other components or with no
        // component, so any intent skipped here is gone for later calls; fails once the queue is
        // empty.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName()))
                return intent;
        throw new AssertionError("not started: " + serviceClass.getSimpleName());
    }

    /**
     * Creates the service with the intent and calls its protected onHandleIntent by reflection on
     * this thread, then idles; getDeclaredMethod only finds a method the class itself declares, so
     * an inherited one would throw NoSuchMethodException.
     */
    private <T extends IntentService> T run(Class<T> serviceClass, Intent intent) throws Exception {
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        serviceClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        idle();
        return service;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for work on AsyncTask threads, running the main looper meanwhile.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round so
        // results posted back from worker threads are delivered; the final assert reports a
        // timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadFromContextMenuCachesTheTrack() throws Exception {
        openScreen();
        // Before any download, row 0 offers group 12.
        assertTrue(groups(0).contains(12));

        // Picking group 12 only queues the track; the bytes are fetched when the test runs
        // FileDownloader on the intent it started.
        select(0, 12);
        assertEquals(CacheItem.Status.QUEUED, cacheService.getItem(trackUrl).status);
        run(FileDownloader.class, started(FileDownloader.class));

        assertTrue(cacheService.isCached(trackUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getItem(trackUrl).status);
        // The file at the cache path must equal the served payload exactly.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cacheService.getCachePath(trackUrl)).toPath()));
        // Once downloaded, the row offers group 19 and no longer offers groups 11 or 12.
        List<Integer> groups = groups(0);
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(11) || groups.contains(12));
    }

    @Test
    public void anOfflineDownloadLeavesNoNotificationAndTheNextOneSaves() throws Exception {
        openScreen();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second pick.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the pick must leave no foreground notification behind.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(0, 12);
        assertNull(shadowOf(cacheService).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        select(0, 12);
        run(FileDownloader.class, started(FileDownloader.class));
        // After the downloader finishes, the cache service has left the foreground state.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        // The saver runs on the intent the cache service started, and the file name registered in
        // setUp appears in app-private storage.
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cancelRefusedTypeAndDelete() throws Exception {
        openScreen();

        // Cancel: the queued download stops before any data and leaves no file.
        select(0, 11);
        // Group 11 also starts a download; its intent is kept and run only after the cancel.
        Intent download = started(FileDownloader.class);
        assertTrue(groups(0).contains(13));
        // Group 13 now appears and starts a second FileDownloader intent, the cancel.
        select(0, 13);
        Intent cancel = started(FileDownloader.class);
        // One instance takes the cancel through onStartCommand before the kept download intent is
        // handled directly, so the download starts already cancelled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, cacheService.getItem(trackUrl).status);
        assertFalse(cacheService.isCached(trackUrl));
        assertFalse(new File(cacheService.getCachePath(trackUrl)).exists());

        // A text/html answer is refused: ERROR, nothing on storage.
        select(1, 12);
        run(FileDownloader.class, started(FileDownloader.class));
        String pagePath = cacheService.getCachePath(pageUrl);
        assertEquals(CacheItem.Status.ERROR, cacheService.getItem(pageUrl).status);
        // Both the final path and its .part sibling must be absent.
        assertFalse(new File(pagePath).exists() || new File(pagePath + ".part").exists());

        // A later download of the cancelled track goes through, and Delete removes the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The main looper clock was moved 1 s ahead before this pick, running anything scheduled
        // in that time.
        select(0, 12);
        run(FileDownloader.class, started(FileDownloader.class));
        File file = new File(cacheService.getCachePath(trackUrl));
        assertTrue(file.exists());
        select(0, 19);
        // Deletion ends off the main thread, so the file and the cached flag are polled.
        await(() -> !file.exists() && !cacheService.isCached(trackUrl));
        // With the item no longer cached, the row offers download again.
        assertTrue(groups(0).contains(12));

        // A deletion that ends after the service is gone is still recorded in its cache.
        select(0, 12);
        run(FileDownloader.class, started(FileDownloader.class));
        // Picked without letting the main thread run, so the result comes after the destroy.
        for (MenuItem item : contextMenu(0))
            if (item.getGroupId() == 19)
                assertTrue(activity.onContextItemSelected(item));
        // The service is destroyed while the delete is still running; the registry entry fetched
        // next outlives it and must still see the track uncached.
        cacheService.onDestroy();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        await(() -> !cache.isCached(trackUrl));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheIsMergedIntoSharedCacheAndDeleted() throws Exception {
        // A cache file left by this screen, written by the saver, and its downloaded file.
        AudioCacheMap old = new AudioCacheMap(null);
        // setFileName fixes the bare name, and getFilePath derives the full path from it, whose
        // parent folder is created below.
        old.setFileName(trackUrl, "old.mp3");
        old.setCached(trackUrl, true);
        old.setStatus(trackUrl, CacheItem.Status.DOWNLOADED);
        // 4200 is the position checked on the merged entry.
        old.setSavedPosition(trackUrl, 4200);
        File oldTrack = new File(old.getFilePath(trackUrl));
        // mkdirs returns false if the folder already exists, so this also asserts fresh storage.
        assertTrue(oldTrack.getParentFile().mkdirs());
        Files.write(oldTrack.toPath(), AUDIO);
        // Registered under the screen's old cache name so the saver writes this map, then
        // unregistered right after so only the file on storage carries it.
        AudioCacheService.registerCache("Audio462745_cache.dat", old);
        Intent save = new Intent(app, AudioCacheSaver.class);
        save.putExtra(AudioCacheSaver.EXTRA_FILENAME, "Audio462745_cache.dat");
        run(AudioCacheSaver.class, save);
        AudioCacheService.registerCache("Audio462745_cache.dat", null);
        File oldFile = app.getFileStreamPath("Audio462745_cache.dat");
        assertTrue(oldFile.exists());

        openScreen();
        // The first AudioCacheLoader start may lack the merge flag; at most one such start is
        // passed over before the merging one is taken.
        Intent merge = started(AudioCacheLoader.class);
        if (!merge.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false))
            merge = started(AudioCacheLoader.class);
        assertTrue(merge.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false));
        run(AudioCacheLoader.class, merge);

        assertTrue(cacheService.isCached(trackUrl));
        // The merged entry keeps the old absolute path rather than a path built from a new name.
        assertEquals(oldTrack.getAbsolutePath(), cacheService.getCachePath(trackUrl));
        assertEquals(4200, cacheService.getItem(trackUrl).savedPosition);
        // The old cache file goes away after the merge, off the main thread, hence the polling.
        await(() -> !oldFile.exists());
        // No second merge of the file is queued.
        assertTrue(AudioCacheService.isMergePending(cacheService, "Audio462745_cache.dat"));
    }

    @Test
    public void cacheSyncFollowsTheFilesOnStorage() throws Exception {
        openScreen();
        select(0, 12);
        run(FileDownloader.class, started(FileDownloader.class));
        File file = new File(cacheService.getCachePath(trackUrl));
        // The file behind a cached entry is removed by hand.
        assertTrue(file.delete());
        // The page track claims DOWNLOADED without the flag, and its file is there.
        cacheService.setItemStatus(pageUrl, CacheItem.Status.DOWNLOADED);
        // cacheMap is written directly, bypassing the service's setters, so the page has a file
        // name but no cached flag.
        cacheService.cacheMap.setFileName(pageUrl, "page.mp3");
        // getCacheFilePath maps a bare file name into the cache folder.
        File pageFile = new File(cacheService.getCacheFilePath("page.mp3"));
        Files.write(pageFile.toPath(), AUDIO);

        // A playlist arriving starts the pass.
        deliverPlaylist(Audio462745_PlaylistManager.getLoadedPlaylist());
        // The pass clears the entry whose file vanished and marks the page cached because its file
        // exists.
        await(() -> !cacheService.isCached(trackUrl) && cacheService.isCached(pageUrl));
        assertTrue(groups(0).contains(12));
        // The row menus follow the new flags: download on row 0, group 19 on row 1.
        assertTrue(groups(1).contains(19));
    }
}
