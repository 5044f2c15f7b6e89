/*
 * Drives the set-as-sound flow of Audio462745 under Robolectric. Each test opens the screen
 * through TrackInfoTest.open and picks a context-menu entry on row 0. It then answers whatever
 * follows: a dialog, a permission request or the write-settings screen. Finally it checks either
 * the start intent of SetRingtoneService or the broadcasts the service sends back. setUp registers
 * one local receiver that appends every reply to results, so assertions read replies in arrival
 * order. MediaStoreProvider is registered under the media store authority only in the test that
 * needs a successful insert.
 */
package com.ellador.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone: context menu → write-settings screen and storage permission as needed →
 * SetRingtoneService makes the track the default sound of that type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * Prefix shared by the service's action and extra names; the trailing dot lets each name be
     * built by appending, e.g. SERVICE + "ERROR" or SERVICE + "RINGTONE_TYPE".
     */
    private static String SERVICE = "com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.";

    /** The media store, as far as the service and RingtoneManager use it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so tests read the inserted rows through the class rather than the instance
         * Robolectric creates; onCreate clears it, so each registration starts with no rows.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the values and returns an id equal to the new row count, so the first insert
            // yields the external audio URI with /1 appended, which is what the notification test
            // expects as the default.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports audio/mpeg, whatever it points at.
            return "audio/mpeg";
        }

        /**
         * Delete, query and update do nothing: no rows removed, a null cursor, no rows changed.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Replies from the service in arrival order; index 0 is the first broadcast after the menu
     * pick.
     */
    private final List<Intent> results = new ArrayList<>();
    private Audio462745 activity;

    @Before
    public void setUp() {
        // Storage is reported mounted before the screen opens; failuresAndRefusals later unmounts
        // it to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = TrackInfoTest.open().get();
        // One filter takes both RINGTONE_SET and ERROR; the DEFAULT category is added so intents
        // carrying that category still match.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void grantStorage() {
        // Granted on the application, so the screen finds the permission already held;
        // ringtoneNeedsTelephonyAndStoragePermission skips this and gets a request instead.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app-op for this uid and package; MODE_ERRORED makes the screen
        // treat writing settings as not allowed, MODE_ALLOWED as allowed.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private void select(int titleRes) {
        // Always acts on row 0, then runs the main looper so the dialog, toast or service start
        // caused by the pick is in place before assertions.
        TrackInfoTest.select(activity, 0, titleRes);
        TrackInfoTest.idle();
    }

    /** The next start of SetRingtoneService, or null. */
    private Intent started() {
        Intent intent;
        // Each read consumes a queued start, so starts of other services are skipped and a later
        // call only sees starts made after this one.
        while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private int type(Intent intent) {
        // Returns -1 when the extra is absent, which matches no RingtoneManager type constant.
        return intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1);
    }

    @Test
    public void notificationSoundFromContextMenu() throws Exception {
        // Registered before the pick, so the service's insert lands here and gets id 1.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        grantStorage();
        select(R.string.audio_context_menu_notification_sound);
        // Runs the service the pick started: it copies the file, inserts the row and broadcasts
        // its reply.
        AppHost.runStartedServices();

        assertEquals(SERVICE + "RINGTONE_SET", results.get(0).getAction());
        // The default notification sound must be the inserted row: id 1 appended to the external
        // audio content URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        // The copy goes to the public Notifications folder under the asset's file name and must
        // match the bundled asset byte for byte.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.mp3");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/track1.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        ContentValues row = MediaStoreProvider.rows.get(0);
        // The row points at the copied file by absolute path and is flagged for notifications but
        // not as a ringtone.
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void failuresAndRefusals() throws Exception {
        grantStorage();
        // No media store to take the file: the service reports an error, and nothing is set.
        select(R.string.audio_context_menu_alarm_sound);
        AppHost.runStartedServices();
        assertEquals(SERVICE + "ERROR", results.get(0).getAction());
        assertNotNull(results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // The alarm setting stays unset when the service fails.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));

        Playlist playlist = TrackInfoTest.playlist(activity);
        // Inserted at index 0, the live stream becomes the row select picks, and the pick is
        // refused by toast before any service starts.
        playlist.items.add(0, new AudioItem("http://127.0.0.1:9/live", "Station", "", AudioItem.TrackType.LIVE_STREAM));
        select(R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // Removed so row 0 is the bundled track again for the unmounted-storage case.
        playlist.items.remove(0);

        // With storage unmounted the alarm pick is refused by toast, and started() confirms no
        // service start was queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /** The system's answer to the storage permission request the screen made. */
    private void answerStoragePermission(int result) {
        // Checks the request named exactly the storage permission, then returns the answer as the
        // result of the activity started for the request.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The result pairs the one permission name with one result code, under the
        // request-permissions extra keys.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void ringtoneNeedsTelephonyAndStoragePermission() {
        select(R.string.audio_context_menu_ringtone);
        // Denied: the service is not started.
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(started());

        select(R.string.audio_context_menu_ringtone);
        // Granted: the start intent carries the ringtone type, the asset folder "audio" and the
        // row's item, whose uri is the bundled file name.
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        Intent intent = started();
        assertEquals(RingtoneManager.TYPE_RINGTONE, type(intent));
        assertEquals("audio", intent.getStringExtra(SERVICE + "AUDIO_FOLDER"));
        assertEquals("track1.mp3", ((AudioItem) intent.getParcelableExtra(SERVICE + "AUDIO_ITEM")).uri);

        // Telephony gone while the permission was asked for: no ringtone, and no menu entry.
        select(R.string.audio_context_menu_ringtone);
        // Set after the request and before the answer, so this shows telephony is checked again
        // when the answer arrives, not only at the pick.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        // menu builds a fresh context menu, so a null lookup shows the ringtone entry is left out
        // when the phone type is NONE.
        assertNull(TrackInfoTest.menu(activity, 0).findMenuItem(activity.getString(R.string.audio_context_menu_ringtone)));
    }

    /** Confirms the screen's request and returns the write-settings screen it opened. */
    private Intent openWriteSettings() {
        // With writing settings not allowed, the alarm pick shows a dialog whose positive button
        // opens the system screen to manage that permission.
        select(R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TrackInfoTest.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data URI is package: followed by this package name, so the system screen opens for
        // this app.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        return settings;
    }

    @Test
    public void writeSettingsScreenFirstWhenNotAllowed() {
        // Storage granted, so the write-settings check is the only step that can hold the start
        // back.
        grantStorage();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // Came back still not allowed: nothing happens.
        shadowOf(activity).receiveResult(openWriteSettings(), Activity.RESULT_CANCELED, null);
        // Still MODE_ERRORED on return: no service start.
        assertNull(started());

        Intent settings = openWriteSettings();
        // Both rounds return RESULT_CANCELED, so the alarm start here shows the outcome follows
        // the app-op mode at return time, not the result code.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(RingtoneManager.TYPE_ALARM, type(started()));
    }
}
