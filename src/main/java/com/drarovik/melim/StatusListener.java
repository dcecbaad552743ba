package com.drarovik.melim;

// Told when the cache status of an item changes
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
