package com.drarovik.melim;

// What the playlist manager is doing, or last did.
public enum PlaylistManagerStatus {
    NONE,
    LOADING,
    LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
