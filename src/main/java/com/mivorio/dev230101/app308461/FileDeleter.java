/*
 * Reduces many deletions to one boolean, false if any file survives, and hands it to the callback
 * once the loop ends.
 */
package com.mivorio.dev230101.app308461;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a worker thread and tells its callback on the main
 * thread whether every one of them is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only while the file still exists, so a path that was already
            // gone counts as deleted; with no paths the result is true.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
