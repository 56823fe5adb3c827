/*
 * Opens the ORMLite-backed SQLite database yuan_cheng_user.db at version 1. onCreate only logs,
 * and onUpgrade reruns onCreate, so a version bump repeats the same setup rather than migrating
 * existing data.
 */
package com.tortalix.football.kernel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "yuan_cheng_user.db";
    // SQLiteOpenHelper rejects versions below 1
    private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.i("DatabaseHelper", "db_version:" + DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		Log.i("DatabaseHelper", "create tables...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.i("DatabaseHelper", "upgrade tables...");
		// Reusing onCreate keeps first install and upgrade on one path, so any setup added to
		// onCreate also runs on upgrade.
		onCreate(db, connectionSource);
	}

    @Override
    public void close() {
        super.close();
    }
}
