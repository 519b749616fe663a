/*
 * Keeps per-stream cache state in memory and persists it as tab-separated text. Entries iterate
 * least recently used first, so write emits them in that order and read puts them back in file
 * order, which restores the eviction order. Lookups go through getItem, which never adds an entry.
 * The setters go through item, which adds the uri on first use and may thereby evict the eldest
 * entry.
 */
package com.garvedor.ahmad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by stream uri, at most maxSize of them. Adding one more drops the least
 * recently used item; when its file was downloaded, the file is deleted and deleteListener told.
 * The methods are synchronized, since AudioCacheSaver writes a map on its worker thread while
 * AudioCacheService changes it on the main thread.
 */
public class AudioCacheMap {

    /**
     * Called after deleting an evicted downloaded item's file was tried, with its path and whether
     * File.delete succeeded.
     */
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * With a limit of 0, every put evicts the entry just added, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheProvider.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert and removes at most one entry: with maxSize 3, the
                // fourth put makes size 4 > 3 and drops the eldest.
                final boolean full = size() > maxSize;

                // Items that were never downloaded leave the map without any file being touched.
                if (full && eldest.getValue().downloaded) {
                    final String path = pathOf(eldest.getValue());
                    final boolean success = new File(path).delete();

                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return full;
            }
        };
    }

    /**
     * Reads a file written by write: a line an item, with its uri, file name and downloaded flag
     * split by tabs. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Uses the default limit, so a file with more lines than that keeps only the last ones
        // read. The earlier ones are evicted as later lines are put, and their downloaded files
        // are deleted with no listener told, because deleteListener is null here.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"));

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line whose file name is empty
                // still splits into three fields instead of two.
                final String[] fields = line.split("\t", -1);

                if (fields.length != 3) {
                    throw new IOException("Not an audio cache file: " + filename);
                }
                final CacheItem item = new CacheItem();
                item.filename = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                // Status and progress are not stored in the file, so loaded items start READY with
                // progress 0.
                map.items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        return map;
    }

    /**
     * Writes the items, least recently used first, to the file in the app's files folder.
     */
    synchronized void write(Context context, String filename) throws IOException {
        final Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");

        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                writer.write(entry.getKey() + '\t' + entry.getValue().filename + '\t' +
                        entry.getValue().downloaded + '\n');
            }
        } finally {
            writer.close();
        }
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // get on an access-ordered map marks the entry most recently used, so isCached, getPath
        // and getName also shield an item from eviction; hasItem uses containsKey and does not.
        final CacheItem item = items.get(uri);
        // Unknown uris get a fresh item that is not stored, so changing it has no effect on the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized String getPath(String uri) {
        return pathOf(getItem(uri));
    }

    public synchronized String getName(String uri) {
        return getItem(uri).filename;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A name from the uri's last path segment that no file in the folder and no item has, with a
     * number put in front when needed: "a.mp3", then "1_a.mp3", "2_a.mp3" and so on.
     */
    public synchronized String createFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }

        String filename = name;
        // Names reserved by items count too, even when their file is not downloaded yet. The
        // candidate is rebuilt from name each time, so prefixes never stack: after 1_a.mp3 the
        // next try is 2_a.mp3, not 1_1_a.mp3.
        for (int i = 1; new File(getDirectory(), filename).exists() || hasFilename(filename); i++) {
            filename = i + "_" + name;
        }
        return filename;
    }

    public synchronized void setFilename(String uri, String filename) {
        item(uri).filename = filename;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        final CacheItem item = item(uri);

        if (item.status != status) {
            item.status = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held so the other map cannot change during the iteration.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects are put as they are, so both maps share them
                    // afterwards; each put may also evict this map's eldest item.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private String pathOf(CacheItem item) {
        // An empty file name means no file yet, so the result is an empty path rather than the
        // folder's own path.
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    private boolean hasFilename(String filename) {
        for (CacheItem item : items.values()) {
            if (item.filename.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uri's item, added when the uri is new.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }
}
