/*
 * Singleton access to the SQLite feed database, which has four tables. contents and
 * received_contents share a uid key, words are stored per content, and updates is an autoincrement
 * log. Writes go through an Editor, which holds one transaction on a writable handle until it is
 * closed. While an Editor is open, the editing flag stops readers from closing the database,
 * because the helper hands out the same cached handle. Every instance method and every Editor
 * method locks the FeedStore instance. When the database cannot be opened, readers return null,
 * false or code 301.
 */
package com.taltero.mobile.core.feed.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FeedStore {

  /**
   * Created lazily in getInstance under the class lock and never reset here.
   */
  private static FeedStore instance;

  private SQLiteOpenHelper helper;

  /** True while an Editor returned by openEditor has not yet been closed. */
  private boolean editing;

  /**
   * Keeps the application context so the singleton does not hold on to an activity or other
   * short-lived context.
   */
  public synchronized static FeedStore getInstance(Context context) {
    if (instance == null) {
      instance = new FeedStore(context.getApplicationContext());
    }
    return instance;
  }

  private FeedStore(Context appContext) {
    helper = new DbHelper(appContext.getApplicationContext());
  }

  /**
   * 全てのコンテントおよびコンテント情報を uid をキーとしたマップとして返す。
   * DB が開けない場合は null を返す。
   */
  public synchronized Map<String, Content> getContentMap() {
    Map<String, Content> result = null;
    SQLiteDatabase db = openReadableDatabase();

    if (db == null) {
      return result;
    } else {
      result = new HashMap<String, Content>();
    }

    Cursor cursor = null;
    try {
      // The left outer join also returns contents rows that have no received_contents row, with
      // the received columns null. uid is the primary key of both tables, so each content appears
      // at most once in the map.
      cursor =
          db.rawQuery("SELECT * FROM contents LEFT OUTER JOIN received_contents"
              + " ON contents.uid = received_contents.uid", null);
      while (cursor.moveToNext()) {
        Content content = readContent(cursor);
        result.put(content.getUid(), content);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (!editing) {
        db.close();
      }
    }

    return result;
  }

  /**
   * Reads the newest updates row, then the contents whose last_updated_num equals it, each with
   * its word count under that same update number.
   */
  public synchronized FeedUpdate getUpdates() {
    Cursor cursor = null;
    List<ContentSummary> changedItems = new ArrayList<ContentSummary>();
    long latestNum = 0;
    long updatedAt = 0;
    int code;

    SQLiteDatabase db = openReadableDatabase();
    if (db == null) {
      // DBが開けない場合
      return new FeedUpdate(301, latestNum, updatedAt, changedItems);
    }

    try {
      // The subquery picks the highest num. An empty updates table makes moveToFirst fail and
      // returns code 300 with zeros; that return still runs the finally block.
      cursor =
          db.rawQuery(
              "SELECT num, updated_at FROM updates WHERE num = "
                  + "(SELECT max(num) FROM updates)", null);
      if (!cursor.moveToFirst()) {
        // 更新履歴がまだ無い場合
        return new FeedUpdate(300, latestNum, updatedAt, changedItems);
      } else {
        latestNum = cursor.getLong(0);
        updatedAt = cursor.getLong(1);
        // Closed here because cursor is reassigned below and the finally block closes only the
        // last cursor assigned.
        cursor.close();
      }

      cursor =
          db.rawQuery(
              "SELECT contents.uid, title FROM received_contents"
                  + " INNER JOIN contents ON received_contents.uid = contents.uid"
                  + " WHERE last_updated_num = ?",
              new String[] { String.valueOf(latestNum) });

      // 単語数を取得する
      Map<String, Integer> counts = new HashMap<String, Integer>();
      // Counts are queried only when some content changed. A failure here is only logged and
      // leaves counts empty, so every summary gets 0 instead of the whole call failing.
      if (cursor.getCount() > 0) {
        Cursor countCursor = null;
        try {
          countCursor =
              db.rawQuery(
                  "SELECT contents_uid,  count(*) FROM words"
                      + " WHERE last_updated_num = ? GROUP BY contents_uid",
                  new String[] { String.valueOf(latestNum) });
          // For example, rows ('a', 3) and ('b', 5) give {a=3, b=5}; a uid missing from the map
          // gets 0 below.
          while (countCursor.moveToNext()) {
            counts.put(countCursor.getString(0), countCursor.getInt(1));
          }
        } catch (SQLiteException e) {
          LogGuard.checkObjectThrowableDebug(LOG_TAG,
              "Get words count was failed.", e);
        } finally {
          if (countCursor != null) {
            countCursor.close();
          }
        }
      }

      while (cursor.moveToNext()) {
        String uid = cursor.getString(0);
        Integer count = counts.get(uid);
        changedItems.add(new ContentSummary(uid, cursor.getString(1),
            count != null ? count : 0));
      }
      code = 0;
    } catch (SQLiteException e) {
      code = 300;
      latestNum = 0;
      updatedAt = 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (!editing) {
        db.close();
      }
    }

    FeedUpdate result =
        new FeedUpdate(code, latestNum, updatedAt, changedItems);
    return result;
  }

  /**
   * Relies on the column order of SELECT * over contents joined with received_contents. Indices 0
   * to 4 are uid, type, filename, title and enabled from contents; 5 is received_contents.uid; 6
   * to 11 are guidance through last_fed_at. last_updated_num at index 12 is not read. Adding or
   * reordering a column in either table shifts these indices.
   */
  private Content readContent(Cursor cursor) {
    String uid = cursor.getString(0);
    int type = cursor.getInt(1);
    String filename = cursor.getString(2);
    String title = cursor.getString(3);
    boolean isEnabled = cursor.getInt(4) == 0 ? false : true;

    Content content;
    // A null received uid means the join found no received_contents row, so the short constructor
    // is used without feed details.
    if (cursor.getString(5) != null) {
      String guidance = cursor.getString(6);
      String copyright = cursor.getString(7);
      String version = cursor.getString(8);
      boolean needAuth = cursor.getInt(9) == 0 ? false : true;
      boolean canDisplayUser = cursor.getInt(10) == 0 ? false : true;
      long lastFedAt = cursor.getLong(11);

      content =
          new Content(uid, type, filename, title, isEnabled, guidance,
              copyright, version, canDisplayUser, needAuth, lastFedAt);
    } else {
      content = new Content(uid, type, filename, title, isEnabled);
    }

    return content;
  }

  /**
   * With num > 0 it looks up that update's time; otherwise it uses the content's own
   * last_updated_num from received_contents. Either way it then returns the content's displayable
   * words recorded under that number. An unknown num, or a content with no received row, returns
   * 300 with no words.
   */
  public synchronized WordsResult getWordsUpdate(String contentUid, long num) {
    List<Word> words = new ArrayList<Word>();
    int code;
    long latestNum = 0;
    long updatedAt = 0;

    SQLiteDatabase db = openReadableDatabase();
    if (db == null) {
      return new WordsResult(301, latestNum, updatedAt, words);
    }

    // With num > 0 this value is echoed back in every result, even when the lookup fails.
    latestNum = num;
    Cursor cursor = null;
    try {
      if (num > 0) {
        // 更新番号が指定された場合
        cursor =
            db.query("updates", new String[] { "updated_at" }, "num = ?",
                new String[] { String.valueOf(num) }, null, null,
                null);
        if (cursor.moveToFirst()) {
          updatedAt = cursor.getLong(0);
        } else {
          // For example, num = 7 with no updates row 7 returns code 300, latestNum 7 and updatedAt
          // 0.
          return new WordsResult(300, latestNum, updatedAt, words);
        }
      } else {
        // コンテントの最終更新番号を使う場合
        cursor =
            db.rawQuery(
                "SELECT num, updated_at FROM updates WHERE num = "
                    + "(SELECT last_updated_num FROM received_contents WHERE uid = ?)",
                new String[] { contentUid });
        if (cursor.moveToFirst()) {
          latestNum = cursor.getLong(0);
          updatedAt = cursor.getLong(1);
        } else {
          // With num <= 0 and no matching row, latestNum stays the num passed in.
          return new WordsResult(300, latestNum, updatedAt, words);
        }
      }

      // 関連する単語を取得
      cursor.close();
      // Only rows with can_display_user = 1 are returned, so words stored with 0 are hidden here,
      // although getWords still returns them.
      cursor =
          db.rawQuery(
              "SELECT word, reading, hinshi FROM words WHERE "
                  + "contents_uid = ? AND last_updated_num = ? AND can_display_user = 1",
              new String[] { contentUid, String.valueOf(latestNum) });
      while (cursor.moveToNext()) {
        // Passes column 1 (reading) before column 0 (word), the same order getWords uses.
        words.add(new Word(cursor.getString(1), cursor.getString(0), cursor
            .getInt(2)));
      }
      cursor.close();
      code = 0;

    } catch (SQLiteException e) {
      code = 300;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (!editing) {
        db.close();
      }
    }

    return new WordsResult(code, latestNum, updatedAt, words);
  }

  /**
   * 指定したコンテントに関連する単語を読み出し、返す。
   * DB が開けない場合は null を返す。
   */
  public synchronized List<Word> getWords(String contentUid) {
    List<Word> result = null;
    SQLiteDatabase db = openReadableDatabase();
    if (db == null) {
      return result;
    } else {
      result = new ArrayList<Word>();
    }

    Cursor c = null;
    try {
      // Returns every word of the content regardless of update number or display flag. The result
      // is empty when the content has none, and null only when the database cannot be opened.
      c =
          db.query("words", new String[] { "word", "reading", "hinshi" },
              "contents_uid = ?", new String[] { contentUid }, null, null, null);
      while (c.moveToNext()) {
        result.add(new Word(c.getString(1), c.getString(0), c.getInt(2)));
      }
    } finally {
      if (c != null) {
        c.close();
      }
      if (!editing) {
        db.close();
      }
    }
    return result;
  }

  public synchronized boolean containsWord(Word word) {
    if (word == null) {
      // Checked before the database is opened, so a null argument throws even when the database is
      // unavailable.
      throw new IllegalArgumentException("word is not allowed to be null.");
    }

    SQLiteDatabase db = openReadableDatabase();
    if (db == null) {
      return false;
    }

    String text = word.getText();
    String reading = word.getReading();
    int hinshi = word.getHinshi();

    Cursor c = null;
    boolean result = false;
    try {
      // Matches across all contents; the limit "1" stops at the first hit, since only existence is
      // reported.
      c =
          db.query("words", new String[] { "contents_uid" },
              "word = ? AND reading = ? AND hinshi = ?", new String[] { text,
                  reading, String.valueOf(hinshi) }, null, null, null, "1");
      result = c.moveToFirst();
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return result;
  }

  private static final String LOG_TAG = "Express";

  /**
   * Turns an open failure into null instead of an exception; the log message treats it as the
   * database being held by an editor.
   */
  private SQLiteDatabase openReadableDatabase() {
    SQLiteDatabase result = null;
    try {
      result = helper.getReadableDatabase();
    } catch (SQLiteException e) {
      // 編集中DBは開けないものとして処理。
      LogGuard.checkObjectError(LOG_TAG, "Can't read db by editing.");
    }
    return result;
  }

  /**
   * Opens a writable handle and begins a transaction that stays open until Editor.close. editing
   * is set only after the Editor is built, so a failure leaves the flag unchanged. Returns null
   * when opening the handle or beginning the transaction fails.
   */
  public synchronized Editor openEditor() {
    Editor result = null;
    SQLiteDatabase db = null;

    try {
      db = helper.getWritableDatabase();
      db.beginTransaction();
      result = new Editor(db);
      editing = true;
    } catch (SQLiteException e) {
      // 失敗した場合は null を返す
      LogGuard.checkObjectInfo(LOG_TAG,
          "Can't create Editor on editing by other Editor.");
      // On failure the handle is closed here, because no Editor exists to close it later.
      if (db != null) {
        db.close();
      }
    }
    return result;
  }

  /**
   * Each method locks the outer FeedStore, so edits are serialized with reads. Every method except
   * close first checks that close has not run, and throws IllegalStateException if it has.
   */
  public class Editor {

    private SQLiteDatabase db;
    /**
     * Compiled on the first insertWord call and reused for every later one until close.
     */
    private SQLiteStatement insertStatement;

    private Editor(SQLiteDatabase db) {
      this.db = db;
    }

    /**
     * Empties all four tables inside the open transaction; the deletes persist only if
     * markSuccessful is called before close. Returns this so calls can be chained.
     */
    public Editor clearAll() {
      synchronized (FeedStore.this) {
        checkOpen();
        db.delete("contents", null, null);
        db.delete("received_contents", null, null);
        db.delete("words", null, null);
        db.delete("updates", null, null);
      }
      return this;
    }

    /**
     * Must come before close; close alone ends the transaction without committing, which rolls
     * back every change made through this Editor.
     */
    public void markSuccessful() {
      synchronized (FeedStore.this) {
        checkOpen();
        db.setTransactionSuccessful();
      }
    }

    /**
     * The cached statement is released before the transaction ends and the handle closes. Setting
     * db to null makes later calls fail checkOpen, and clearing editing lets readers close the
     * database again.
     */
    public void close() {
      synchronized (FeedStore.this) {
        if (insertStatement != null) {
          insertStatement.close();
          insertStatement = null;
        }
        db.endTransaction();
        db.close();
        db = null;
        editing = false;
      }
    }

    /**
     * Returns the new row id, which is the autoincrement num to pass as updateNum, or -1 on
     * failure.
     */
    public long insertUpdate(long updatedAt) {
      synchronized (FeedStore.this) {
        checkOpen();
        ContentValues values = new ContentValues(1);
        values.put("updated_at", Long.valueOf(updatedAt));
        return db.insert("updates", null, values);
      }
    }

    public boolean replaceContent(Content content) {
      synchronized (FeedStore.this) {
        checkOpen();
        ContentValues values = new ContentValues(5);
        values.put("uid", content.getUid());
        values.put("type", Integer.valueOf(content.getType()));
        values.put("filename", content.getFilename());
        values.put("title", content.getTitle());
        values.put("enabled", content.isEnabled());

        // REPLACE first deletes any row that clashes on uid or on the unique filename. A new uid
        // with an existing filename therefore removes the other content's row.
        return (db.replace("contents", null, values) != -1) ? true : false;
      }
    }

    /**
     * Writes a contents row from the feed item with enabled forced to true, then a
     * received_contents row stamped with updateNum. If the first write fails it returns false and
     * skips the second; the first write is undone only if the transaction is rolled back.
     */
    public boolean replaceReceivedContent(FeedItem contentInfo, long updateNum) {
      synchronized (FeedStore.this) {
        checkOpen();
        {
          ContentValues values = new ContentValues(5);
          values.put("uid", contentInfo.getContentUid());
          // Category becomes type, label becomes filename and key becomes title.
          values.put("type", Integer.valueOf(contentInfo.getCategory()));
          values.put("filename", contentInfo.getLabel());
          values.put("title", contentInfo.getKey());
          values.put("enabled", true);

          if (db.replace("contents", null, values) == -1) {
            return false;
          }
        }
        {
          ContentValues values = new ContentValues(8);
          values.put("uid", contentInfo.getContentUid());
          values.put("guidance", contentInfo.getSubtitle());
          values.put("copyright", contentInfo.getDescription());
          values.put("version", contentInfo.getSummary());
          values.put("need_auth", contentInfo.isStarred());
          values.put("can_display_user", contentInfo.isRead());
          values.put("last_fed_at", contentInfo.getTimestamp());
          values.put("last_updated_num", updateNum);

          return (db.replace("received_contents", null, values) != -1);
        }
      }
    }

    public boolean insertWord(String contentUid, WordInfo word, long updateNum) {
      synchronized (FeedStore.this) {
        checkOpen();

        boolean result;
        long insertId;

        // Prepared once per Editor. INSERT OR REPLACE overwrites a row with the same word,
        // reading, hinshi and contents_uid instead of failing the UNIQUE constraint.
        if (insertStatement == null) {
          insertStatement =
              db
                  .compileStatement("INSERT OR REPLACE INTO words(word, reading, hinshi, comment, last_updated_num,"
                      + " can_display_user, contents_uid) VALUES(?, ?, ?, ?, ?, ?, ?)");
        }

        SQLiteStatement statement = insertStatement;
        try {
          statement.bindString(1, word.text);
          statement.bindString(2, word.reading);
          // score fills the hinshi column and hasAccent fills can_display_user, the flag that
          // getWordsUpdate filters on.
          statement.bindLong(3, word.score);
          statement.bindString(4, word.note);
          statement.bindLong(5, updateNum);
          statement.bindLong(6, word.hasAccent ? 1L : 0L);
          statement.bindString(7, contentUid);

          insertId = statement.executeInsert();
          result = insertId == -1 ? false : true;
        } finally {
          // Cleared in finally so bindings left by a failed call do not carry into the next insert
          // on the shared statement.
          statement.clearBindings();
        }

        return result;
      }
    }

    public boolean deleteWord(String contentUid, WordInfo word) {
      synchronized (FeedStore.this) {
        checkOpen();
        // Matches the same four columns as the unique key, using score as hinshi just as
        // insertWord does. Returns false when no row matched.
        int numRows =
            db.delete("words", "contents_uid = ? AND word = ? AND reading = ? AND hinshi = ?",
                new String[] { contentUid, word.text, word.reading,
                    String.valueOf(word.score) });
        return numRows == 0 ? false : true;
      }
    }

    private void checkOpen() {
      if (db == null) {
        throw new IllegalStateException("Editor has already closed.");
      }
    }
  }

  /**
   * Version 1 schema. onUpgrade is empty, so raising the version number would leave existing
   * tables unchanged.
   */
  static final class DbHelper extends SQLiteOpenHelper {

    DbHelper(Context context) {
      super(context, "feed.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Table creation runs in its own transaction; an SQLiteException is logged rather than
      // thrown.
      db.beginTransaction();
      try {
        db.execSQL("CREATE TABLE IF NOT EXISTS contents"
            + "(uid TEXT PRIMARY KEY, type INTEGER, filename TEXT UNIQUE,"
            + " title TEXT, enabled INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS updates"
            + "(num INTEGER PRIMARY KEY AUTOINCREMENT, updated_at INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS received_contents"
            + "(uid TEXT PRIMARY KEY, guidance TEXT, copyright TEXT, version TEXT,"
            + " need_auth INTEGER DEFAULT 1, can_display_user INTEGER DEFAULT 1,"
            + " last_fed_at INTEGER DEFAULT 0, last_updated_num INTEGER DEFAULT 0)");
        // The UNIQUE key over word, reading, hinshi and contents_uid is what insertWord's OR
        // REPLACE relies on.
        db.execSQL("CREATE TABLE IF NOT EXISTS words"
            + "(word TEXT, reading TEXT, hinshi INTEGER, comment TEXT,"
            + " can_display_user INTEGER DEFAULT 0, last_updated_num INTEGER REFERENCES updates(num),"
            + " contents_uid TEXT REFERENCES contents(uid), UNIQUE(word, reading, hinshi, contents_uid))");
        db.setTransactionSuccessful();
      } catch (SQLiteException e) {
        LogGuard.checkObjectThrowableDebug(LOG_TAG, "DB creation was failed.", e);
      } finally {
        db.endTransaction();
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
