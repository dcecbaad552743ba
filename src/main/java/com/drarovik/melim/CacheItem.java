package com.drarovik.melim;

// One entry of an audio cache map, keyed by its source URI
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String filename = "";     // source URI
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";         // local file
    public int progress;             // saved play position (ms)

    public CacheItem() {
    }

    public CacheItem(final String filename) {
        this.filename = filename;
    }

    public CacheItem copy() {
        final CacheItem item = new CacheItem(filename);
        item.cached = cached;
        item.status = status;
        item.path = path;
        item.progress = progress;
        return item;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
