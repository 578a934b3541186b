/*
 * Writes an entry of payment method, transaction id and text to the Android log under the
 * MONETIZATION tag and, when a context is given, as a row of transaction_logs. The static add
 * overloads only turn a PaymentMethod into text and build an instance. sendLogsToServer later
 * reads every row in id order, posts them as one JSON array, and deletes rows up to the last id it
 * read.
 */
package com.belvaren.sdk.monetization.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's journal: each entry goes to the Android log and is kept in the database until it is
 * sent to the server.
 */
public class TransactionLog
{
	public static final String	URL_SEND_LOGS	= "/api1/logs/add_logs";

	private final Context		context;

	public TransactionLog( Context context )
	{
		this.context = context;
	}

	public static void add( Context context, String text, boolean isError )
	{
		add( context, (String) null, null, text, isError );
	}

	public static void add( Context context, PaymentMethod paymentMethod, String transactionId, String text, boolean isError )
	{
		add( context, paymentMethod == null ? null : paymentMethod.toString(), transactionId, text, isError );
	}

	public static void add( Context context, String paymentMethod, String transactionId, String text, boolean isError )
	{
		new TransactionLog( context ).add( paymentMethod, transactionId, text, isError );
	}

	public void add( String paymentMethod, String transactionId, String text, boolean isError )
	{
		// A missing method or id prints as null: add(context, "before the start", false) logs
		// "[null, null] before the start".
		String message = "[" + paymentMethod + ", " + transactionId + "] " + text;
		if(isError)
			Log.e( "MONETIZATION", message );
		else
			Log.i( "MONETIZATION", message );
		if(context == null)
			return;
		// Any failure to store is caught and logged, so an add never throws into its caller; the
		// Android log line above is already written by then.
		try
		{
			DonateDatabaseHelper helper = new DonateDatabaseHelper( context );
			try
			{
				ContentValues cv = new ContentValues();
				cv.put( "payment_method", paymentMethod );
				cv.put( "transaction_id", transactionId );
				cv.put( "text", text );
				cv.put( "is_error", isError ? 1 : 0 );
				cv.put( "event_date", new Date().toGMTString() );
				helper.getDb().insert( DonateSQLHelper.TABLE_TRANSACTION_LOGS, null, cv );
			}
			finally
			{
				helper.close();
			}
		}
		catch( Exception ex )
		{
			Log.e( "MONETIZATION", "TransactionLog.add: unable to keep the entry: " + ex.toString() );
		}
	}

	/**
	 * Posts the kept entries to the server and drops those that were posted.
	 */
	public void sendLogsToServer() throws PurchaseException
	{
		JSONArray entries = new JSONArray();
		long lastId = -1;
		DonateDatabaseHelper helper = new DonateDatabaseHelper( context );
		try
		{
			Cursor cursor = helper.getDb().rawQuery( "SELECT * FROM " + DonateSQLHelper.TABLE_TRANSACTION_LOGS + " ORDER BY id", null );
			try
			{
				while(cursor.moveToNext())
				{
					JSONObject entry = new JSONObject();
					for( String column : cursor.getColumnNames() )
					{
						// Each column is read as text, so id and is_error reach the server as
						// strings, and the JSON keys are the column names.
						entry.put( column, cursor.getString( cursor.getColumnIndex( column ) ) );
					}
					entries.put( entry );
					// Rows come in ascending id, so the last one read holds the highest id sent.
					lastId = cursor.getLong( cursor.getColumnIndex( "id" ) );
				}
			}
			finally
			{
				cursor.close();
			}
		}
		catch( Exception ex )
		{
			Log.e( "MONETIZATION", "sendLogsToServer: unable to read the entries: " + ex.toString() );
			// A failed read sends nothing and returns quietly, whereas a failed post throws.
			return;
		}
		finally
		{
			helper.close();
		}
		if(entries.length() == 0)
			return;

		DonateServiceUtils utils = new DonateServiceUtils( context );
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair( "MNC", utils.getMNC() ) );
		data.add( new BasicNameValuePair( "MCC", utils.getMCC() ) );
		data.add( new BasicNameValuePair( "imei", utils.getIMEI() ) );
		data.add( new BasicNameValuePair( "logs", entries.toString() ) );
		// A PurchaseException from the post leaves the method before the delete, so the rows stay
		// and go out again with the next send.
		utils.readPostHttpContent( utils.getServerHost() + URL_SEND_LOGS, data );

		helper = new DonateDatabaseHelper( context );
		try
		{
			// Deleting by id<=lastId rather than clearing the table keeps entries added while the
			// post ran: with rows 1 to 5 sent and row 6 added meanwhile, only rows 1 to 5 are
			// removed.
			helper.getDb().delete( DonateSQLHelper.TABLE_TRANSACTION_LOGS, "id<=?", new String[] { String.valueOf( lastId ) } );
		}
		finally
		{
			helper.close();
		}
	}
}
