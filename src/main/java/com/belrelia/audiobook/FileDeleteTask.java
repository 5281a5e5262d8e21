package com.belrelia.audiobook;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all, the task reports success.
        boolean success = true;
        for (String path : paths) {
            // delete() also returns false for a path that does not exist, so a file that is
            // already gone counts as a failure.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // This runs on the main thread. The task holds the listener until it finishes.
        listener.onDeleted(success);
    }
}
