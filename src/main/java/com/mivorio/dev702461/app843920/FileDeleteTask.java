/*
 * Deletes one file on an AsyncTask worker thread and hands File.delete's result to a listener on
 * the main thread.
 */
package com.mivorio.dev702461.app843920;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file does not exist or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener is called unchecked, so it must not be null.
        listener.onDeleteFinished(success);
    }
}
