package com.belrelia.audiobook;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file: a CacheItem per episode URI, least recently used first. When it
 * holds more than its capacity, the least recently used entry is dropped; if that entry's file was
 * downloaded, the map first deletes the file and reports the deletion to its DeleteListener.
 * Saved as text, one entry a line: URI, file name, status, downloaded, position, tab-separated.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * A map that keeps no entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public CacheSnapshot.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * The true argument selects access order: each get or put moves the entry to the end, so
     * iteration and save run from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items
            = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after each put and removes at most the eldest entry. A false result keeps
            // it, so size can exceed capacity while a downloaded file is being deleted.
            return size() > capacity && release(eldest.getKey(), eldest.getValue());
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Tells whether an entry pushed out by the capacity may go now. A downloaded file is deleted
     * first; its entry stays, marked deleting, until the deletion is done.
     */
    private boolean release(final String key, final CacheItem item) {
        // An entry that is already deleting stays until its task removes it, so its file is never
        // deleted twice.
        if (item.deleting) {
            return false;
        }
        final String path = pathOf(item);
        if (!item.downloaded || path.length() == 0 || !new File(path).exists()) {
            return true;
        }
        // Set before the task starts, so later puts that reach this entry do not start a second
        // deletion.
        item.deleting = true;
        new FileDeleteTask(success -> {
            // The entry is removed only if the key still maps to this same item. An entry that
            // merge has replaced in the meantime is kept.
            synchronized (AudioCacheMap.this) {
                if (items.get(key) == item) {
                    items.remove(key);
                }
            }
            // The listener is read once into a local, so one that is cleared between the check and
            // the call is never invoked.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, path, success);
            }
        }).execute(path);
        return false;
    }

    /**
     * The app's download folder, Android/data/com.belrelia.audiobook/files/cache on the external
     * storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belrelia.audiobook/files/cache").getPath();
    }

    /**
     * A file name for the download of fromUri: its last path segment, made unique by the URI's
     * hash.
     */
    public String createName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        // Example: a hash of 0x1a2b3c4d and a segment of "ep 1.mp3" give "1a2b3c4d_ep_1.mp3".
        // Anything other than a letter, digit, dot, underscore or hyphen becomes an underscore.
        return Integer.toHexString(fromUri.hashCode()) + "_"
                + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private String pathOf(CacheItem item) {
        // An entry without a file name has the path "", which release and getPath treat as having
        // no file.
        if (item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A put may evict the eldest entry. On EMPTY (capacity 0) the new entry is not
            // downloaded, so it is dropped at once.
            items.put(key, item);
        }
        return item;
    }

    /**
     * The entry of fromUri, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem get(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The listener is called outside the lock, and only when the status actually changed.
     */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        CacheSnapshot.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread may see the new progress before the
     * new status.
     */
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized String getName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setName(String fromUri, String name) {
        obtain(fromUri).fileName = name;
    }

    /**
     * Full path of the downloaded file of fromUri, or "" when it has no file name.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? pathOf(item) : "";
    }

    /**
     * Takes in every entry of other; where both hold a URI, other's entry is kept.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under other's lock and then put under this lock, so the two locks
        // are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared with other, not copied. Each put makes the
                // entry most recently used and may evict this map's eldest entry.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries to file, replacing it only once the whole map is written.
     */
    public void save(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            Writer writer = new OutputStreamWriter(out, UTF_8);
            // The lock covers only the iteration. A change made after it is missing from the file
            // until the next save.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name()
                            + "\t" + item.downloaded + "\t" + item.progress + "\n");
                }
            }
            writer.flush();
            // Until finishWrite, readers of the file still see the previous version. On failure,
            // failWrite leaves that version in place.
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(File file) throws IOException {
        // A loaded map has the default capacity and no listeners; callers set the ones they need.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new AtomicFile(file).openRead(), UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an empty file name still yields
                // five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[2]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache entry: " + line, e);
                }
                // Never throws: anything other than "true" in any case reads as false.
                item.downloaded = Boolean.parseBoolean(fields[3]);
                // Each put goes through removeEldestEntry. A file with more lines than the
                // capacity therefore loses its oldest entries while loading, and the file of a
                // downloaded one is deleted.
                map.items.put(fields[0], item);
            }
        }
        return map;
    }
}
