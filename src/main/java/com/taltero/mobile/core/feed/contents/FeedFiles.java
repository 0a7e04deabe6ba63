/*
 * Builds the feed's file locations: a ".feed" directory under the app cache directory for
 * temporary files, and a database file plus its temp file under the app files directory.
 */
package com.taltero.mobile.core.feed.contents;

import android.content.Context;

import java.io.File;

public final class FeedFiles {

  static File getTempFile(Context context) {
    // Named from the current time in milliseconds, so two calls within the same millisecond return
    // the same path.
    String name = String.valueOf(System.currentTimeMillis()) + ".tmp";
    return new File(getFeedDir(context, true), name);
  }

  public static File getFeedDir(Context context, boolean create) {
    File dir = new File(context.getCacheDir(), ".feed");
    // With create false the returned directory may not exist yet.
    if (create && !dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  public static File getDbFile(Context context) {
    return new File(context.getFilesDir(), "feed.aad");
  }

  public static File getDbTempFile(Context context) {
    return new File(context.getFilesDir(), "feed.aad.tmp");
  }

  public static File getTempDbFile(Context context) {
    return new File(getFeedDir(context, true), "feed.tmp");
  }
}
