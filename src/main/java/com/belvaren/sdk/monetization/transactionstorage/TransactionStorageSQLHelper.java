package com.belvaren.sdk.monetization.transactionstorage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * All instances share one static SQLiteDatabase. The first constructor opens it, and close() on
 * any instance closes it for all.
 */
public class TransactionStorageSQLHelper extends SQLiteOpenHelper{

	private final Context context;

	public static final String TRANSACTION_LIST = "transaction_list";

	 //The Android's default system path of your application database.
	 private static String DATABASE_DIRECTORY = "/data/data/com.belvaren.sdk.monetization/databases/";

	 private static String DATABASE_NAME = "transaction_storage.db";

	 protected static SQLiteDatabase dataBase;

	 static SQLiteDatabase getDataBase() {
		return dataBase;
	}

	/**
	 * Constructor
	 * Keeps a reference of the passed context and opens the shared writable database if it is not open yet.
	 *
	 * @param context
	 */
	public TransactionStorageSQLHelper(Context context) {

		// Schema version 10. Raising it makes getWritableDatabase run onUpgrade on existing
		// installs.
		super(context, DATABASE_NAME, null, 10);
		this.context = context;
		// the database directory of the app that hosts the SDK
		DATABASE_DIRECTORY = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		// Opening here may run onCreate or onUpgrade.
		if (dataBase == null) {
			dataBase = this.getWritableDatabase();
		}

	}

	@Override
	public void close() {

		// Nulling the field lets the next constructor reopen the database.
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
		}

		super.close();
	}

	/**
	 * Creates the tables by running all upgrades from version 0.
	 *
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install runs the same steps as an upgrade from version 0.
		onUpgrade(db, 0, 10);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i("MONETIZATION", "TransactionStorageSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);

		// The table is created only when coming from below 9, which assumes it does not exist yet.
		// Going from 9 to 10 changes nothing.
		if (oldVersion < 9){
			String sql = "CREATE TABLE " +
					TRANSACTION_LIST +
					" ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					" payment_method INTEGER, " +
					" meta_info TEXT, " +
					" transaction_id TEXT, " +
					" money_charged INTEGER, " +
					" monetization_server_informed INTEGER, " +
					" application_server_informed INTEGER," +
					" product_name TEXT," +
					" android_application_informed_about_money_charged INTEGER," +
					" android_application_informed_about_confirmation INTEGER, " +
					" event_date TEXT" +
					")";
			Log.d("MONETIZATION", "TransactionStorageSQLHelper, upgradeToVersion9: " + sql);
			db.execSQL(sql);
		}

	}
	/**
	 * Creates the database file if it does not exist yet.
	 *
	 * */
	public void createDataBase(){

		// If creation fails, the error is only logged and the shared handle is left as it was.
		boolean dbExist = isDatabaseExisting();

		if(!dbExist){
			String dbPath = DATABASE_DIRECTORY + DATABASE_NAME;

			try {
				dataBase = context.openOrCreateDatabase(dbPath, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			}
			catch (Exception e){
				Log.e("MONETIZATION", 	"TransactionStorageSQLHelper, Error create database " + e.toString());
			}
		}
	}

	/**
	 * Check if the database already exists.
	 *
	 * @return true if it exists, false if it doesn't
	 */
	private static boolean isDatabaseExisting(){

		SQLiteDatabase checkDB = null;

		try{
			String myPath = DATABASE_DIRECTORY + DATABASE_NAME;
			// Existence is tested by opening the file read-only. Any SQLiteException counts as
			// absent.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

		}catch(SQLiteException e){

			Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());

		}

		if(checkDB != null){
			checkDB.close();
		}

		return checkDB != null;
	}



	/**
	 * Open the database, so it can be used.
	 *
	 * @throws SQLException
	 */
	public void openDataBase() throws SQLException {

		String myPath = DATABASE_DIRECTORY + DATABASE_NAME;
		// Replaces the shared handle used by every helper instance.
		dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	}

}
