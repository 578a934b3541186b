/*
 * Creates and opens the SDK's SQLite file at schema version 10, with seven tables, and keeps the
 * one writable handle it hands out until close. A new file and an upgrade from below 10 take the
 * same path: onCreate calls onUpgrade from 0, which creates every table. Table names come from
 * DonateDatabaseHelper's constants, except transaction_logs, which is declared here.
 */
package com.belvaren.sdk.monetization.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the SDK's database of tariffs, currencies, sms logs, server settings, payment methods and
 * transaction log entries. DonateDatabaseHelper shares one instance.
 */
public class DonateSQLHelper extends SQLiteOpenHelper
{
	public static final String	TABLE_TRANSACTION_LOGS	= "transaction_logs";

	private static String		databaseName			= "donate.db";

	private SQLiteDatabase		dataBase;

	public DonateSQLHelper( Context context )
	{
		// Version 10 must match the bound in onUpgrade: raised to 11, onUpgrade would run with
		// oldVersion 10, which its branch skips, so no table would change.
		super( context, databaseName, null, 10 );
	}

	public SQLiteDatabase getDataBase()
	{
		// getWritableDatabase runs only on first use or after close; later calls return the same
		// handle.
		if(dataBase == null)
		{
			dataBase = getWritableDatabase();
		}
		return dataBase;
	}

	@Override
	public void close()
	{
		// Cleared before the superclass closes the handle, so the next getDataBase opens a new one
		// instead of returning a closed one.
		dataBase = null;
		super.close();
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		onUpgrade( db, 0, 10 );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		Log.i( "MONETIZATION", "DonateSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion );
		if(oldVersion < 10)
		{
			db.execSQL( "CREATE TABLE " + DonateDatabaseHelper.TABLE_TARIFFS
					+ " ( id INTEGER PRIMARY KEY AUTOINCREMENT, prefix TEXT, amount INTEGER, currency TEXT, service_number TEXT )" );
			db.execSQL( "CREATE TABLE " + DonateDatabaseHelper.TABLE_CURRENCIES
					+ " ( id INTEGER PRIMARY KEY AUTOINCREMENT, source_currency TEXT, source_value REAL,"
					+ " destination_currency TEXT, destination_value REAL )" );
			db.execSQL( "CREATE TABLE " + DonateDatabaseHelper.TABLE_LAST_UPDATE
					+ " ( id INTEGER PRIMARY KEY AUTOINCREMENT, mcc TEXT, mnc TEXT, date_update TEXT )" );
			db.execSQL( "CREATE TABLE " + DonateDatabaseHelper.TABLE_SMS_LOGS
					+ " ( id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, meta_info TEXT, product_id TEXT,"
					+ " is_received INTEGER, is_confirmed INTEGER, date_create TEXT, date_modify TEXT )" );
			db.execSQL( "CREATE TABLE " + DonateDatabaseHelper.TABLE_SERVER_SETTINGS
					+ " ( name TEXT PRIMARY KEY, value TEXT )" );
			db.execSQL( "CREATE TABLE " + DonateDatabaseHelper.PAYMENT_METHODS + " ( payment_method TEXT )" );
			db.execSQL( "CREATE TABLE " + TABLE_TRANSACTION_LOGS
					+ " ( id INTEGER PRIMARY KEY AUTOINCREMENT, payment_method TEXT, transaction_id TEXT, text TEXT,"
					+ " is_error INTEGER, event_date TEXT )" );
		}
	}
}
