/*
 * Holds the cache items of one cache file in insertion order, keyed by source URL. The public
 * accessors lock the instance. Setters create a missing item on demand, except on emptyMap, which
 * never stores anything. Status changes notify statusListener outside the lock. The map
 * round-trips through JSON and can absorb another map's missing items.
 */
package com.drarovik.melim;

import android.net.Uri;
import android.os.Environment;

import com.drarovik.melim.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

// The cache items of one cache file, keyed by source URI (thread-safe)
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean result);
    }

    // Stand-in while no cache is selected: reads as empty, ignores writes
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * These listener fields are volatile because setStatus reads statusListener after leaving the
     * lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;

    /**
     * The item map is accessed only while holding this instance's lock. LinkedHashMap keeps
     * insertion order, so toJson writes items in the order they were added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The item for url, created when missing (a throwaway one for emptyMap)
    private CacheItem itemFor(final String url) {
        // This runs only from methods that already hold the lock.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            if (this != emptyMap) {
                items.put(url, item);
            }
        }
        return item;
    }

    // A copy of the item, or CacheItem.empty() when missing
    public synchronized CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String url) {
        // A null url reports false instead of being looked up.
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(final String url) {
        final CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized void setCached(final String url, final boolean cached) {
        if (url != null) {
            itemFor(url).cached = cached;
        }
    }

    public synchronized CacheStatus getStatus(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public void setStatus(final String url, final CacheStatus status) {
        if (url == null || status == null) {
            return;
        }
        final boolean changed;
        synchronized (this) {
            final CacheItem item = itemFor(url);
            // For example, setting DOWNLOADED twice makes changed false on the second call, so the
            // listener is notified only once.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // this map does not run while holding it.
        final StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    // Saved play position
    public synchronized void setProgress(final String url, final int progress) {
        if (url != null) {
            itemFor(url).progress = progress;
        }
    }

    public synchronized String getFilePath(final String url) {
        final CacheItem item = items.get(url);
        // A missing item or a null path both read as "".
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setFilePath(final String url, final String path) {
        if (url != null) {
            // A null path is stored as "", matching what getFilePath returns for unknown items.
            itemFor(url).path = path != null ? path : "";
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Melim/cache").getAbsolutePath();
    }

    // A new unique file path in getDirectory(), with the URL's extension
    public String createFilePath(final String url) {
        String ext = "";
        final String segment = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (segment != null) {
            final int ix = segment.lastIndexOf('.');
            if (ix >= 0 && segment.substring(ix).matches("\\.[A-Za-z0-9]{1,8}")) {
                ext = segment.substring(ix).toLowerCase(Locale.US);
            }
        }
        // A random UUID names the file, so two downloads of the same URL get different paths.
        return new File(getDirectory(), UUID.randomUUID().toString() + ext).getAbsolutePath();
    }

    // Adds copies of the other map's items that this map lacks
    public void mergeFrom(final AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's items are copied under its own lock before this lock is taken, so the
        // two locks are never held together.
        final List<CacheItem> others = other.copyItems();
        synchronized (this) {
            if (this == emptyMap) {
                return;
            }
            for (final CacheItem item : others) {
                // Entries already present win; only keys this map lacks are added.
                if (!items.containsKey(item.filename)) {
                    items.put(item.filename, item);
                }
            }
        }
    }

    private synchronized List<CacheItem> copyItems() {
        final List<CacheItem> list = new ArrayList<>();
        for (final CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    // JSON form: {"items":[{"filename","cached","status","path","progress"}, ...]}
    public synchronized JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final CacheItem item : items.values()) {
            final JSONObject o = new JSONObject();
            o.put("filename", item.filename);
            o.put("cached", item.cached);
            o.put("status", item.status.name());
            o.put("path", item.path);
            o.put("progress", item.progress);
            array.put(o);
        }
        final JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    public static AudioCacheMap fromJson(final JSONObject json,
            final DeleteResultListener deleteListener) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(deleteListener);
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            final JSONObject o = array.getJSONObject(i);
            final CacheItem item = new CacheItem(o.getString("filename"));
            item.cached = o.optBoolean("cached");
            try {
                // An absent or unknown status name falls back to NONE instead of failing the whole
                // file.
                item.status = CacheStatus.valueOf(o.optString("status", "NONE"));
            }
            catch (IllegalArgumentException e) {
                item.status = CacheStatus.NONE;
            }
            // An absent path becomes "", an absent cached becomes false and an absent progress
            // becomes 0, while a missing filename throws.
            item.path = o.optString("path", "");
            item.progress = o.optInt("progress");
            // If two entries share a filename, the later one replaces the earlier.
            map.items.put(item.filename, item);
        }
        return map;
    }
}
