/*
 * A bound Android service that runs cloud login, content-list fetches, full receives and
 * local-store reads and saves one at a time on a single-thread executor, and hands each result to
 * the caller's listener through that listener's own Handler. A full receive chains authentication,
 * content fetch and update application, reports its stage to the shared FeedListeners, then
 * records the completion time and posts follow-up messages to MessageHandler, which shows
 * notifications and schedules the next automatic receive. The volatile receiving flag,
 * cloudSession, authClient and the contentMap cache are shared between the main thread and the
 * executor thread. ensureActive-guarded calls require onCreate to have run and onDestroy not yet.
 */
package com.taltero.mobile.core.feed;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.taltero.mobile.core.cloud.CloudAuthClient;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudToken;
import com.taltero.mobile.core.common.LogFileWriter;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.feed.contents.ContentUpdater;
import com.taltero.mobile.core.feed.contents.Content;
import com.taltero.mobile.core.feed.contents.ContentsLoader;
import com.taltero.mobile.core.feed.contents.ContentsResult;
import com.taltero.mobile.core.feed.contents.FeedListener;
import com.taltero.mobile.core.feed.contents.FeedListeners;
import com.taltero.mobile.core.feed.contents.FeedPreferences;
import com.taltero.mobile.core.feed.contents.FeedStatus;
import com.taltero.mobile.core.feed.contents.FeedStore;
import com.taltero.mobile.core.feed.contents.FeedUpdate;
import com.taltero.mobile.core.feed.contents.ItemList;
import com.taltero.mobile.core.feed.contents.MergedContent;
import com.taltero.mobile.core.feed.contents.NetworkResult;
import com.taltero.mobile.core.feed.contents.ResultListener;
import com.taltero.mobile.core.feed.contents.StatusCodes;
import com.taltero.mobile.core.feed.contents.Updater;
import com.taltero.mobile.core.feed.contents.UpdaterFactory;
import com.taltero.mobile.core.feed.contents.WordsResult;
import com.taltero.mobile.core.feed.xml.CloudSessionManager;
import com.taltero.mobile.core.feed.xml.FeedItem;
import com.taltero.mobile.core.net.NetworkUtils;
import com.taltero.mobile.core.net.Tuple;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class KeywordExpressService extends Service {
  private static final String betaTag;
  /**
   * Every use checks this for null before logging, so all log output is optional.
   */
  private static LogFileWriter logger;

  static {
    betaTag = "";
    logger = null;
  }

  interface ServiceCallback extends ResultListener<NetworkResult> {
  }

  interface ContentsCallback extends ResultListener<ContentsResult> {
  }

  /**
   * Loads the merged content list and, on success, caches each Content by uid in contentMap.
   * submitFeedFetch runs it with a callback; ReceiveTask calls fetch directly on the executor
   * thread with a null callback, so nothing is posted.
   */
  private final class FeedFetchTask implements Callable<ContentsResult> {
    /**
     * Cleared once fetch ends, so a task can deliver its callback at most once.
     */
    private volatile ContentsCallback callback;

    FeedFetchTask(ContentsCallback callback) {
      this.callback = callback;
    }

    @Override
    public ContentsResult call() {
      return fetch();
    }

    public ContentsResult fetch() {
      try {
        ContentsResult result = null;
        try {
          ContentsLoader loader = new ContentsLoader();
          // An empty stored session selects the "ATOKAndroid02/GP" account key, otherwise
          // "ATOKAndroid01"; authenticate and onCreate apply the same rule.
          if (FeedPreferences.create(KeywordExpressService.this).getJsSession().length()
              == 0) {
            cloudSession.setAccountKey("ATOKAndroid02/GP");
          } else {
            cloudSession.setAccountKey("ATOKAndroid01");
          }
          result = loader.load(cloudSession, KeywordExpressService.this);
          if (result.isSuccess()) {
            storeContentMap(result.items);
          }
        } finally {
          if (result == null) {
            result = new ContentsResult(3);
          }

          if (callback != null) {
            postResult(result, callback);
          }
        }
        return result;
      } finally {
        callback = null;
      }
    }

    /**
     * Builds a fresh map and replaces the field reference in one assignment, so readers never see
     * a half-filled map. Null contents are skipped; for a duplicate uid the later item wins.
     */
    private void storeContentMap(List<MergedContent> items) {
      HashMap<String, Content> map = new HashMap<String, Content>();
      for (MergedContent mc : items) {
        Content c = mc.getContent();
        if (c != null) {
          map.put(c.getUid(), c);
        }
      }
      contentMap = map;
    }
  }

  /**
   * Logs in with the given user and token and keeps the returned credentials in cloudSession. It
   * then saves the user and new session and enables the feed on success, or clears stored
   * credentials on failure. The result is always posted, so callback must be non-null, as
   * postResult dereferences it.
   */
  private final class AuthTask implements Callable<NetworkResult> {
    private final String userId;
    private final String token;
    private final ServiceCallback callback;

    AuthTask(String userId, String token, ServiceCallback callback) {
      this.userId = userId;
      this.token = token;

      this.callback = callback;
    }

    @Override
    public NetworkResult call() {
      return login();
    }

    public NetworkResult login() {
      NetworkResult result = null;
      try {
        Tuple res = authClient
            .loginWithSerial(userId, token, String.valueOf(6143478201L));
        cloudSession.setAccountKey("ATOKAndroid02/GP");

        // The second element is treated as a CloudToken only when the returned code is 0.
        if ((Integer) res.first == 0) {
          cloudSession.setCredentials(((CloudToken) res.second).getUserName(),
              ((CloudToken) res.second).getToken());
        }

        result = new NetworkResult(StatusCodes.mapKind((Integer) res.first));
      } finally {
        if (result == null) {
          result = new NetworkResult(100);
        }

        FeedPreferences fp = FeedPreferences.create(KeywordExpressService.this);
        if (result.isSuccess()) {
          Tuple acctRes = cloudSession.fetchAccount();
          fp.edit().setJsUser(userId).setJsSessionNew(((FeedItem) acctRes.second).getValue())
              .enable().commit();
        } else {
          fp.edit().clearCredentials().commit();
        }
        postResult(result, callback);
      }
      return result;
    }
  }

  /**
   * Runs a full receive. retryOnFail is true for automatic receives from autoReceive and false for
   * submitReceive; only in the true case does a failure post an error notification. state records
   * the stage (1 authenticate, 2 fetch, 3 apply) so a failure status names where it stopped.
   */
  private final class ReceiveTask implements Callable<FeedStatus> {
    private final boolean retryOnFail;
    private volatile int state;

    ReceiveTask(boolean retryOnFail) {
      this.retryOnFail = retryOnFail;
    }

    @Override
    public FeedStatus call() {
      return receive();
    }

    public FeedStatus receive() {
      FeedStatus feedStatus = null;
      // While this is true, the fetch, read and receive submit methods return null, and
      // scheduleAutoReceive and autoReceive do nothing.
      receiving = true;
      state = 1;

      ContentsResult result = null;
      try {
        listeners.notifyEditingChanged(retryOnFail);

        // Each early return assigns feedStatus first, so the finally block reports that status
        // rather than a generic failure.
        NetworkResult authResult = authenticate();
        if (!authResult.isSuccess()) {
          feedStatus = FeedStatus.ofSnapshot(authResult, retryOnFail);
          return feedStatus;
        }

        result = fetchContents();
        if (!result.isSuccess()) {
          feedStatus = FeedStatus.ofItems(result, retryOnFail);
          return feedStatus;
        }

        feedStatus = FeedStatus.ofResult(applyUpdates(result.items), retryOnFail);
        return feedStatus;
      } catch (Exception ex) {
        LogGuard.checkObjectThrowableDebug("Express Agent", "receive() was failed.", ex);
        feedStatus = new FeedStatus(state, 3, retryOnFail);
        return feedStatus;
      } finally {
        // Cleared before MSG_SCHEDULE_RECEIVE is sent; otherwise scheduleAutoReceive would see a
        // receive in progress and schedule nothing.
        receiving = false;
        if (feedStatus == null) {
          feedStatus = new FeedStatus(state, 3, retryOnFail);
        }

        // A critical error turns automatic receiving off
        if (feedStatus.kind == 500) {
          FeedPreferences fp = FeedPreferences.create(KeywordExpressService.this);
          if (fp.isAutoEnabled()) {
            fp.edit().setAuto(false).commit();
          }
        }

        // Stores the completion time and clears the retry request, so the next schedule counts a
        // full interval from now.
        markReceived(feedStatus.isSuccess());
        listeners.notifyResult(feedStatus);

        if (logger != null) {
          if (feedStatus.isSuccess()) {
            logger.log("Auto receive was succeed.");
          } else {
            logger.log("Auto receive was failed (" + feedStatus.code + ").");
          }
        }

        // These messages are handled by MessageHandler on the thread that created it, not on the
        // executor thread.
        if (retryOnFail && !feedStatus.isSuccess()) {
          handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_NOTIFY_ERROR,
              feedStatus.kind, 0), 1L);
        }
        if (result != null && result.hasDeletedItem()) {
          handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_NOTIFY_DELETION), 1L);
        }
        if (feedStatus.isFirstItemValid() && FeedPreferences
            .create(KeywordExpressService.this).isNotifyOnResult()) {
          handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_NOTIFY_GENRES), 1L);
        }
        // Sent after every receive, successful or not, so automatic receiving keeps its schedule.
        handler.sendEmptyMessage(MessageHandler.MSG_SCHEDULE_RECEIVE);
      }
    }

    /**
     * Has two paths chosen by the stored session. When it is empty, the path logs in with the
     * stored user and new-session value and takes refreshed credentials on code 0. Otherwise it
     * sets the stored credentials and checks the user's status, mapped with mapCategory. Code 101
     * from either path is reported as 104.
     */
    private NetworkResult authenticate() {
      NetworkResult result = null;
      state = 1;
      listeners.notifyStatus(state);

      try {
        FeedPreferences fp = FeedPreferences.create(KeywordExpressService.this);
        String user = fp.getJsUser();
        String auth = fp.getJsSession();

        int code;

        if (auth.length() == 0) {
          cloudSession.setAccountKey("ATOKAndroid02/GP");
          String session = fp.getJsSessionNew();
          cloudSession.setCredentials(user, session);

          Tuple res = authClient.loginWithToken(user, session);
          if ((Integer) res.first == 0) {
            cloudSession.setCredentials(((CloudToken) res.second).getUserName(),
                ((CloudToken) res.second).getToken());
          }
          code = StatusCodes.mapKind((Integer) res.first);
        } else {
          cloudSession.setAccountKey("ATOKAndroid01");
          cloudSession.setCredentials(user, auth);

          code = StatusCodes.mapCategory(cloudSession.checkStatus(user));
        }

        if (code == 101) {
          code = 104;
        }
        result = new NetworkResult(code);
        return result;
      } finally {
        if (result == null) {
          result = new NetworkResult(100);
        }

        if (result.isSuccess()) {
          Tuple acctRes = cloudSession.fetchAccount();
          if ("ATOKAndroid02/GP".equals(cloudSession.getAccountKey())) {
            FeedPreferences.create(KeywordExpressService.this).edit()
                .setJsSessionNew(((FeedItem) acctRes.second).getValue()).commit();
          } else {
            FeedPreferences.create(KeywordExpressService.this).edit()
                .setJsSession(((FeedItem) acctRes.second).getValue()).commit();
          }
        } else {
          if (result.isAuthError()) {
            FeedPreferences.create(KeywordExpressService.this).edit().disable(false).commit();
          }
        }
      }
    }

    /**
     * Runs the fetch inline on the current executor thread; a second submit would wait behind this
     * task on the single thread.
     */
    private ContentsResult fetchContents() {
      state = 2;
      listeners.notifyStatus(state);

      FeedFetchTask task = new FeedFetchTask(null);
      return task.fetch();
    }

    /**
     * Applies the fetched contents through a ContentUpdater, which also reports to listeners; its
     * ItemList becomes the receive's final status.
     */
    private ItemList applyUpdates(List<MergedContent> contents) {
      state = 3;
      listeners.notifyStatus(state);

      Updater updater = UpdaterFactory
          .create(1, KeywordExpressService.this);
      return new ContentUpdater(updater)
          .update(contents, cloudSession, KeywordExpressService.this, listeners);
    }
  }

  /**
   * Copies the map at construction, so later changes by the caller do not affect what is saved.
   * Writes only when something differs from contentMap, and on success replaces the cache and
   * requests a dictionary rebuild.
   */
  private final class SaveTask implements Runnable {
    private final HashMap<String, Content> contents;

    public SaveTask(Map<String, Content> contents) {
      this.contents = new HashMap<String, Content>(contents);
    }

    @Override
    public void run() {
      if (hasChanges(contents)) {
        FeedStore.Editor editor = FeedStore.getInstance(KeywordExpressService.this).openEditor();
        // Without an editor nothing is written, contentMap stays as it was and no rebuild is
        // requested.
        if (editor == null) {
          LogGuard.checkObjectInfo("Express", "Saving content infos was failed.");
          return;
        }
        try {
          for (Content item : contents.values()) {
            editor.replaceContent(item);
          }

          // contentMap is replaced only after every replaceContent call returned; if one throws,
          // close still runs and the cache is unchanged.
          editor.markSuccessful();
          contentMap = new HashMap<>(contents);

          requestRecreateDic();
        } finally {
          editor.close();
        }
      }
    }

    /**
     * A null cache means no fetch or save has filled it yet, so saving proceeds. Only uids in
     * items are checked; uids present only in the cache do not count. Example: cache {a, b}, items
     * {a} with identical fields gives false.
     */
    private boolean hasChanges(Map<String, Content> items) {
      HashMap<String, Content> map = contentMap;
      if (map == null) {
        return true;
      }

      for (String uid : items.keySet()) {
        Content current = map.get(uid);
        if (current == null) {
          return true;
        }

        Content item = items.get(uid);
        if (isDifferent(current, item)) {
          return true;
        }
      }
      assert items.size() >= map.size();
      return false;
    }

    /**
     * The filename is compared ignoring case, so "Dict.txt" and "dict.TXT" count as equal; the
     * other fields are compared exactly.
     */
    private boolean isDifferent(Content current, Content item) {
      return !item.getUid().equals(current.getUid()) || item.getType() != current.getType()
          || !item.getFilename()
          .equalsIgnoreCase(current.getFilename()) || !item.getTitle().equals(current.getTitle())
          || item.isEnabled() != current.isEnabled();
    }

    private void requestRecreateDic() {
      FeedPreferences.create(KeywordExpressService.this).edit().setNeedRecreateDic(true).commit();
    }
  }

  /**
   * Created in onCreate, so it runs on the service's main thread. Every message is ignored once
   * shuttingDown is set.
   */
  final class MessageHandler extends Handler {
    public static final int MSG_AUTO_RECEIVE = 1;
    public static final int MSG_SCHEDULE_RECEIVE = 2;
    public static final int MSG_NOTIFY_ERROR = 3;
    public static final int MSG_NOTIFY_DELETION = 4;
    public static final int MSG_NOTIFY_GENRES = 5;

    @Override
    public void handleMessage(Message msg) {
      if (!shuttingDown) {
        switch (msg.what) {
          case MSG_AUTO_RECEIVE:
            autoReceive();
            break;
          case MSG_SCHEDULE_RECEIVE:
            scheduleAutoReceive();
            break;
          case MSG_NOTIFY_ERROR:
            // arg1 carries the failed FeedStatus kind set in receive.
            FeedNotifier.notifyError(msg.arg1, KeywordExpressService.this);
            break;
          case MSG_NOTIFY_DELETION:
            FeedNotifier.notifyNewGenres(KeywordExpressService.this);
            break;
          case MSG_NOTIFY_GENRES:
            FeedNotifier.notifyGenresReceived(KeywordExpressService.this);
            break;
          default:
            break;
        }
      }
    }

    /**
     * Removes each message code this handler sends; onDestroy calls it.
     */
    public void removeAllMessages() {
      removeMessages(MSG_AUTO_RECEIVE);
      removeMessages(MSG_SCHEDULE_RECEIVE);
      removeMessages(MSG_NOTIFY_ERROR);
      removeMessages(MSG_NOTIFY_DELETION);
      removeMessages(MSG_NOTIFY_GENRES);
    }
  }

  /**
   * Gives clients that bind in the same process direct access to the service instance.
   */
  public final class LocalBinder extends Binder {
    public KeywordExpressService getService() {
      return KeywordExpressService.this;
    }
  }

  private boolean shuttingDown;
  private final FeedListeners listeners = new FeedListeners();
  private volatile MessageHandler handler;
  private volatile boolean receiving;
  private volatile CloudSessionManager cloudSession;
  /**
   * Null until the first successful fetch or save, and always replaced whole, never changed in
   * place.
   */
  private volatile HashMap<String, Content> contentMap;
  private volatile CloudAuthClient authClient;
  private ExecutorService executor;
  private LocalBinder binder;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    String tag = (new PreferenceReader(getApplicationContext()))
        .getBoolean(R.string.pref_connect_beta, false) ? betaTag : "";
    shuttingDown = false;
    binder = new LocalBinder();
    executor = Executors.newSingleThreadExecutor();

    // authClient always uses a fixed user agent, while cloudSession's agent follows whether a
    // session was stored at creation; later calls reset the account key per request.
    String userAgent = "ATOKAndroid02/GP";
    CloudConfig config = new CloudConfig("service.keyword-feed.example", "", userAgent, -1, true,
        true, tag);
    authClient = new CloudAuthClient(config);
    userAgent = FeedPreferences.create(this).getJsSession().length() == 0 ? "ATOKAndroid02/GP"
        : "ATOKAndroid01";
    config = new CloudConfig("feed.keyword-feed.example", "/feed/", userAgent, -1, true, true,
        tag);
    cloudSession = new CloudSessionManager(config);

    handler = new MessageHandler();
    listeners.clearListeners();

    FeedPreferences pref = FeedPreferences.create(this);
    // Starts the automatic cycle only when the feed and auto receive are both enabled.
    if (pref.isEnabled() && pref.isAutoEnabled()) {
      scheduleAutoReceive();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Set first so that messages already being delivered are ignored. Queued messages are then
    // removed, the running task is interrupted, and the method waits up to 5 s; afterwards
    // ensureActive throws.
    shuttingDown = true;
    handler.removeAllMessages();
    executor.shutdownNow();
    try {
      boolean terminated = executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
      assert terminated : "Thread termination was timeout.";
    } catch (InterruptedException ignore) {
    }
    listeners.clearListeners();
  }

  /**
   * Always updates preferences; with reallyErase it also resets word storage and clears FeedStore.
   * If no editor opens, the preference and word-storage changes remain but FeedStore is left as
   * is.
   */
  void disable(boolean reallyErase) {
    ensureActive();

    FeedPreferences pref = FeedPreferences.create(this);
    pref.edit().disable(reallyErase).commit();
    if (reallyErase) {
      FeedWordStore.resetStorage(this);

      FeedStore.Editor editor = FeedStore.getInstance(this).openEditor();
      if (editor == null) {
        LogGuard.checkObjectInfo("Express", "KeywordExpressService#disable(boolean) was failed.");
        return;
      }
      try {
        editor.clearAll().markSuccessful();
      } finally {
        editor.close();
      }
    }
  }

  /**
   * When the check fails and resetSchedule is true, a failed completion is recorded and the next
   * automatic receive is scheduled.
   */
  final boolean checkEnabled(boolean resetSchedule) {
    ensureActive();

    boolean enabled = isActive();
    if (!enabled && resetSchedule) {
      markReceived(false);
      scheduleAutoReceive();
    }
    return enabled;
  }

  private boolean isActive() {
    return true;
  }

  /**
   * Synchronized because it runs on the executor thread from receive and on the main thread from
   * checkEnabled. One timestamp serves both fields.
   */
  private synchronized void markReceived(boolean succeed) {
    long current = System.currentTimeMillis();
    FeedPreferences.FeedEditor editor = FeedPreferences.create(this).edit();
    editor.setLastUpdateCompleted(current);
    if (succeed) {
      editor.setLastReceivedSucceed(current);
    }
    editor.setRetryRequested(false);
    editor.commit();
  }

  /**
   * Not blocked by receiving; the login simply queues behind a running receive.
   */
  Future<NetworkResult> submitAuth(String user, String pass, ServiceCallback callback) {
    ensureActive();

    return executor.submit(new AuthTask(user, pass, callback));
  }

  Future<ContentsResult> submitFeedFetch(ContentsCallback callback) {
    // Returns null while a receive runs, so callers must handle a null Future.
    return receiving ? null : executor.submit(new FeedFetchTask(callback));
  }

  /**
   * A null answer from the store becomes code 300 with zero times and an empty list. The result is
   * posted even if the store throws; in that case the exception also ends up in the Future.
   */
  Future<FeedUpdate> submitGetUpdates(final ResultListener<FeedUpdate> listener) {
    return receiving ? null : executor.submit(new Callable<FeedUpdate>() {
      @Override
      public FeedUpdate call() throws Exception {
        FeedUpdate result = null;
        try {
          result = FeedStore.getInstance(KeywordExpressService.this).getUpdates();
          if (result == null) {
            result = new FeedUpdate(300, 0L, 0L, new ArrayList<>());
          }
          return result;
        } finally {
          if (result == null) {
            result = new FeedUpdate(300, 0L, 0L, new ArrayList<>());
          }
          postResult(result, listener);
        }
      }
    });
  }

  /**
   * Like submitGetUpdates, but the fallback result keeps the caller's last value.
   */
  Future<WordsResult> submitGetWords(final String uid, final long last,
      final ResultListener<WordsResult> listener) {
    return receiving ? null : executor.submit(new Callable<WordsResult>() {
      @Override
      public WordsResult call() throws Exception {
        WordsResult result = null;
        try {
          result = FeedStore.getInstance(KeywordExpressService.this).getWordsUpdate(uid, last);
          if (result == null) {
            result = new WordsResult(300, last, 0L, new ArrayList<>());
          }
          return result;
        } finally {
          if (result == null) {
            result = new WordsResult(300, last, 0L, new ArrayList<>());
          }
          postResult(result, listener);
        }
      }
    });
  }

  /**
   * Not blocked by receiving; the save runs after any queued work.
   */
  void submitSaveContents(Map<String, Content> contents) {
    ensureActive();

    executor.submit(new SaveTask(contents));
  }

  boolean isReceiving() {
    return receiving;
  }

  Future<FeedStatus> submitReceive() {
    ensureActive();

    return receiving ? null : executor.submit(new ReceiveTask(false));
  }

  /**
   * Any pending automatic receive is removed first, so at most one is queued. The interval is
   * 1,800,000 ms when a retry is requested, otherwise the auto interval in seconds times 1000. The
   * delay is last + interval - now, set to 0 if negative or larger than the interval. Example:
   * 3600 s interval, last completed 10 minutes ago, gives 3,000,000 ms. A last time of 0 means no
   * delay.
   */
  public void scheduleAutoReceive() {
    ensureActive();

    handler.removeMessages(MessageHandler.MSG_AUTO_RECEIVE);
    FeedPreferences fp = FeedPreferences.create(this);

    if (!(receiving) && fp.isEnabled() && fp.isAutoEnabled()) {
      long interval;
      long delay = 0L;
      if (fp.isRetryRequested()) {
        interval = 1800000L;
      } else {
        interval = fp.getAutoIntervalSeconds() * 1000;
      }
      long last = fp.getLastUpdateCompleted();
      if (last > 0L) {
        delay = last + interval - System.currentTimeMillis();
        if (delay < 0L) {
          delay = 0L;
        }
        if (delay > interval) {
          delay = 0L;
        }
      }

      handler.sendMessageDelayed(Message.obtain(handler, MessageHandler.MSG_AUTO_RECEIVE), delay);
      if (logger != null) {
        logger.log(
            "Auto receive was scheduled. (delay : " + String.format("%1$,3d", delay / 1000L)
                + " sec)");
      }
    }
  }

  /**
   * Called by the input method each time input starts, so an automatic receive that fell due
   * meanwhile is queued again from the stored completion time.
   */
  public void onInputStarted() {
    scheduleAutoReceive();
  }

  void addListener(FeedListener listener) {
    listeners.addListener(listener);
  }

  void removeListener(FeedListener listener) {
    listeners.removeListener(listener);
  }

  /**
   * Skips while a receive runs; isValidConfig may itself schedule a retry.
   */
  private void autoReceive() {
    if ((!(receiving)) && (isValidConfig())) {
      if (checkEnabled(true)) {
        executor.submit(new ReceiveTask(true));
      } else  {
        FeedNotifier.notifyError(5, this);
      }
    }
  }

  /**
   * Requires Wi-Fi when Wi-Fi-only is set, otherwise any network. A missing connection schedules a
   * retry; a disabled feed just returns false.
   */
  private boolean isValidConfig() {
    FeedPreferences pref = FeedPreferences.create(this);

    if (pref.isEnabled() && pref.isAutoEnabled()) {
      if (pref.isWifiOnly()) {
        if (!(NetworkUtils.isWifiConnected(this))) {
          scheduleRetry();
          return false;
        }
      } else if (!(NetworkUtils.isNetworkAvailable(this))) {
        scheduleRetry();
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Storing now as the completion time with the retry flag makes scheduleAutoReceive wait
   * 1,800,000 ms from now.
   */
  private void scheduleRetry() {
    FeedPreferences.create(this).edit().setRetryRequested(true)
        .setLastUpdateCompleted(System.currentTimeMillis()).commit();
    scheduleAutoReceive();
    if (logger != null) {
      logger.log("Retrying auto receive was scheduled.");
    }
  }

  /**
   * Throws before onCreate has created the executor and after onDestroy has shut it down.
   */
  private void ensureActive() {
    if ((executor == null) || (executor.isShutdown())) {
      throw new IllegalStateException(
          "Keyword Express Agent is not active.");
    }
  }

  /**
   * Runs onResult on the listener's own Handler thread rather than the executor thread; listener
   * must be non-null.
   */
  private static <R> void postResult(final R result, final ResultListener<R> listener) {
    listener.getHandler().post(new Runnable() {
      @Override
      public void run() {
        listener.onResult(result);
      }
    });
  }
}
