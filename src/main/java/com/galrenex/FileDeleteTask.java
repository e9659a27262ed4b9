package com.galrenex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its DeleteCallback on the main thread whether
 * the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
