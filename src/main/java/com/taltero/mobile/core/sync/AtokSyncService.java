/*
 * Runs login and sync work on one background thread and keeps an auto sync timer on the service's
 * Handler. authenticate and synchronize queue tasks on a single-thread executor, so at most one
 * runs at a time. Each result reaches the caller's SyncCallback through that callback's Handler.
 * The syncing flag covers a sync from queueing to completion; while it is set, scheduleAutoSync
 * posts nothing. When the timer fires, runAutoSync checks the account, settings and network, then
 * either syncs or schedules a 30-minute retry.
 */
package com.taltero.mobile.core.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.DictionaryHandle;
import com.taltero.mobile.core.common.LogFileWriter;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.NetworkUtils;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同期処理の実行と自動同期のスケジュールを行うサービス。
 */
public final class AtokSyncService extends Service {

	private static LogFileWriter logger = null;
	
	/**
	 * Listeners are held weakly, so one no longer referenced elsewhere drops out without
	 * removeListener. Cleared entries are pruned by addListener and removeListener.
	 */
	private final LinkedList<WeakReference<SyncListener>> listeners = 
			new LinkedList<WeakReference<SyncListener>>();
	
	/**
	 * 同期処理の開始・終了イベントを受け取るリスナー。
	 */
	interface SyncListener {
		
		/**
		 * 同期処理の開始イベントのコールバック。
		 *
		 * この通知ののち、必ず {@link #onSyncEnded()} の通知が行われる。
		 */
		void onSyncStarted();
		
		/**
		 * 同期処理の終了イベントのコールバック。
		 * 
		 * 同期処理が途中で失敗した場合も通知される。
		 * メインスレッドから呼ばれる。
		 */
		void onSyncEnded();
	}
	
	private Handler handler;
	
	/**
	 * Declared volatile because it is written on the calling thread and on the worker thread, and
	 * isSyncing may read it from any thread.
	 */
	private volatile boolean syncing;
	private ExecutorService executor;
	private final LocalBinder binder = new LocalBinder();
	
	public final class LocalBinder extends Binder {
		public AtokSyncService getService() {
			return AtokSyncService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The Handler binds to the looper of the thread running onCreate. Every method that posts
		// or removes autoSyncRunnable needs onCreate to have run first.
		handler = new Handler();
		executor = Executors.newSingleThreadExecutor();
		
		// アカウント連携済みで自動同期が有効な場合のみスケジュールする。
		if (SyncPreferences.hasJustAccount() &&
				SyncPreferences.isAutoSyncEnabled()) {
			scheduleAutoSync();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
		// The pending timer is removed first so it cannot fire against a shut-down executor.
		// shutdownNow also interrupts a running task.
		handler.removeCallbacks(autoSyncRunnable);
		try {
			executor.shutdownNow();
		} catch (Exception e) {
			LogGuard.checkObjectThrowableDebug(
					AtokSyncService.class.getSimpleName(),
					"ExecutorService#shutdownNow() was failed.",
					e);
		}
		super.onDestroy();
	}
	
	/**
	 * 認証を行います。
	 * 
	 * <p>
	 * {@code callback} の {@link android.os.Handler} を通じて結果を通知します。
	 * </p>
	 * 
	 * @param callback
	 *            結果を返す {@link SyncCallback}
	 */
	void authenticate(SyncCallback callback, String username, String password) {
		// The pending timer is cancelled and not rearmed here; it stays off until scheduleAutoSync
		// is called again.
		handler.removeCallbacks(autoSyncRunnable);
		final ResultDispatcher dispatcher = new ResultDispatcher(callback);
		executor.submit(new Callable<SyncError>() {
			@Override
			public SyncError call() {
				return doAuthenticate();
			}
			
			public SyncError doAuthenticate() {
				SyncError result = null;
				try {
					result = SyncRunner.runLogin(username, password);
				} catch (Exception e) {
					LogGuard.checkObjectThrowableDebug(
							AtokSyncService.class.getSimpleName(),
							"authenticate() was failed.", e);
				} finally {
					// An exception or a null result is reported as the code 4 error, so the
					// callback always receives a non-null result.
					if (result == null) {
						result = SyncError.fromCode(4);
					}
					dispatcher.dispatch(result);
				    Thread.interrupted();
				}
				return result;
			}
		});
	}

	/**
	 * 同期処理を行います。
	 * 
	 * <p>
	 * {@code callback} の {@link android.os.Handler} を通じて結果を通知します。
	 * </p>
	 * 
	 * @param callback
	 *            結果を返す {@link SyncCallback}
	 */
	void synchronize(final SyncCallback callback) {
		// The flag is set on the caller's thread before queueing. This lets isSyncing and
		// scheduleAutoSync see the sync as running even while it waits behind another task.
		syncing = true;
	    handler.removeCallbacks(autoSyncRunnable);
		notifySyncStarted();
		final ResultDispatcher dispatcher = new ResultDispatcher(callback);
		executor.submit(new Callable<SyncError>() {
			@Override
			public SyncError call() {
				return doSynchronize();
			}
			
			public SyncError doSynchronize() {
				SyncError result = null;
				try {
					result = SyncRunner.runSync();
				} catch (Exception e) {
					LogGuard.checkObjectThrowableDebug(AtokSyncService.class.getSimpleName(),
						"synchronize() was failed.", e);
				} finally {
					syncing = false;
					if (result == null) {
						result = SyncError.fromCode(4);
					}
					
					// The completion time is recorded for every outcome, so the next auto sync is
					// timed from now. The last sync date is set only when shouldRetry accepts the
					// result. The retry flag is cleared so the next interval is the configured
					// one.
					long currentTime = System.currentTimeMillis();
					SyncPreferences.setLastSyncCompleteDate(currentTime);
					if (shouldRetry(result)) {
						SyncPreferences.setLastSyncDate(currentTime);
					}
					SyncPreferences.setRetryRequested(false);
					dispatcher.dispatch(result);
					// Listener notification and rescheduling run on the service Handler after
					// syncing was cleared above, so scheduleAutoSync is not blocked by it.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
						    notifySyncEnded();
						    scheduleAutoSync();
						}
					});
				}
				return result;
			}
		});
	}
	
	/**
	 * マージ後処理を行う。
	 * 
	 * @param success マージに成功したかどうか。
	 */
	void afterSync(boolean success) {
		handler.removeCallbacks(autoSyncRunnable);
		// Sync is disabled in preferences for every outcome. Only on success is the user
		// dictionary cleared and re-synced, and the inner word count is reset to 0 only when
		// runSync returns true.
		SyncPreferences.disableSync();
		if (success) {
			DictionaryHandle dictionary = AtokEngine.getDictionary(getApplicationContext());
			dictionary.clearUserDictionary();
			if (dictionary.runSync(dictionary.getName())) {
				SyncPreferences.setInnerWordCount(0);
			}
		}
	}
	
	void addListener(SyncListener listener) {
		int size = listeners.size();
		boolean find = false;
		// The loop walks backward so removing a cleared entry does not shift indexes still to be
		// visited. The listener is appended only if no live entry equals it, so duplicates are
		// ignored.
		for (int i = size - 1; i>=0; --i) {
			WeakReference<SyncListener> ref = listeners.get(i);
			SyncListener l = ref.get();
			if (l == null) {
				listeners.remove(i);
				continue;
			}
			if (l.equals(listener)) {
				find = true;
			}
		}
		if (!find) {
			listeners.add(new WeakReference<SyncListener>(listener));
		}
	}
	
	void removeListener(SyncListener listener) {
		for (int i = listeners.size() - 1; i>=0; --i) {
			WeakReference<SyncListener> ref = listeners.get(i);
			SyncListener l = ref.get();
			if (l == null) {
				listeners.remove(i);
				continue;
			}
			if (l.equals(listener)) {
				listeners.remove(i);
			}
		}
	}
	
	/**
	 * 同期処理が進行中かどうか。
	 * 
	 * このメソッドは任意のスレッドから呼び出しできる。
	 * @return 同期処理が進行中であれば {@code true}
	 */
	boolean isSyncing() {
		return syncing;
	}
	
	static final class ResultDispatcher {
		private final WeakReference<SyncCallback> listenerRef;
		private final Handler handler;
		
		/**
		 * The callback's Handler is read once here. If it is null, dispatch posts nothing. A
		 * callback collected before the post runs gets no result.
		 */
		ResultDispatcher(SyncCallback listener) {
			assert listener != null;
			listenerRef = new WeakReference<SyncCallback>(listener);
			handler = listener.getHandler();
		}
		
		void dispatch(final SyncError result) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						SyncCallback target = listenerRef.get();
						if (target != null) target.onSyncResult(result);
					}
				});
			}
		}
		
	}
	
	private Runnable autoSyncRunnable = new Runnable() {
		
		@Override
		public void run() {
			runAutoSync();
		}
	};
	
	/**
	 * Handles auto sync results. synchronize also posts scheduleAutoSync, but each call first
	 * removes the pending runnable, so only one stays queued.
	 */
	private SyncCallback resultListener = new SyncCallback() {

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void onSyncResult(SyncError result) {
			// Failure details are fetched with argument 3, and a notification appears only when
			// the message is non-empty. Log lines are written only when logger is set. The timer
			// is rearmed for every result.
			if (result.isFailed()) {
				SyncError.MessageData md = result.getMessageData(3);
				if (md.message.length() > 0) {
					SyncDialogs.showSyncNotification(getApplicationContext(), md);
				}
				if (logger != null) {
					logger.log("Anto sync was failed.");
					String logText = result.getLogText();
					if (logText != null && logText.length() > 0) {
						logger.log(logText);
					}
				}
			}
			if (logger != null && result.isSucceeded()) {
				logger.log("Auto sync was succeed.");
			}
			
			scheduleAutoSync();
		}
	};
	
	/**
	 * 最終同期日時を更新すべき結果の場合に {@code true} を返す。
	 * 
	 * @param error 同期ステータス
	 * @return 成功または特定のエラーの場合に {@code true}
	 */
	private static boolean shouldRetry(SyncError error) {
		// Decides whether the last sync date is updated: true on success, or when the error
		// matches either of the two code pairs.
		return error.isSucceeded()
				|| error.matches(2, 2)
				|| error.matches(2, 650);
	}

	/**
	 * 自動同期のタイマーをリセットするためのメソッド。
	 * 
	 * 設定で自動同期がオンになっているときにのみ有効。
	 * 同期処理中は何もしない。
	 */
	public void scheduleAutoSync() {
		handler.removeCallbacks(autoSyncRunnable);
		// Nothing is scheduled while a sync runs, after onDestroy has shut down the executor, or
		// unless an account is linked and auto sync is on. Because the runnable was already
		// removed above, such a call also cancels the timer.
		if (!syncing && !executor.isShutdown() && SyncPreferences.hasJustAccount() &&
				SyncPreferences.isAutoSyncEnabled()) {
			long interval;
			if (SyncPreferences.isRetryRequested()) {
				// The retry interval is 30 minutes (1,800,000 ms) instead of the configured one.
				interval = 30*1000*60;
			} else {
				interval = SyncPreferences.getSyncIntervalSeconds() * 1000;
			}
			long lastSyncTime = SyncPreferences.getLastSyncCompleteDate();
			long delayTime;
			if (lastSyncTime != -1) {
				// For example, with a 3600 s interval (3,600,000 ms) and a completion 1,000,000 ms
				// ago, the delay is 2,600,000 ms. A past due time becomes 0. A delay longer than
				// the interval, as when the stored time lies ahead of the clock, also becomes 0.
				delayTime = lastSyncTime + interval - System.currentTimeMillis();
				// 予定時刻を過ぎている場合、すぐに同期を行う
				if (delayTime < 0) {
					delayTime = 0;
				}
				// 待ち時間が同期間隔より長い場合、すぐに同期を行う
				else if (delayTime > interval) {
					delayTime = 0;
				}
			} else {
				// 同期未実行の場合、すぐに同期を行う
				delayTime = 0;
			}
			handler.postDelayed(autoSyncRunnable, delayTime);
			if (logger != null) {
				long s = delayTime/1000;
				logger.log("Auto sync was scheduled. (delay : " + String.format(Locale.US, "%1$,3d", s) + " sec)");
			}
		}
	}
	
	/**
	 * Called by the IME when input starts; an auto sync that is due then runs.
	 */
	public void onInputStarted() {
		scheduleAutoSync();
	}
	
	private void scheduleRetry() {
		SyncPreferences.setRetryRequested(true);
		// Setting the completion time to now makes the retry fire 30 minutes after this call.
		SyncPreferences.setLastSyncCompleteDate(System.currentTimeMillis());
		scheduleAutoSync();
		if (logger != null) {
			logger.log("Retrying auto receive was scheduled.");
		}
	}
	
	private void runAutoSync() {
		Context context = getApplicationContext();
		
		// マージ処理未実行であること。
		// justアカウントと連携済みであること
		// キャンセルなどにより、処理の途中に状態が変わることがあるため。
		boolean shouldRetry = (syncing || !SyncPreferences.hasJustAccount() ||
				!SyncPreferences.isAutoSyncEnabled());
		// The state is checked again because it may have changed between scheduling and firing. In
		// that case nothing is rescheduled.
		if (shouldRetry) {
			return;
		}
		
		// どのような理由によるものであっても、ネットワーク未接続の場合は、リトライ
		boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
		if (!networkAvailable) {
			scheduleRetry();
			return;
		}
		
		// Wi-Fi未接続の場合。
		// Wi-Fiのみの場合は、リトライ
		if (SyncPreferences.isWifiOnlySync() && !NetworkUtils.isWifiConnected(context)) {
			scheduleRetry();
			return;
		}
		
		// 以下の場合は、マージ処理の実行可能
		// ネットワーク接続あり
		// 1) Wi-Fiのみにチェックが入っていないが、ネットワークに接続中
		// 2) Wi-Fiのみにチェックが入っており、Wi-Fiへの接続あり
		
		// マージ処理を実施
		synchronize(resultListener);
	}
	
	private void notifySyncStarted() {
		List<WeakReference<SyncListener>> list = listeners;
		// The size is read once before the loop. Cleared references are skipped here, not removed.
		for (int i=0, size = list.size();i<size;++i) {
			SyncListener l = list.get(i).get();
			if (l != null) {
				l.onSyncStarted();
			}
		}
	}

	private void notifySyncEnded() {
		List<WeakReference<SyncListener>> list = listeners;
		for (int i=0, size = list.size();i<size;++i) {
			SyncListener l = list.get(i).get();
			if (l != null) {
				l.onSyncEnded();
			}
		}
	}
}
