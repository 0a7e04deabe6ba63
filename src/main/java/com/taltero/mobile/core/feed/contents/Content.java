package com.taltero.mobile.core.feed.contents;

/**
 * A genre as stored on the device: its row in contents and, once its feed has been received, the
 * row in received_contents. Without a received row the guidance, copyright and version are empty
 * and the last fed time is 0.
 */
public final class Content {
  private final String uid;
  private final int type;
  private final String filename;
  private final String title;
  private final boolean enabled;
  private final String guidance;
  private final String copyright;
  private final String version;
  private final boolean canDisplayUser;
  private final boolean needAuth;
  private final long lastFedAt;

  public Content(String uid, int type, String filename, String title, boolean enabled) {
    this(uid, type, filename, title, enabled, "", "", "", false, false, 0L);
  }

  public Content(String uid, int type, String filename, String title, boolean enabled,
      String guidance, String copyright, String version, boolean canDisplayUser,
      boolean needAuth, long lastFedAt) {
    this.uid = uid;
    this.type = type;
    this.filename = filename;
    this.title = title;
    this.enabled = enabled;
    this.guidance = guidance;
    this.copyright = copyright;
    this.version = version;
    this.canDisplayUser = canDisplayUser;
    this.needAuth = needAuth;
    this.lastFedAt = lastFedAt;
  }

  public String getUid() {
    return uid;
  }

  public int getType() {
    return type;
  }

  public String getFilename() {
    return filename;
  }

  public String getTitle() {
    return title;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * The content version the feed was received with.
   */
  public String getSerial() {
    return version;
  }

  /**
   * The time of the last received feed, in milliseconds; 0 before the first receive.
   */
  public long getUpdatedTime() {
    return lastFedAt;
  }

  public long getTimestamp() {
    return lastFedAt;
  }
}
