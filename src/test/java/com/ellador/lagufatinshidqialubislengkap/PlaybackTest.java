/*
 * Drives playback from the playlist screen's views and menu and checks both the widgets and
 * AudioService state. Every media source gets a 65000 ms duration from ShadowMediaPlayer's info
 * provider, and advancing the main looper clock is what moves playback forward, so time labels and
 * track ends are exact. Each user action is followed by running the services the app started, so
 * their work is done before the assertions. The screen is laid out at 1080x1920 once, so the
 * playlist rows exist as child views.
 */
package com.ellador.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playback as a user runs it on the playlist screen: the bundled tracks play through AudioService,
 * whose MediaPlayer is Robolectric's, each track 1:05 long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String PACKAGE = "com.ellador.lagufatinshidqialubislengkap";
    /**
     * 65000 ms is the 1:05 the screen shows; elapse(DURATION) runs one track to its end.
     */
    private static final int DURATION = 65000;

    private ActivityController<Audio462745> controller;
    private Audio462745 activity;
    private AudioService service;

    @Before
    public void openScreen() {
        // Set before the activity is built so every player created afterwards gets this duration
        // and no scheduled error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AppHost.install();
        controller = Robolectric.buildActivity(Audio462745.class).setup();
        activity = controller.get();
        // Runs the service starts the screen made during setup; AudioService is fetched only after
        // that.
        AppHost.runStartedServices();
        service = AppHost.service(AudioService.class);
        final View root = activity.getWindow().getDecorView();
        // Laying out the decor view makes the RecyclerView create its rows; without it getChildAt
        // in tapRow would find no child.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The broadcast receivers of a screen left open would still act on the next test's playlist.
     */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void tapPlaysThenPauseResumeSeekAndSkip() {
        // Row 1 is the second bundled track.
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // 3500 ms shows as 0:03, so seconds are truncated, not rounded.
        elapse(3500);
        assertEquals("0:03", text(R.id.time_current));
        // The notification opens the playlist's screen.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent reads the intent wrapped by the notification's PendingIntent.
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio462745.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
        // At least 3500 because the position is read after that much looper time.
        final int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 3500);
        // 500 ms later, while paused, the current-time label is INVISIBLE and the position has not
        // moved.
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(pausedAt, service.getCurrentPosition());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= pausedAt);

        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag reports it; setting
        // progress from code would pass false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The service seeks to exactly 30000 ms, shown as 0:30.
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Track Three", text(R.id.track_title));
        // Next starts Track Three from the beginning, under 1 s in.
        assertTrue(service.getCurrentPosition() < 1000);
        // From near the start each prev moves one track back, so two presses go from Track Three
        // to Track One.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatButtonsAreSavedAndFollowedByTheService() {
        // The screen keeps its modes in a private preferences file named from the package plus
        // .AudioActivity.
        final SharedPreferences prefs = activity.getSharedPreferences(
                PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
        // Each repeat click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF; per step the
        // toast, the saved name and the service's mode are checked.
        final String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
        }

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // shuffleOrder is read after shuffle is on, as the track indexes in play order.
        final List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        click(R.id.next);
        // Next follows the shuffle order: from order[0] it lands on order[1], not on order[0] + 1.
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsNowPlayingTextOrScreenTitle() {
        // With nothing playing, the share text uses the screen's title.
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Songs", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 2 plays, the share text names that track.
        tapRow(2);
        menu(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Track Three", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopMenuItemStopsAndGoToCurrentTrackToasts() {
        // With nothing playing, going to the current track only toasts.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(0);
        elapse(2000);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop the position reads -1, while the label resets to 0:00 and the title clears.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The notification is both taken out of foreground and marked for removal.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleModes() {
        // OFF: the last track ends playback and stays current.
        tapRow(2);
        // The last track runs to its end; under OFF playback stops and the index stays 2.
        elapse(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // ALL_TRACKS: the first track follows the last.
        menu(R.id.repeat_mode_all);
        // Row 2 is tapped again to restart it after switching to repeat all.
        tapRow(2);
        elapse(DURATION);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Track One", text(R.id.track_title));

        // ONE_TRACK: the track plays again.
        menu(R.id.repeat_mode_single);
        // No tap here: track 0 ends and plays again at index 0.
        elapse(DURATION);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // SHUFFLE with OFF: the shuffle order is played through, then playback stops.
        menu(R.id.repeat_mode_off);
        // With shuffle on and repeat off, each track end moves to the next entry of the order and
        // the end of the last entry stops playback.
        menu(R.id.shuffle_mode_on);
        final List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        // Starts at 1 because entry 0 is already playing: size minus one track ends walk the
        // order, and one more stops playback.
        for (int i = 1; i < order.size(); i++) {
            elapse(DURATION);
            assertEquals(order.get(i).intValue(), service.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        }
        elapse(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void failingTrackStopsThenReportsTheError() {
        final List<Intent> received = new ArrayList<>();
        // Collects state changes and errors from the local broadcast manager; the default category
        // lets intents carrying it match.
        final IntentFilter filter = new IntentFilter(PACKAGE + ".broadcast.STATE_CHANGED");
        filter.addAction(PACKAGE + ".broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Replaced after setup, so only players created from here on fail, with an unknown error
        // at 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });

        tapRow(1);
        // One second of looper time reaches the scheduled error.
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        final List<String> states = new ArrayList<>();
        // Each broadcast contributes its state name, or its error message if it has no state
        // extra, giving one ordered list.
        for (final Intent intent : received) {
            states.add(intent.hasExtra(PACKAGE + ".extra.STATE")
                    ? intent.getStringExtra(PACKAGE + ".extra.STATE")
                    : intent.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE"));
        }
        // The order is checked too: the stop is broadcast before the error.
        assertEquals("[Preparing, Playing, Stopped, Unable to play Track Two]", states.toString());
        assertEquals("Unable to play Track Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        // A load intent for another playlist file, carried by the play request as a PendingIntent.
        final Intent load = Audio462745_PlaylistManager.createLoadIntent(activity, "other.json");
        final Intent play = new Intent(PACKAGE + ".audio.action.PLAY", null, activity, AudioService.class)
                .putExtra(PACKAGE + ".extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE + ".extra.PLAYLIST_ID", "other")
                .putExtra(PACKAGE + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0));
        // The existing service gets a play for a playlist id other than its current one.
        service.onStartCommand(play, 0, 1);
        // The service starts the load instead of playing and stays stopped.
        assertEquals(load.getAction(), shadowOf(AppHost.app()).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        final Playlist other = new Playlist.PlaylistExpander("other", null)
                .addTracks(new String[]{"track3.mp3", "track1.mp3"}, new String[]{"Three", "One"},
                        new String[]{"", ""}, new String[]{"AUDIO_FILE", "AUDIO_FILE"}).build();
        // Delivers the loaded playlist as the manager's callback would; the track index 1
        // requested earlier then plays.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Index 1 of the new playlist is titled One.
        assertEquals("One", service.getNowPlayingText());
    }

    private void tapRow(final int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        // Runs the service starts the tap caused so playback state is settled before the caller
        // checks it.
        AppHost.runStartedServices();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private void menu(final int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.runStartedServices();
    }

    /**
     * Advances the main looper clock by ms, running posted and delayed work, including the fake
     * player's progress and completion.
     */
    private void elapse(final int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the current text of a TextView found by id on the screen.
     */
    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
