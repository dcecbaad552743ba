package com.drarovik.melim;

// What a cache offers to its users
public interface AudioCacheApi {
    /**
     * The one request a user of the cache can make: fetch the file at url.
     */
    boolean downloadFile(String url);
}
