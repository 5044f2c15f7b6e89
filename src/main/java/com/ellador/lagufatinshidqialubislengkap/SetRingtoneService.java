/*
 * Runs on the IntentService worker thread, one intent at a time. The work is copyAudio, then
 * addToMediaStore, then the settings write. Copying must come first because the media-store entry
 * records the copied file's size. One try block turns a failure in any step into the ERROR
 * broadcast. Results go through LocalBroadcastManager, so only receivers inside this process see
 * them.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into
 * the matching public folder on external storage, adds the copy to the media store flagged for
 * that use, and sets it in the system settings. Broadcasts RINGTONE_SET when done, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces every extra and action under this class's name.
     */
    private static final String PREFIX = "com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // If the extra is missing, item is null and the first use throws a NullPointerException.
        // That exception is caught below and becomes an ERROR broadcast.
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            final Uri uri = addToMediaStore(copyAudio(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        sendResult(result);
    }

    private void sendResult(final Intent intent) {
        // IntentFilter matching requires every category on the intent to be in the filter.
        // Receivers must therefore list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies the asset at folder/uri, or the file at a remote item's URL, into the public folder
     * for the type, keeping the file's name. The media-store entry of an earlier copy at that
     * path is removed first: on a device, deleting the entry deletes the file it names.
     */
    private File copyAudio(final AudioItem item, final String folder, final int type) throws IOException {
        // The type picks the folder, for example TYPE_ALARM gives the public Alarms folder.
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // mkdirs returns false when the folder already exists, so it runs only after isDirectory
        // has failed.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        final InputStream in;
        final String name;
        // A remote file keeps the last segment of its URL as its name, for example
        // ".../songs/a.mp3" gives "a.mp3".
        if (item.isRemote()) {
            in = new URL(item.uri).openStream();
            name = Uri.parse(item.uri).getLastPathSegment();
        } else {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            name = new File(item.uri).getName();
        }
        // A file of the same name from an earlier run is overwritten.
        final File file = new File(dir, name);
        // The try starts after the input is open, so the input is closed even if the delete or
        // opening the output throws.
        try {
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Any type other than notification or alarm, including unknown values, goes to the Ringtones
     * folder.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Adds the file to the media store and returns its content uri.
     */
    private Uri addToMediaStore(final File file, final AudioItem item, final int type) throws IOException {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For the three known types exactly one of these flags is true. For any other type all
        // three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri uri = getContentResolver().insert(contentUri, values);
        // A null uri is turned into an IOException so onHandleIntent reports ERROR instead of
        // setting a null default.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
