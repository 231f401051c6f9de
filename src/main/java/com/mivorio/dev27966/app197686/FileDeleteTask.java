/*
 * Runs File.delete on the first path given to execute and hands the boolean it returns to the
 * Callback from onPostExecute.
 */
package com.mivorio.dev27966.app197686;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete returns false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
