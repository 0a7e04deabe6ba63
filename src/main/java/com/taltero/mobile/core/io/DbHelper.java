/*
 * Opens the app's SQLite database at schema version 2 and hands table creation and upgrades to
 * FixedFormDatabase. It passes along the Context kept from the constructor.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltero.mobile.core.fixedform.FixedFormDatabase;

// SQLite DB ヘルパー。

public final class DbHelper extends SQLiteOpenHelper {
    private final Context mContext;

    public DbHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade on existing databases
        // with the old and new numbers.
        super(context, "atok.db", null, 2);
        mContext = context;
    }

    // DBを初回生成した時
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // 各テーブルを生成
        FixedFormDatabase.createTables(mContext, db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FixedFormDatabase.upgradeTables(mContext, db, oldVersion, newVersion);
    }
}
