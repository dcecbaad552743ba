/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.drarovik.melim;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports whether it is gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // No paths gives false; otherwise every path must end up absent.
        boolean result = paths.length > 0;
        for (final String path : paths) {
            final File file = new File(path);
            // A file that was already missing counts as success: delete returns false, but exists
            // is also false.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // A null callback simply drops the result.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
