/*
 * Runs File.delete on the AsyncTask executor and passes its boolean result to the callback.
 */
package com.torvalin.dangdutorgenterbaik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the named file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filenames) {
        // Only filenames[0] is used; delete gives false for a missing file or a non-empty
        // directory, which the delete-failure test builds on purpose.
        return new File(filenames[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
