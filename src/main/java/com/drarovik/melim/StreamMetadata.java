package com.drarovik.melim;

import java.util.Locale;

/** What a SHOUTcast v1 server tells about its stream on /7.html. */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance that stands for "nothing known". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html page, whose body holds: current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate, song title (which may hold commas).
     * Returns {@link #empty()} when the page is malformed.
     */
    public static StreamMetadata parse(final String html) {
        if (html == null) {
            return EMPTY;
        }

        final String lower = html.toLowerCase(Locale.US);
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag == -1) {
            return EMPTY;
        }
        final int start = lower.indexOf('>', bodyTag);
        if (start == -1) {
            return EMPTY;
        }
        int end = lower.indexOf("</body>", start);
        if (end == -1) {
            end = html.length();
        }

        final String[] parts = html.substring(start + 1, end).split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }

        final StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        }
        catch (final NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = parts[6].trim();
        return metadata;
    }
}
