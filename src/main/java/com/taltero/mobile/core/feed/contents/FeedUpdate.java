/*
 * Result of FeedStore.getUpdates: the newest update number and its time, plus summaries of the
 * contents changed in it. It passes 5 and the code to ResultBase; the numbers are 0 when no update
 * could be read.
 */
package com.taltero.mobile.core.feed.contents;

import java.util.Collections;
import java.util.List;

/**
 * 編集者が管理しているフィードのサマリ情報を扱うオブジェクト。
 */
public final class FeedUpdate extends ResultBase {

  public final long latestNum;
  public final long updatedAt;
  public final List<ContentSummary> updatedContents;

  public FeedUpdate(int code, long latestNum, long updatedAt,
      List<ContentSummary> updatedContents) {
    super(5, code);
    this.latestNum = latestNum;
    this.updatedAt = updatedAt;
    this.updatedContents = Collections.unmodifiableList(updatedContents);
  }

}
