/*
 * Immutable feed status with a result code, kind and status item list taken from an earlier
 * result, plus a modified flag. The ofSnapshot and ofItems factories take only the code and kind
 * and start with an empty item list. ofResult also passes on the source's items.
 */
package com.taltero.mobile.core.feed.contents;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedの状態を通知するためのオブジェクト。
 * 
 */
public final class FeedStatus extends ItemList {

  public final boolean modified;

  public static FeedStatus ofSnapshot(NetworkResult snapshot, boolean modified) {

    return new FeedStatus(snapshot.code, snapshot.kind, modified);
  }

  public static FeedStatus ofItems(ContentsResult items, boolean modified) {
    // The merged items of the ContentsResult are not carried over; only its code and kind are.
    return new FeedStatus(items.code, items.kind, modified);
  }

  public static FeedStatus ofResult(ItemList result, boolean modified) {
    return new FeedStatus(result.code, result.kind, result.items, modified);
  }

  FeedStatus(int code, int kind, List<StatusItem> items, boolean modified) {
    super(code, kind, items);
    this.modified = modified;
  }

  public FeedStatus(int code, int kind, boolean modified) {
    // A fresh empty list, so statuses built this way report no items.
    super(code, kind, new ArrayList<StatusItem>());
    this.modified = modified;
  }

}
