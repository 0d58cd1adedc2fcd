package com.evlanex.masterburungglatikpikat;

import android.os.AsyncTask;

/**
 * A background load whose result goes to a callback on the main thread, unless it was cancelled.
 */
public abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
