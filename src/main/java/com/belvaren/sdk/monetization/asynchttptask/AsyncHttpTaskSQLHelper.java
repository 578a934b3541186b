/*
 * Opens the SQLite file that holds the deferred HTTP task table and creates its schema. The
 * writable database sits in a static field shared by all helper instances: the constructor opens
 * it when it is null, close releases it, and AsyncHttpDbAdapter reaches it through getDatabase
 * between those two calls. The schema version is 10; a new file or one below version 9 gets its
 * table from upgradeToVersion9.
 */
package com.belvaren.sdk.monetization.asynchttptask;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AsyncHttpTaskSQLHelper extends SQLiteOpenHelper {
	/**
	 * Shared by all instances; null while no helper is open.
	 */
	protected static SQLiteDatabase dataBase;

	// SQL Table
	public static final String TABLE_TASKS = "async_http_task_list";

	private static String databasePath = "/data/data/com.belvaren.sdk.monetization/databases/";
	private static String databaseName = "async_http_task.db";
	private final Context context;

	static SQLiteDatabase getDatabase() {
		return dataBase;
	}

	/**
	 * Opening at version 10 runs onCreate for a new file or onUpgrade for an older one before the
	 * handle is stored.
	 */
	public AsyncHttpTaskSQLHelper(Context context) {
		super(context, databaseName, null, 10);
		this.context = context;
		// the database directory of the app that hosts the SDK
		databasePath = context.getDatabasePath(databaseName).getParent() + "/";
		if (dataBase == null)
			dataBase = getWritableDatabase();
	}

	/**
	 * Also clears the static handle, so the next constructor opens a new one.
	 */
	@Override
	public void close() {
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database takes the upgrade path from version 0, so both paths build the same
		// schema.
		onUpgrade(db, 0, 10);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("MONETIZATION", "AsyncHttpTaskSQLHelper.onUpgrade: oldVersion: " + oldVersion
				+ ", newVersion=" + newVersion);

		// Versions 9 and 10 already have the table, so an upgrade from 9 changes nothing.
		if (oldVersion < 9)
			upgradeToVersion9(db);
	}

	private void upgradeToVersion9(SQLiteDatabase db) {
		String sqlCreate = "CREATE TABLE " + TABLE_TASKS + " ( "
				+ "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + " name TEXT, "
				+ " url TEXT, " + " https INTEGER, " + " active INTEGER, "
				+ " notification_id INTEGER, " + " start_after LONG, " + " event_date TEXT, "
				+ " class_name TEXT"
				+ ")";
		Log.d("MONETIZATION", "AsyncHttpTaskSQLHelper, upgradeToVersion9: " + sqlCreate);
		db.execSQL(sqlCreate);
	}

	/**
	 * Opens or creates the file at databasePath straight into the shared handle when checkDataBase
	 * cannot open it.
	 */
	public void createDataBase() {
		boolean dbExist = checkDataBase();
		if (dbExist == false) {
			try {
				dataBase = context.openOrCreateDatabase(
						databasePath + databaseName,
						SQLiteDatabase.CREATE_IF_NECESSARY,
						null);
			} catch (Exception e) {
				Log.e("MONETIZATION", "DatabaseHelper, Error create database " + e.toString());
			}
		}
	}

	/**
	 * True only if the file opens read-only; a failure to open is logged and counted as absent.
	 */
	private static boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(databasePath + databaseName, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Log.e("MONETIZATION", "TransactionStorageSQLHelper, checkDatabase: " + e.toString());
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	/**
	 * Replaces the shared handle with a read-write one; throws SQLException if the file cannot be
	 * opened.
	 */
	public void openDataBase() throws SQLException {
		dataBase = SQLiteDatabase.openDatabase(databasePath + databaseName, null,
				SQLiteDatabase.OPEN_READWRITE);
	}
}
