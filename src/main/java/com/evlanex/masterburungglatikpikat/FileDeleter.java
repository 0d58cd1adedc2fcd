/*
 * Deletes the file at the first given path on AsyncTask's background thread, then tells the
 * callback on the main thread whether the file is gone.
 */
package com.evlanex.masterburungglatikpikat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and says whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A failed delete still reports true when the file is absent, for example because it was
        // already removed.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
