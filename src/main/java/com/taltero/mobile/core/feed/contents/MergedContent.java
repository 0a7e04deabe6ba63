/*
 * Pairs a stored Content with a received FeedItem for the same content, and fixes a state when
 * built through create. Getters prefer the received item's values and fall back to the stored
 * content. isEnabled comes only from the stored content and is false without one. The
 * package-private one-argument constructor wraps a stored content alone with state 0, which
 * matches none of the four constants.
 */
package com.taltero.mobile.core.feed.contents;

/**
 * コンテント情報とフィード情報をマージした情報を表す。
 * <ul>
 * <li>フィード情報がない(received == null)場合は state == AVAILABLE
 * <li>コンテント情報がない(contents == null)場合は state == DELETED
 * <li>両方ある場合はコンテント情報とフィード情報の日時を比較し、コンテント情報の方が古ければ
 * state == UPDATED、そうでなければ state == DOWNLOADED
 * </ul>
 */
public final class MergedContent implements Keyed {

  public static final int AVAILABLE = 1;
  public static final int DOWNLOADED = 2;
  public static final int UPDATED = 3;
  public static final int DELETED = 4;

  public static final MergedContent create(Content contents, FeedItem received) {
    // Both null returns null, or fails the assert when assertions are enabled.
    if (contents == null && received == null) {
      assert false;
      return null;
    }
    int state = computeState(contents, received);
    return new MergedContent(contents, received, state);
  }

  private static int computeState(Content contents, FeedItem received) {
    int state;
    if (received == null) {
      state = AVAILABLE;
    } else if (contents == null) {
      state = DELETED;
    } else {
      // With both present, the stored timestamp must not be newer. For example, stored 100 and
      // received 150 gives UPDATED, and both 150 gives DOWNLOADED. With assertions off, a newer
      // stored timestamp also yields DOWNLOADED.
      assert contents.getTimestamp() <= received.getTimestamp();
      state =
          contents.getTimestamp() < received.getTimestamp() ? UPDATED
              : DOWNLOADED;
    }
    return state;
  }

  private final FeedItem received;
  private final Content contents;
  private final int state;

  MergedContent(Content contents) {
    this(contents, null, 0);
  }

  private MergedContent(Content contents, FeedItem received, int state) {
    assert contents != null || received != null;

    this.contents = contents;
    this.received = received;

    this.state = state;
  }

  public String getUid() {
    // These getters rely on at least one side being non-null; with both null they would throw
    // NullPointerException.
    return received != null ? received.getContentUid() : contents.getUid();
  }

  public int getType() {
    return received != null ? received.getCategory() : contents.getType();
  }

  public String getFilename() {
    return received != null ? received.getLabel() : contents.getFilename();
  }

  @Override
  public String getKey() {
    return received != null ? received.getKey() : contents.getTitle();
  }

  @Override
  public String toString() {
    return getKey();
  }

  public boolean isEnabled() {
    return contents != null ? contents.isEnabled() : false;
  }

  public int getState() {
    return state;
  }

  public Content getContent() {
    return contents;
  }

  public FeedItem getReceived() {
    return received;
  }
}
