/*
 * Keeps per-uri download state (status, progress, downloaded flag, file name) for an audio
 * download cache, bounded by a least-recently-used policy. Setters add missing items through
 * item(), and every access reorders the LinkedHashMap. An insert beyond capacity evicts the eldest
 * entry and deletes its file through FileDeleter. writeTo and readFrom store the map in a small
 * binary format that keeps the recency order, and mergeFrom folds one map's items into another.
 */
package com.mivorio.dev230101.app308461;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items keyed by uri. It holds at most capacity items: adding one more drops
 * the least recently used item and deletes its cached file. The map is used from the main thread
 * and from worker threads, so its methods are synchronized.
 */
public class AudioCacheMap {

    /**
     * A map that stays empty: its capacity of 0 drops every item put into it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told whether the cached file of a dropped item was deleted.
     */
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * The first int of a saved map.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Public fields set directly by users of the map. statusListener is called from inside the
     * synchronized setters, so it runs with the map's lock held; deleteListener is read only when
     * a deletion reports back.
     */
    public CacheDeleteListener deleteListener;
    public StatusListener statusListener;

    /**
     * In access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (third argument true) means even get() moves an entry, so read methods
        // change the map's structure and need the lock as well. removeEldestEntry runs after each
        // insert. Example: with capacity 2 holding A then B, reading A makes B the eldest;
        // inserting C gives size 3 > 2, so B is dropped and its file deleted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteCachedFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the downloaded copy of a dropped item and reports the result to deleteListener.
     */
    private void deleteCachedFile(final String key, CacheItem item) {
        // Only an item marked downloaded with a file name has a file to delete. The path is
        // computed now, while the listener is read when the deletion reports back, so a listener
        // set in between still gets the result.
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = pathOf(item);
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public void onFileDeleted(boolean deleted) {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The directory of the cached files, on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev230101.app308461/files/audio_cache").getAbsolutePath();
    }

    /**
     * The item for key, added with its defaults when absent.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Inserting here can evict the least recently used item.
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Sets the status, adding the item when absent, and tells statusListener.
     */
    synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        item(key).status = status;
        notifyStatus(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Sets both, adding the item when absent, and tells statusListener.
     */
    synchronized void setProgressAndStatus(String key, int progress,
                                           CacheItem.CacheItemStatus status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        notifyStatus(key, status);
    }

    /**
     * NONE when there is no item for key.
     */
    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the item's file, or "" when there is no item or it has no file name.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * The item's file name in the cache directory, or "" when there is no item.
     */
    synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Stores the last name of path as the item's file name.
     */
    synchronized void setFileName(String key, String path) {
        // Only the last name is kept; for example "/x/audio_cache/a_1.mp3" becomes "a_1.mp3", and
        // getPath rebuilds the full path from getDirectory.
        item(key).fileName = new File(path).getName();
    }

    /**
     * The item itself, or an empty one when there is no item for key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A path in the cache directory for a new copy of uri: the last segment of the uri's path,
     * with every character but letters, digits, '.', '-' and '_' made '_', keeping its extension.
     * While a file in the directory or an item has that name, "_1", "_2"... goes before the
     * extension.
     */
    synchronized String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path segments gets the name "audio".
        if (name == null) {
            name = "audio";
        }
        // Example: the segment "My Song.mp3" becomes "My_Song.mp3" and splits at its last dot into
        // "My_Song" and ".mp3". If that name is on disk or belongs to an item, the loop tries
        // "My_Song_1.mp3", then "My_Song_2.mp3". A name whose only dot is its first character,
        // such as ".ogg", has dot 0 and so no extension.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        String fileName = name;
        for (int i = 1; new File(directory, fileName).exists() || isNameTaken(fileName); i++) {
            fileName = base + "_" + i + extension;
        }
        return new File(directory, fileName).getAbsolutePath();
    }

    /**
     * Called only with the lock held, from createFileName; it scans every item, so its cost grows
     * with the size of the map.
     */
    private boolean isNameTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the items of other: each one replaces this map's item for the same key, unless only
     * this map's item has a downloaded copy. Meant for merging the map in use, whose items are the
     * newer, into one read from a file. The items are taken over, not copied.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map's items are copied under its own lock and applied under this one, so the
        // two locks are never held at once.
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Other's item is kept out only when this map's item is downloaded and other's is
                // not; any other pair takes other's. Each put also makes the key the most recent,
                // and it can evict.
                if (item == null || entry.getValue().downloaded || !item.downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the version, the item count, then for each item, least recently used first: key,
     * downloaded flag, status name, progress and file name.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        // The stream is flushed but not closed, so the caller owns and closes out. writeUTF throws
        // when a string encodes to more than 65535 bytes.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        // Iteration runs least recently used first, so readFrom, putting the items back in the
        // same order, rebuilds the same recency order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
            data.writeUTF(item.fileName);
        }
        data.flush();
    }

    /**
     * Reads a map written by writeTo into a new map without listeners. Another version, a short
     * file or an unknown status is an IOException.
     */
    static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // A count of zero or less reads no items.
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.downloaded = data.readBoolean();
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = data.readInt();
            item.fileName = data.readUTF();
            // Puts go straight into items, bypassing item(). Once the count exceeds capacity, each
            // put evicts the earliest item read, as any insert does.
            map.items.put(key, item);
        }
        return map;
    }
}
