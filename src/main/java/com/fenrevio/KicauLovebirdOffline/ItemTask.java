package com.fenrevio.KicauLovebirdOffline;

import android.os.AsyncTask;

/**
 * A screen's track-info lookup: looks one item up off the main thread and hands the result to its
 * listener on the main thread. The screen keeps the running one so that cancelling dialog 3
 * cancels it; a cancelled task delivers nothing.
 */
public abstract class ItemTask<P, R> extends AsyncTask<P, Void, R>
{
    @SafeVarargs
    @Override
    protected final R doInBackground(P... items)
    {
        return load(items[0]);
    }

    /**
     * Runs on the worker thread; null when the item could not be looked up.
     */
    abstract R load(P item);
}
