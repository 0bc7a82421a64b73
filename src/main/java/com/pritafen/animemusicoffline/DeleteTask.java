package com.pritafen.animemusicoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the listener hears on the main thread whether every
 * one of them is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteTaskListener {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteTaskListener listener;

    public DeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // This keeps going after a failure, so every path still gets its try.
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted; only an existing file that fails to
            // delete makes the result false.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleteFinished(deleted);
        }
    }
}
