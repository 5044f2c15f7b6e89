package com.ellador.lagufatinshidqialubislengkap;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track uri. The downloaded files live in getFolder() on
 * external storage. The map is written to and read from the app's files folder (save and load) by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater on their worker threads, so access to
 * the items is synchronized. Changes of an item's status or downloaded flag are reported to
 * statusCallback.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stand-in for "no map". AudioCacheService never attaches its callbacks to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    public CacheEventListener.CacheEventHandler statusCallback;
    public DeleteListener deleteCallback;

    public AudioCacheMap(DeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads a map written by save from the app's files folder. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(fileName))))) {
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.savedPosition = in.readInt();
                // A download cut off by the end of the process is queued again.
                if (item.status == CacheItem.Status.DOWNLOADING)
                    item.status = CacheItem.Status.QUEUED;
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /**
     * Writes the map to the app's files folder, where load reads it.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeInt(item.savedPosition);
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            changed = (item.status != status);
            item.status = status;
        }
        if (changed && (statusCallback != null))
            statusCallback.onStatusChanged(uri, status);
    }

    public void setCached(String uri, boolean downloaded) {
        CacheItem.Status status;
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            changed = (item.downloaded != downloaded);
            item.downloaded = downloaded;
            status = item.status;
        }
        if (changed && (statusCallback != null))
            statusCallback.onStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    /**
     * Only a track the cache knows has a saved position.
     */
    public synchronized void setSavedPosition(String uri, int position) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.savedPosition = position;
    }

    public synchronized void setFileName(String uri, String fileName) {
        getOrCreate(uri).fileName = fileName;
    }

    /**
     * Absolute path of the item's file in the cache folder, "" while it has no file name.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) && (item.fileName.length() > 0)) ?
                new File(getFolder(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ellador.lagufatinshidqialubislengkap/files/audio_cache").getAbsolutePath();
    }

    /**
     * The same uri always gets the same name: a hash of the uri plus the extension of its path.
     */
    public String createFileName(String uri) {
        String path = uri.replaceFirst("[?#].*$", "");
        path = path.substring(path.lastIndexOf('/') + 1);
        int dot = path.lastIndexOf('.');
        String extension = ((dot >= 0) && path.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) ?
                path.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(uri.hashCode()) + extension;
        }
    }

    /**
     * Adds the items of other to this map. An item of other wins over this map's one, except that
     * a downloaded item is not replaced by one that is not. When both are downloaded to different
     * files, this map's file is no longer referenced and is deleted.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine;
            String unusedPath = "";
            synchronized (this) {
                mine = items.get(uri);
                if ((mine != null) && mine.downloaded) {
                    if (!theirs.downloaded)
                        continue;
                    if (!mine.fileName.equals(theirs.fileName))
                        unusedPath = getFilePath(uri);
                }
                CacheItem item = new CacheItem();
                item.fileName = theirs.fileName;
                item.downloaded = theirs.downloaded;
                item.status = theirs.status;
                item.progress = theirs.progress;
                item.savedPosition = theirs.savedPosition;
                items.put(uri, item);
            }
            if (unusedPath.length() > 0) {
                final String path = unusedPath;
                new FileDeleteTask(success -> {
                    if (deleteCallback != null)
                        deleteCallback.onFileDeleted(uri, path, success);
                }).execute(path);
            }
            if ((statusCallback != null) && ((mine == null) || (mine.status != theirs.status) ||
                    (mine.downloaded != theirs.downloaded)))
                statusCallback.onStatusChanged(uri, theirs.status);
        }
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
