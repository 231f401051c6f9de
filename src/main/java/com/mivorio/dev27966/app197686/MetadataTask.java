/*
 * onPostExecute is final, so subclasses get the worker's result only through deliver, which is
 * where they call their listener.
 */
package com.mivorio.dev27966.app197686;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Its result goes to the listener on the main
 * thread; after cancel(true) nothing is delivered.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    @Override
    protected final void onPostExecute(Result result) {
        deliver(result);
    }

    protected abstract void deliver(Result result);
}
