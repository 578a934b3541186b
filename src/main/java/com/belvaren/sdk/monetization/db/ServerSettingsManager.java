/*
 * Keeps name-value settings in the server_settings table: it reads them as text or booleans,
 * writes booleans, and replaces them all with what the get_settings request returns. Each read and
 * write takes DonateDatabaseHelper.DB_UPDATE_MUTEX, opens a helper and closes it in a finally. The
 * server update fetches first, outside the lock. Then, under the lock, it saves the LOCAL_SETTINGS
 * values, clears the table, writes the server's pairs and writes the saved values back.
 */
package com.belvaren.sdk.monetization.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Settings that the server sends, and the flags that the SDK keeps for itself, in server_settings.
 */
public class ServerSettingsManager
{
	public static final String	URL_GET_SETTINGS	= "/api1/update/get_settings?";
	public static final String	LEGAL_OPTION		= "LEGAL_OPTION";

	/**
	 * Flags that the SDK sets itself; they survive an update from the server.
	 */
	static final String[]		LOCAL_SETTINGS		= { "PENDING_TRANSACTIONS_RESTORED",
			BillingService.MARKET_IS_UNAVAILABLE_SETTING,
			TransactionStorageManager.TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME };

	private final Context		context;

	public ServerSettingsManager( Context context )
	{
		this.context = context;
	}

	public boolean getBooleanSetting( String name, boolean defaultValue )
	{
		String value = getSetting( name );
		// Boolean.parseBoolean is true only for "true" in any letter case, so a stored "yes" or
		// "1" reads as false; only a missing row gives defaultValue.
		return value == null ? defaultValue : Boolean.parseBoolean( value );
	}

	public void setBooleanSetting( String name, boolean value )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			DonateDatabaseHelper helper = new DonateDatabaseHelper( context );
			try
			{
				putSetting( helper.getDb(), name, String.valueOf( value ) );
			}
			finally
			{
				helper.close();
			}
		}
	}

	public boolean isLegalOptionEnabled()
	{
		return getBooleanSetting( LEGAL_OPTION, false );
	}

	/**
	 * Replaces the server's settings with those it sends now: a JSON object of names and values.
	 */
	public void updateSettingsFromServer()
	{
		DonateServiceUtils donateServiceUtils = new DonateServiceUtils( context );
		String requestedUrl = donateServiceUtils.getServerHost() + URL_GET_SETTINGS;
		requestedUrl += "MNC=" + donateServiceUtils.getMNC();
		requestedUrl += "&MCC=" + donateServiceUtils.getMCC();
		requestedUrl += "&imei=" + donateServiceUtils.getIMEI();
		try
		{
			// Without a promotion id nothing is sent and the stored settings stay as they are; a
			// failed request below ends the same way.
			requestedUrl += "&promotion=" + donateServiceUtils.getPromotionId();
		}
		catch( PurchaseConfigurationException e1 )
		{
			Log.w( Monetization.TAG, "updateSettingsFromServer: unable to get promotion id", e1 );
			return;
		}
		String responseData;
		try
		{
			responseData = donateServiceUtils.readHttpContent( requestedUrl );
		}
		catch( PurchaseException e )
		{
			Log.e( Monetization.TAG, "updateSettingsFromServer, unable to receive http result: " + e.toString() );
			return;
		}

		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			DonateDatabaseHelper helper = new DonateDatabaseHelper( context );
			try
			{
				// Parsed before anything is deleted, so an answer that is not a JSON object throws
				// here and leaves the table untouched.
				JSONObject settings = new JSONObject( responseData );
				Map<String, String> localSettings = new HashMap<String, String>();
				for( String name : LOCAL_SETTINGS )
				{
					// The static form reads through the helper already open here, where the
					// instance form would open and close a second one.
					String value = getSetting( helper.getDb(), name );
					if(value != null)
						localSettings.put( name, value );
				}
				helper.deleteAllServerSettings();
				Iterator<String> names = settings.keys();
				while(names.hasNext())
				{
					String name = names.next();
					// getString turns any JSON value into text, so a served false is stored as
					// "false", which getBooleanSetting reads back as false.
					putSetting( helper.getDb(), name, settings.getString( name ) );
				}
				// Written after the server's pairs, so a saved local flag wins over a server value
				// of the same name; a local name that had no row stays absent.
				for( Map.Entry<String, String> setting : localSettings.entrySet() )
				{
					putSetting( helper.getDb(), setting.getKey(), setting.getValue() );
				}
			}
			catch( Exception ex )
			{
				Log.e( Monetization.TAG, "updateSettingsFromServer: " + ex.toString() );
			}
			finally
			{
				helper.close();
			}
		}
	}

	private String getSetting( String name )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			DonateDatabaseHelper helper = new DonateDatabaseHelper( context );
			try
			{
				return getSetting( helper.getDb(), name );
			}
			finally
			{
				helper.close();
			}
		}
	}

	private static String getSetting( SQLiteDatabase db, String name )
	{
		Cursor cursor = db.rawQuery( "SELECT value FROM " + DonateDatabaseHelper.TABLE_SERVER_SETTINGS + " WHERE name=?",
				new String[] { name } );
		try
		{
			return cursor.moveToFirst() ? cursor.getString( 0 ) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	private static void putSetting( SQLiteDatabase db, String name, String value )
	{
		ContentValues cv = new ContentValues();
		cv.put( "name", name );
		cv.put( "value", value );
		// name is the table's primary key, so CONFLICT_REPLACE overwrites an existing row of that
		// name instead of adding a second one.
		db.insertWithOnConflict( DonateDatabaseHelper.TABLE_SERVER_SETTINGS, null, cv, SQLiteDatabase.CONFLICT_REPLACE );
	}
}
