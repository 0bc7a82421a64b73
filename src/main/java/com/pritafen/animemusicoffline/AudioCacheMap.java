package com.pritafen.animemusicoffline;

import android.content.Context;
import android.os.Environment;

import com.pritafen.animemusicoffline.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The entries of one cache file, keyed by the audio's URI, in order of last use. Past its capacity
 * the least recently used entry that is not pinned leaves, and its file is deleted. The services
 * reach one map from the main thread and from their worker threads, so every access holds its
 * lock; the listeners are called after it is released.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A map that is never mounted: AudioCacheService replaces it before attaching its listeners.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

    /**
     * The file being downloaded for a key is its file path with this suffix until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Each caller copies these into a local before use, since another thread may change them in
     * between.
     */
    public volatile AudioCacheApi.StatusListener mapListener;
    public volatile MapDeleteListener deleteListener;

    /**
     * Zero or less keeps only pinned entries.
     */
    private final int capacity;
    /**
     * The third argument gives access order: get and put move a key to the end, so iteration
     * starts at the least recently used entry. containsKey does not count as a use, so hasItem
     * leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own directory on external storage, which Environment gives without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pritafen.animemusicoffline/cache/audio").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added to the map; the caller gets CacheItem.empty() instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, Status status) {
        // Keeps the entry's current progress and changes only its status.
        setProgressAndStatus(key, getItem(key).progress, status);
    }

    public void setProgressAndStatus(String key, int progress, Status status) {
        update(key, item -> {
            item.progress = progress;
            item.status = status;
            // Only DOWNLOADED sets downloaded; no other status clears it.
            if (status == Status.DOWNLOADED) {
                item.downloaded = true;
            }
        });
        // The listener runs after update has released the lock and trimmed the map.
        AudioCacheApi.StatusListener listener = mapListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        update(key, item -> item.pinned = pinned);
    }

    public void setProgress(String key, int progress) {
        update(key, item -> item.progress = progress);
    }

    public void setPath(String key, String path) {
        update(key, item -> item.path = path);
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, item -> item.downloaded = downloaded);
    }

    public void setTempPath(String key, String tempPath) {
        update(key, item -> item.tempPath = tempPath);
    }

    /**
     * The entry's own path once it has one, else the place in the directory that its key names.
     */
    public synchronized String getFilePath(String key) {
        return pathOf(key, items.get(key));
    }

    private String pathOf(String key, CacheItem item) {
        // An empty path means that none has been set.
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        // A name-based UUID of the key's UTF-8 bytes, so the same key always gets the same file
        // name.
        return new File(getDirectory(),
                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public String createTempPath(String key) {
        // For example, a file path ending in a UUID gets ".part" appended to that UUID.
        return getFilePath(key) + TEMP_SUFFIX;
    }

    /**
     * Takes in every entry of the other map; where both hold a key, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock and written in under this one, so the two
        // locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // A key already held is replaced, and the replacement counts as its most recent
                // use.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /**
     * Reads the app's private file of that name into this map. A missing file throws
     * FileNotFoundException; a cancelled load returns with what it had read so far.
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        JSONArray array;
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is read before any parsing starts; a cancel during the read returns
            // before a single entry is put.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancellable != null && cancellable.isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, n);
            }
            array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                if (cancellable != null && cancellable.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name throws IllegalArgumentException, which is rethrown below
                // as IOException.
                item.status = Status.valueOf(object.getString("status"));
                item.path = object.getString("path");
                item.pinned = object.getBoolean("pinned");
                item.downloaded = object.getBoolean("downloaded");
                synchronized (this) {
                    // When a key appears twice in the file, the later entry wins. Progress and the
                    // temp path are not stored, so they start from CacheItem's defaults.
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        // Capacity is enforced only once every entry is in. A file with too many unpinned entries
        // loses its oldest ones here, together with their files.
        trim();
    }

    /**
     * Writes this map to the app's private file of that name. A cancelled save returns before the
     * file is touched.
     */
    public void save(Context context, String filename, Cancellable cancellable) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // A snapshot taken under the lock, so that building the JSON and writing the file run
            // without holding it.
            entries = new ArrayList<>(items.entrySet());
        }
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancellable != null && cancellable.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                // Progress and the temp path are not written.
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("path", item.path)
                        .put("pinned", item.pinned)
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Checked again after the build, so a cancel that arrives during it still leaves the old
        // file untouched.
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces the whole file's content.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Changes the key's entry, which it makes when there is none.
     */
    private void update(String key, Consumer<CacheItem> change) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                // A new entry counts as the most recent use. If every older entry is pinned, trim
                // can still drop this one.
                items.put(key, item);
            }
            change.accept(item);
        }
        trim();
    }

    /**
     * Drops the least recently used entries that are not pinned until the map is within its
     * capacity, and deletes their files.
     */
    private void trim() {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Stops when the map is within capacity or every entry has been seen. With too many
            // pinned entries the map stays above capacity.
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned) {
                    // The path is worked out under the lock, while the entry is still known.
                    dropped.add(new String[]{entry.getKey(), pathOf(entry.getKey(), entry.getValue())});
                    iterator.remove();
                }
            }
        }
        for (String[] keyAndPath : dropped) {
            File file = new File(keyAndPath[1]);
            // Files are deleted and the listener called outside the lock. A file that is already
            // gone is not reported to the listener.
            if (file.exists()) {
                boolean deleted = file.delete();
                MapDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(keyAndPath[0], keyAndPath[1], deleted);
                }
            }
        }
    }
}
