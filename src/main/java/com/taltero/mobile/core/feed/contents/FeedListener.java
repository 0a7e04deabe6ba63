/*
 * Extends the result callback with item-change, editing-mode and status callbacks.
 */
package com.taltero.mobile.core.feed.contents;

public interface FeedListener extends ResultListener<FeedStatus> {

  void onItemChanged(int position, Keyed item);

  void onEditingChanged(boolean editing);

  void onStatus(int status);
}
