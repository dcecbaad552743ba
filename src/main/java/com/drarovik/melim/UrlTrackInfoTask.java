/*
 * Reads a remote track's tags in the background with MediaMetadataRetriever and readTags, then
 * hands them to the listener on the main thread; the listener gets null both when the source has
 * no tags and when opening or reading it fails.
 */
package com.drarovik.melim;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote track. */
public class UrlTrackInfoTask extends TrackInfoTask<String, AudioItem> {

    private final TrackInfoTask.Listener listener;

    public UrlTrackInfoTask(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(final String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (final Exception e) {
            return null;
        }
        finally {
            // Caught separately so that a failing release cannot replace the value already being
            // returned.
            try {
                retriever.release();
            }
            catch (final Exception e) {
                // Nothing to do.
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioItem result) {
        listener.onTrackInfoReady(result);
    }
}
