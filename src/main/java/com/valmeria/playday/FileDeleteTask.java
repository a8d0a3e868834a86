/*
 * Deletes the first path given to execute on the AsyncTask worker, then passes the boolean to the
 * callback on the main thread.
 */
package com.valmeria.playday;

import android.os.AsyncTask;

import java.io.File;

/**
 * The {@code FileDeleteTask} class deletes a file off the main thread and reports the result on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told the result of the delete.
     */
    public interface Callback
    {
        void onResult(boolean success);
    }

    /**
     * The callback to tell.
     */
    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Any extra paths are ignored; a missing file gives false, not an exception.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
