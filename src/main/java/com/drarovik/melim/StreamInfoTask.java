/*
 * Fetches a live stream server's status page in the background, parses it and hands the result to
 * a listener. doInBackground derives the page address from the stream URL in the first parameter,
 * reads the body up to a size cap and passes it to StreamMetadata.parse. A non-200 reply, an
 * oversized body or any exception all yield StreamMetadata.empty(), so the listener always gets a
 * non-null value and can compare it with that shared instance. onPostExecute then calls the
 * listener on the main thread.
 */
package com.drarovik.melim;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the SHOUTcast v1 status page (/7.html) of a live stream's server. */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onStreamInfoReady(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    // The page is a line of text; more than this means the server sent something else (e.g. audio).
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;

    public StreamInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(final String... params) {
        HttpURLConnection connection = null;

        try {
            final URL streamUrl = new URL(params[0]);
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast servers refuse clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }

            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // The size is checked after each chunk is appended, so up to one buffer beyond
                    // the cap may be held before giving up, and a partial page is never parsed.
                    if (out.size() > MAX_PAGE_BYTES) {
                        return StreamMetadata.empty();
                    }
                }
                return StreamMetadata.parse(out.toString("UTF-8"));
            }
            finally {
                in.close();
            }
        }
        catch (final Exception e) {
            return StreamMetadata.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata result) {
        listener.onStreamInfoReady(result);
    }
}
