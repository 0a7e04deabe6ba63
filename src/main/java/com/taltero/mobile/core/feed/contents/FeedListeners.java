/*
 * Keeps feed listeners through weak references, so registering does not keep a listener alive, and
 * sends each event to every listener that is still reachable. Each notification is posted through
 * the handler the listener returns rather than called directly, so callbacks run after the notify
 * method returns, on whatever thread that handler serves. Every method synchronizes on this
 * object, which also guards the list while it is walked.
 */
package com.taltero.mobile.core.feed.contents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class FeedListeners {

  /**
   * Cleared references are pruned only in addListener and removeListener; the notify methods just
   * skip them.
   */
  private final ArrayList<WeakReference<FeedListener>> listeners =
      new ArrayList<WeakReference<FeedListener>>();

  public synchronized void addListener(FeedListener listener) {
    assert listener != null;

    boolean found = false;
    // Walks backwards so remove(i) never shifts an entry still to be visited. Duplicates are
    // judged by equals rather than identity, so adding the same listener twice keeps a single
    // entry.
    for (int i = listeners.size() - 1; i >= 0; --i) {
      WeakReference<FeedListener> r = listeners.get(i);
      FeedListener existing = r.get();
      if (existing == null) {
        listeners.remove(i);
      } else if (existing.equals(listener)) {
        found = true;
      }
    }
    if (!found) {
      listeners.add(new WeakReference<FeedListener>(listener));
    }
  }

  public synchronized void removeListener(FeedListener listener) {
    for (int i = listeners.size() - 1; i >= 0; --i) {
      WeakReference<FeedListener> r = listeners.get(i);
      FeedListener existing = r.get();
      // Removes every entry equal to the listener, and any cleared reference met on the way.
      if (existing == null || existing.equals(listener)) {
        listeners.remove(i);
      }
    }
  }

  public synchronized void clearListeners() {
    listeners.clear();
  }

  public synchronized void notifyEditingChanged(final boolean editing) {
    for (WeakReference<FeedListener> r : listeners) {
      final FeedListener listener = r.get();
      if (listener != null) {
        // The posted Runnable holds the listener strongly until it runs, so the listener cannot be
        // collected before the callback is delivered.
        listener.getHandler().post(new Runnable() {
          @Override
          public void run() {
            listener.onEditingChanged(editing);
          }
        });
      }
    }
  }

  public synchronized void notifyStatus(final int status) {
    for (WeakReference<FeedListener> r : this.listeners) {
      final FeedListener listener = r.get();
      if (listener != null) {
        listener.getHandler().post(new Runnable() {
          @Override
          public void run() {
            listener.onStatus(status);
          }
        });
      }
    }
  }

  public synchronized void notifyItemChanged(final int position,
      final Keyed item) {
    for (WeakReference<FeedListener> r : this.listeners) {
      final FeedListener listener = r.get();
      if (listener != null) {
        listener.getHandler().post(new Runnable() {
          @Override
          public void run() {
            listener.onItemChanged(position, item);
          }
        });
      }
    }
  }

  public synchronized void notifyResult(final FeedStatus status) {
    for (WeakReference<FeedListener> r : this.listeners) {
      final FeedListener listener = r.get();
      if (listener != null) {
        listener.getHandler().post(new Runnable() {
          @Override
          public void run() {
            listener.onResult(status);
          }
        });
      }
    }
  }
}
