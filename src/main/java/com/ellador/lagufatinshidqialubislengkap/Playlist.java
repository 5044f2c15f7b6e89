package com.ellador.lagufatinshidqialubislengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen with the current track, the play order and the modes that decide which
 * track comes next. Built from the track arrays by {@link PlaylistExpander}, saved to and loaded
 * from a JSON file by {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum CreationMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is a user's Next or Previous; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The assets folder holding the bundled tracks.
     */
    static final String ASSET_FOLDER = "audio";

    public String id;
    public String name;
    public String url;
    public String folder;
    public String baseDir;
    public String fileName;
    public String title;
    public String description;
    public String trackType;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.NOT_EXPANDABLE;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that the file has loaded.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        final Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        url = loaded.url;
        folder = loaded.folder;
        baseDir = loaded.baseDir;
        fileName = loaded.fileName;
        title = loaded.title;
        description = loaded.description;
        trackType = loaded.trackType;
        activityClassName = loaded.activityClassName;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        creationMode = loaded.creationMode;
        expandState = loaded.expandState;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    /**
     * A playlist can be expanded from the track arrays and saved only while the device is online.
     */
    public static boolean isExpandable(final Context context) {
        return ConnectivityCheck.isConnected();
    }

    /**
     * Nothing to check: a playlist holds no state outside its own fields.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same playlist when the ids match.
     */
    public boolean isSame(final Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A fresh random play order of all tracks.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The track indexes in play order. A shuffle order that does not fit the tracks (the modes are
     * set from the preferences after loading) is made anew.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK repeats it and OFF
     * stops after the last one; otherwise the last track is followed by the first.
     *
     * @return true when there is a track to play
     */
    public boolean next(final AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     *
     * @return true when there is a track to play
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            NOT_EXPANDABLE,
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        public String id;
        public String baseDir;
        /**
         * The expand state the built playlist gets; PENDING becomes EXPANDED once tracks are added.
         */
        public ExpandState expandState = ExpandState.PENDING;
        /**
         * The state of this expander's own work.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String fileName;
        public String title;
        public String description;
        public String trackType;

        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(final Context context) {
            this(null, context.getFilesDir().getAbsolutePath());
        }

        public PlaylistExpander(final String id, final String baseDir) {
            this.id = id;
            this.baseDir = baseDir;
        }

        /**
         * Adds one track per file; the arrays run in parallel and the types are
         * {@link AudioItem.TrackType} names. Stops when cancelled.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            state = ExpandState.EXPANDED;
            if (expandState == ExpandState.PENDING) {
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.baseDir = baseDir;
            playlist.folder = ASSET_FOLDER;
            playlist.fileName = fileName;
            playlist.title = title;
            playlist.description = description;
            playlist.trackType = trackType;
            playlist.activityClassName = activityClassName;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile FileState fileState = FileState.PENDING;

        /**
         * Time of the last change of the loaded file, in milliseconds since the epoch.
         */
        public long lastModified;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return fileState == FileState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file. A cancel while reading leaves the state
         * CANCELLED and the playlist unread.
         */
        public void load(final Context context, final String fileName) throws FileNotFoundException, IOException {
            if (isCancelled()) {
                return;
            }
            fileState = FileState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                lastModified = context.getFileStreamPath(fileName).lastModified();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (!isCancelled()) {
                    fileState = FileState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Not a playlist file, or one with an unknown mode name
                fileState = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                fileState = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist as JSON text in UTF-8.
         */
        public void write(final DataOutputStream out) throws IOException {
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("url", playlist.url);
            json.put("folder", playlist.folder);
            json.put("baseDir", playlist.baseDir);
            json.put("fileName", playlist.fileName);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("trackType", playlist.trackType);
            json.put("activityClassName", playlist.activityClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("creationMode", playlist.creationMode.name());
            json.put("expandState", playlist.expandState.name());
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.url = json.optString("url", null);
            playlist.folder = json.optString("folder", null);
            playlist.baseDir = json.optString("baseDir", null);
            playlist.fileName = json.optString("fileName", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.trackType = json.optString("trackType", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.creationMode = CreationMode.valueOf(json.getString("creationMode"));
            playlist.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            playlist.currentIndex = json.getInt("currentIndex");
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject entry = items.getJSONObject(i);
                final AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.parse(entry.optString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            final JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            return playlist;
        }
    }
}
