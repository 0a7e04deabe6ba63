/*
 * Result of FeedStore.getWordsUpdate: the words recorded for one content under one update number,
 * with that number and its time. It passes 6 and the code to ResultBase.
 */
package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.Word;

import java.util.Collections;
import java.util.List;

public final class WordsResult extends ResultBase {

  public final List<Word> words;
  public final long latestNum;
  public final long updatedAt;

  public WordsResult(int code, long latestNum, long updatedAt,
      List<Word> words) {
    super(6, code);
    this.latestNum = latestNum;
    this.updatedAt = updatedAt;
    // latestNum holds the number actually queried, or the requested num when the lookup failed.
    this.words = Collections.unmodifiableList(words);
  }
}
