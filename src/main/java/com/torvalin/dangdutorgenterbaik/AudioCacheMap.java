/*
 * Keeps CacheItem records by URL in an access-ordered LinkedHashMap whose eviction hook enforces
 * the size given at construction. Every setter goes through item(), which creates a READY item on
 * first use. isCached and getItem also count as a use of an existing item, but never create one;
 * contains is not a use. save and load turn a map into the tab-separated cache file and back,
 * keeping its order.
 */
package com.torvalin.dangdutorgenterbaik;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by URL, least recently used first. Past its size the map drops the
 * eldest item, deletes that item's file and tells deleteListener. The methods are synchronized
 * because the saver and the updater read and change maps off the main thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String item, String filename, boolean success);
    }

    /**
     * With a size of 0 every new item is evicted as soon as it is put, so setters here change a
     * detached item and the map stays empty.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Called by setState, and so by the three-argument setProgress, while this map's lock is held;
     * null means nobody is told.
     */
    AudioCacheControl.StatusListener statusListener;
    /**
     * May be null: the eldest item's file is still deleted, and only the report is skipped.
     */
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener listener) {
        deleteListener = listener;
        // 16 and 0.75f are the default capacity and load factor; true makes iteration follow
        // access order, so get and put move an entry to the end and the head is the least recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, so the map is at most one over the limit. Example: size 3
                // holding a, b and c; putting d makes size() 4 and a is dropped.
                if (size() <= size) {
                    return false;
                }
                String path = eldest.getValue().path;
                // An empty path means no file was ever assigned, so nothing is deleted and no one
                // is told.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file already gone counts as success; delete gives false, for example, for
                    // a non-empty directory.
                    boolean success = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                // The item is dropped even when its file could not be deleted; the listener then
                // gets success false.
                return true;
            }
        };
    }

    /**
     * Not synchronized itself: every caller holds the lock, or, in load, owns a map no other
     * thread has yet. The get also moves an existing item to the recent end.
     */
    private CacheItem item(String name) {
        CacheItem item = items.get(name);
        if (item == null) {
            item = new CacheItem();
            // This put can evict the eldest item and delete its file.
            items.put(name, item);
        }
        return item;
    }

    public synchronized void setState(String name, CacheItem.CacheItemState state) {
        item(name).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(name, state);
        }
    }

    public synchronized void setProgress(String name, int progress) {
        item(name).progress = progress;
    }

    /**
     * The progress is stored before setState runs, so a listener reading the item sees both; the
     * lock is reentrant, so setState can take it again.
     */
    public synchronized void setProgress(String name, int progress, CacheItem.CacheItemState state) {
        item(name).progress = progress;
        setState(name, state);
    }

    public synchronized void setAvailable(String name, boolean available) {
        item(name).available = available;
    }

    public synchronized void setPath(String name, String path) {
        item(name).path = path;
    }

    public synchronized boolean contains(String name) {
        return items.containsKey(name);
    }

    public synchronized boolean isCached(String name) {
        // items.get, unlike containsKey, counts as an access and moves the item to the recent end.
        return contains(name) && items.get(name).available;
    }

    public synchronized CacheItem getItem(String name) {
        // The stored item itself is returned, so changing it changes the map; an unknown name gets
        // a fresh READY item that is not stored.
        return contains(name) ? items.get(name) : CacheItem.empty();
    }

    /**
     * getItem takes the lock; an unknown name gives the empty default path.
     */
    public String getPath(String name) {
        return getItem(name).path;
    }

    public String getName(String name) {
        // Only the last part of the path: "/d/x.mp3" gives "x.mp3".
        return new File(getPath(name)).getName();
    }

    public String getDirectory() {
        // Every map returns the same folder on external storage; nothing here creates it.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * The name starts with a UUID made from the whole URL, so each URL has its own file, and ends
     * with the URL's last segment for the reader.
     */
    public String createFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(),
                UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + "_" + name).getPath();
    }

    /**
     * Where both maps hold an item, the other map's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holding both locks keeps other from changing while it is copied. The CacheItem objects
        // are shared, not copied, and each insertion counts as a use and may evict this map's
        // eldest item.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * The cache file format, shared by the saver, the loader and the updater: a line per item, its
     * URL, path, availability, state and progress apart by tabs, least recently used first.
     */
    synchronized void save(File file) throws IOException {
        // FileOutputStream truncates the file first; try-with-resources closes the writer even
        // when a write throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file),
                StandardCharsets.UTF_8)) {
            // Iterating entrySet does not count as access, so saving leaves the order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.available + "\t"
                        + item.state.name() + "\t" + item.progress + "\n");
            }
        }
    }

    /**
     * A malformed line gives an IOException, an unknown state or progress an
     * IllegalArgumentException.
     */
    static AudioCacheMap load(File file) throws IOException {
        // Built with the default size and no delete listener; a file with more lines than that
        // size evicts its first items while loading, and their files are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a line with an empty path still gives
                // five fields; an empty line gives one and throws.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache line: " + line);
                }
                // A URL listed twice ends as one item holding the later line's values, at the
                // later position.
                CacheItem item = cache.item(fields[0]);
                item.path = fields[1];
                // Any text other than "true", ignoring case, reads as false without error.
                item.available = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheItemState.valueOf(fields[3]);
                // parseInt throws NumberFormatException, which is an IllegalArgumentException, so
                // callers catch it under that type.
                item.progress = Integer.parseInt(fields[4]);
            }
        }
        return cache;
    }
}
