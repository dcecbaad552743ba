package com.drarovik.melim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background task that reads what is known about a track. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfoReady(AudioItem tags);
    }

    /** The tags of the retriever's source, or null when it holds none. */
    static AudioItem readTags(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if (title == null && artist == null && album == null && year == null) {
            // No tags: the caller shows the playlist's item instead.
            return null;
        }

        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = title;
        final AudioItem tags = builder.build();
        tags.artist = artist;
        tags.album = album;
        tags.year = year;
        return tags;
    }
}
