/*
 * Holds a read-only list of merged content items with a result code, and derives that code from a
 * load task. In fromResponse, state 2 gives code 0 and state 4 gives code 2. Any other state gives
 * 107 if the task timed out, or else the category that StatusCodes maps from its session state.
 * Results built there always have an empty item list.
 */
package com.taltero.mobile.core.feed.contents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * コンテントの全項目の一覧を表す。
 * 
 */
public final class ContentsResult extends ResultBase {

  /**
   * Read-only view; the public constructor leaves it empty, and only the package-private
   * constructor supplies items.
   */
  public final List<MergedContent> items;

  static ContentsResult fromResponse(FeedLoadTask response) {
    ContentsResult result;
    switch (response.getState()) {
    case 2:
      result = new ContentsResult(0);
      break;
    case 4:
      result = new ContentsResult(2);
      break;
    default:
      if (response.isTimedOut()) {
        result = new ContentsResult(107);
      } else {
        result =
            new ContentsResult(StatusCodes.mapCategory(response.getSessionState()));
      }
    }
    return result;
  }

  public ContentsResult(int code) {
    this(code, Collections.unmodifiableList(new ArrayList<MergedContent>()));
  }

  ContentsResult(int code, List<MergedContent> items) {
    super(2, code);
    this.items = Collections.unmodifiableList(items);
  }

  /**
   * Stops at the first item whose state is DELETED; an empty list returns false.
   */
  public boolean hasDeletedItem() {
    boolean result = false;
    for (MergedContent item : items) {
      if (item.getState() == MergedContent.DELETED) {
        result = true;
        break;
      }
    }
    return result;
  }
}
