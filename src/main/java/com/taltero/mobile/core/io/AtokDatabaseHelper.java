/*
 * Opens the SQLite file atok.db at schema version 2. Both first-time creation and version upgrades
 * go to FixedFormDbHelper, which receives the stored Context along with the database.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltero.mobile.core.fixedform.FixedFormDbHelper;

/**
 * ATOK用データベースの作成、更新管理
 */
public final class AtokDatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
     * the next open.
     */
    private static final int VERSION = 2;

    public AtokDatabaseHelper(final Context context) {
        super(context, "atok.db", null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        FixedFormDbHelper.createAndLoad(context, db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {
        FixedFormDbHelper.upgradeFrom(context, db, oldVersion,
                newVersion);
    }
}
