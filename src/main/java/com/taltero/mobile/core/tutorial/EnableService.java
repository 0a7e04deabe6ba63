/*
 * Service that, once created, polls every 300 ms on a background task until this package's input
 * method is reported as enabled, giving up after five minutes or on interruption. When the polling
 * ends it reopens TutorialActivity in a new task, but only if the input method is enabled by then,
 * and in every case it stops itself.
 */
package com.taltero.mobile.core.tutorial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.taltero.mobile.core.common.CompatAsyncTask;

public class EnableService extends Service {

	/**
	 * Written on the main thread in onCreate and read on the polling thread, hence volatile; it
	 * must be set before the task is started.
	 */
	private volatile long startTime;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startTime = System.currentTimeMillis();
		new WaitForEnableTask().executeCompat();
	}

	private final class WaitForEnableTask extends CompatAsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			awaitEnabled(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (TutorialActivity.isImeEnabled(getApplicationContext())) {
				Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
			}
			stopSelf();
		}

		private void awaitEnabled(Context context) {
			while (!TutorialActivity.isImeEnabled(context)) {
				try {
					Thread.sleep(300);
					// 1000 * 60 * 5 ms is five minutes, measured from onCreate.
					if (System.currentTimeMillis() - startTime >= (1000 * 60 * 5)) {
						break;
					}
				} catch (InterruptedException ignore) {
					break;
				}
			}
		}
	}
}
