package com.mellazo.ahmeddeedat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already missing counts as deleted, so deleting twice still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback may be null.
        if (callback != null) callback.onResult(deleted);
    }
}
