/*
 * Keeps a least-recently-used table from a key, such as a track's url, to a CacheItem, and all
 * table access happens under the map's own lock. Setters create entries on demand through entry.
 * After merges and loads, evict trims the table to maxEntries, deletes the dropped files and tells
 * deleteCallback. The static directory, set by init, is the root of every file path. load and save
 * round-trip the table as a JSON object with an items array, and both stop early when the passed
 * task is cancelled.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per URL, oldest use first. Safe to use from any thread.
 * load and save read and write it as a JSON file in app storage; the saver, the loader and
 * AudioCacheUpdater all go through them.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Where downloads go; set by the cache service, which has a Context. */
    private static volatile String directory = "";

    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int maxEntries;
    /**
     * Access order: every get, including the one inside entry, moves that key to the tail, so the
     * head is always the least recently used entry; containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(1024, null);
    }

    public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Prefers the app's external music folder and falls back to an audio folder under internal
     * files when getExternalFilesDir returns null.
     */
    static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        directory = (dir != null ? dir : new File(context.getFilesDir(), "audio")).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** An entry exists for the key. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** The entry exists and its file is complete. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.finished;
    }

    /** The entry's file name, or the last segment of the key (a URL or a bare file name). */
    public synchronized String getFileName(String key) {
        return fileName(key, items.get(key));
    }

    /**
     * For key dir/track.mp3?v=2, a stored fileName wins if one is set. Otherwise the text after
     * the last slash is track.mp3?v=2, and cutting at '?' leaves track.mp3. A key with no slash is
     * used whole, since -1 + 1 is 0.
     */
    private static String fileName(String key, CacheItem item) {
        if (item != null && item.fileName != null) {
            return item.fileName;
        }
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query < 0 ? name : name.substring(0, query);
    }

    public String getFilePath(String key) {
        return new File(directory, getFileName(key)).getAbsolutePath();
    }

    /** A fresh path in the cache directory for the key's download in progress. */
    public String createTempPath(String key) {
        // The nanoTime part gives different names on repeated calls for the same key, such as
        // track.mp3.<nanos>.part; nothing is stored until setTempPath.
        return new File(directory, getFileName(key) + "." + System.nanoTime() + ".part").getAbsolutePath();
    }

    public synchronized void setTempPath(String key, String path) {
        entry(key).tempPath = path;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    public synchronized void setFinished(String key, boolean finished) {
        entry(key).finished = finished;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * The state is written under the lock, but the listener is called outside it from one read of
     * the volatile field. A listener may therefore call back into the map, and a listener cleared
     * at the same moment can't cause a null call.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** Adds the other map's entries for keys this map does not have. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together. The copied CacheItem objects are then
        // shared by both maps, and each new key lands at the tail as the most recent.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
        evict();
    }

    /**
     * Callers must hold this map's lock. A missing entry is created here, so every setter also
     * adds the key.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Beyond maxEntries the least recently used entries go, with their files. */
    private void evict() {
        // Files are deleted after the lock is released, so disk work and the callback never run
        // under it.
        List<String[]> removed = new ArrayList<>();
        synchronized (this) {
            // Takes entries from the head until the size is back at maxEntries. With maxEntries 2
            // and keys a, b, c in order of use, only a goes.
            for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > maxEntries; ) {
                Map.Entry<String, CacheItem> e = it.next();
                // The path comes from the entry in hand: a lookup would reorder the map under the
                // iterator.
                removed.add(new String[] {e.getKey(), new File(directory, fileName(e.getKey(), e.getValue())).getAbsolutePath()});
                it.remove();
            }
        }
        for (String[] r : removed) {
            File file = new File(r[1]);
            // A file that was never written counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(r[0], r[1], deleted);
            }
        }
    }

    /** Fills this map from the file; FileNotFoundException when there is none. */
    public void load(Context context, String file, DownloadTask task) throws IOException {
        // openFileInput throws FileNotFoundException for an absent file before anything is read.
        InputStream in = context.openFileInput(file);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // A cancel stops reading between buffers; read returns -1 at the end of the stream,
            // which ends the loop.
            for (int n; !task.isCancelled() && (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                // Entries are applied in file order, and entry moves each one to the tail, so the
                // last item in the file ends up the most recent, matching the order save wrote.
                for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = entry(o.getString("key"));
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.finished = o.getBoolean("finished");
                    item.fileName = o.optString("fileName", null);
                    item.progress = o.optInt("progress");
                    item.tempPath = o.optString("tempPath", null);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Text cut short by a cancelled read fails to parse, and that error is dropped; any
            // other parse error becomes an IOException.
            if (!task.isCancelled()) {
                throw new IOException("Unreadable cache file " + file, e);
            }
        }
        evict();
    }

    /** Writes a snapshot of this map; a cancelled save leaves the old file as it was. */
    public void save(Context context, String file, DownloadTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    // Entries are written head first, oldest use first. JSONObject.put drops a
                    // null fileName or tempPath from the object, and optString with a null
                    // fallback reads it back as null.
                    array.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                            .put("finished", item.finished).put("fileName", item.fileName)
                            .put("progress", item.progress).put("tempPath", item.tempPath));
                }
            }
            File target = context.getFileStreamPath(file);
            // Writing to a sibling .tmp file and then renaming it keeps the old file whole if the
            // write fails or is cancelled.
            File temp = new File(target.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (task.isCancelled()) {
                temp.delete();
            } else if (!temp.renameTo(target)) {
                throw new IOException("Unable to replace " + target);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
