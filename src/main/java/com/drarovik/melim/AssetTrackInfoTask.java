/*
 * Reads the tags of a track bundled as an asset in doInBackground. The resulting AudioItem goes to
 * the listener in onPostExecute, and on any failure the listener gets null.
 */
package com.drarovik.melim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled track. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further arguments are ignored.
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An asset can sit inside a larger file, so the start offset and length confine the
            // retriever to the track's own bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (final Exception e) {
            // Any failure, including one inside readTags, yields null, and that null still reaches
            // the listener.
            return null;
        }
        finally {
            // Both clean-ups run on success and on failure. Each is guarded separately, so a
            // failed close does not skip the release.
            try {
                afd.close();
            }
            catch (final Exception e) {
                // Nothing to do.
            }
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
