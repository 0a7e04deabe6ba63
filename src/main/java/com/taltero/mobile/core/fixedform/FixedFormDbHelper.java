/*
 * Creates the fixed-form category and sentence tables and seeds them from the bundled raw
 * resource, and rebuilds them on upgrade or reset. The seed data is line based: a line starting
 * with "!!" opens a category, and a line "?title#N" is followed by N content lines. loadStream
 * inserts each row as soon as it is read, all inside one transaction. Rebuilding always drops the
 * sentence table before the category table it references, then recreates both.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class FixedFormDbHelper {
	
	public static void createAndLoad(Context context, SQLiteDatabase db) {
		createTables(db);
		loadDefaults(context, db);
	}
	
	public static void upgradeFrom(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Only a real upgrade rebuilds the tables. An oldVersion of 0, or a newVersion that is
		 // not higher, leaves them as they are. A rebuild discards every stored row and reloads
		 // the defaults.
		 if (oldVersion > 0 && oldVersion < newVersion) {
			 dropAndReload(context, db);
		 }
	}
	static void dropAndReload(Context context, SQLiteDatabase db) {
		// On a read-only handle nothing is changed; the assert only fires when Java assertions are
		// enabled.
		if (db.isReadOnly()) {
			assert false;
		} else {
			db.execSQL("DROP TABLE IF EXISTS fixed_form_sentence");
			db.execSQL("DROP TABLE IF EXISTS fixed_form_category");
			FixedFormDbHelper.createTables(db);
			FixedFormDbHelper.loadDefaults(context, db);
		}
	}
	
    private static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE fixed_form_category ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "title TEXT,"
				+ "sort_index INTEGER"
				+ ");");
		db.execSQL("CREATE TABLE fixed_form_sentence ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "category" +
				" INTEGER REFERENCES fixed_form_category,"
				+ "title TEXT,"
				+ "content TEXT,"
				+ "sort_index INTEGER"
				+ ");");
	}
	
	static void loadDefaults(Context context, SQLiteDatabase db) {
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(R.raw.ffs);
			loadStream(context, db, is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException fis_ioe) {}
			}
		}
	}
	
	static void loadStream(Context context, SQLiteDatabase db, InputStream is) {
		LineNumberReader lnr = null;
		// categoryId stays 0 until the first "!!" line, so sentences that appear before any header
		// are inserted with category 0.
		long categoryId = 0;
		// i numbers categories from 0 across the whole file. j numbers sentences from 0 within the
		// current category and is reset at each header.
		int i = 0;
		int j = 0;
		StringBuilder content = new StringBuilder();
		try {
			lnr = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
			db.beginTransaction();
			for (String line = lnr.readLine(); line != null; line = lnr.readLine()) {
				if (line.startsWith("!!")) {
					ContentValues values = new ContentValues();
					values.put("title", line.substring(2));
					values.put("sort_index", i);
					
					// db.insert returns the new row id, which becomes the category value of the
					// sentences that follow.
					categoryId = db.insert("fixed_form_category", null, values);
					j = 0;
					i++;
				} else if (line.startsWith("?")) {
					ContentValues values = new ContentValues();
					line = line.substring(1);
					// The split is on the last '#', so a title may itself contain '#': "?A#B#2"
					// gives the title "A#B" and 2 content lines.
					int sepPos = line.lastIndexOf('#');
					values.put("title", line.substring(0, sepPos));
					values.put("category", categoryId);
					int lineCnt = Integer.parseInt(line.substring(sepPos + 1));
					content.delete(0, content.length());
					// Reads the next lineCnt lines as content, each followed by '\n'. The final
					// '\n' is removed afterwards, so the lines "x" and "y" become "x\ny".
					for (int k = 0; k < lineCnt; k++) {
						content.append(lnr.readLine());
						content.append('\n');
					}
					content.delete(content.length() - 1, content.length());
					values.put("content",
							content.toString());
					values.put("sort_index", j);

					db.insert("fixed_form_sentence",
							null, values);
					j++;
				}
			}
			// This is reached only when no IOException occurred. Without it, endTransaction rolls
			// back every insert of this load.
			db.setTransactionSuccessful();
		} catch (IOException e) {
			LogGuard.checkObjectThrowableDebug("DataUpdater#load",
					e.getLocalizedMessage(), e);
		}
		finally {
			// The caller's stream is closed here, and loadDefaults closes it again in its own
			// finally.
			if (is != null) {
				try {
					is.close();
				} catch (IOException lnr_ioe) {}
			}
			db.endTransaction();
		}
	}
	
	static void resetWithUncategorized(Context context, SQLiteDatabase db) {
		if (db.isReadOnly()) {
			assert false;
		} else {
			db.execSQL("DROP TABLE IF EXISTS fixed_form_sentence");
			db.execSQL("DROP TABLE IF EXISTS fixed_form_category");
			FixedFormDbHelper.createTables(db);
			// Recreates both tables empty and inserts a single category with the fixed _id 1 and
			// sort_index 0.
			ContentValues values = new ContentValues(); 
			values.put("title", "未分類");
			values.put("sort_index", 0);
			values.put("_id", 1);
			db.insert("fixed_form_category", null, values);
		}
	} 
}
