/*
 * Adds executeCompat, which runs the task on the shared thread pool from Honeycomb on, so tasks
 * can overlap, and falls back to plain execute on older platforms.
 */
package com.taltero.mobile.core.common;

import android.os.AsyncTask;
import android.os.Build;

public abstract class CompatAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	@SuppressWarnings("unchecked")
	public final AsyncTask<Params, Progress, Result> executeCompat(final Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			return execute(params);
		}
	}
}
