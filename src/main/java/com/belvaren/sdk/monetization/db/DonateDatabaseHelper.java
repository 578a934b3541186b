/*
 * Wraps one SQLite database shared by every instance: the first constructor creates a static
 * DonateSQLHelper, each instance caches its database, and close() on the last live instance closes
 * and drops the helper. Instance numbers and a live count record which instances are still open.
 * The database holds SMS tariffs, currency conversion rows, a single last-update row, SMS log rows
 * and payment method names. The tariff lookups read the tariff currency, convert the requested
 * amount through the currencies table if needed, pick one stored amount and build a Tariff priced
 * back in the requested currency. Lookups and SMS log methods lock DB_UPDATE_MUTEX, while the
 * plain delete and insert methods take no lock.
 */
package com.belvaren.sdk.monetization.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.Tariff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DonateDatabaseHelper
{

	/**
	 * Used as a lock object: Java interns string constants, so every block that synchronizes on
	 * this value, in this class or elsewhere, shares one monitor.
	 */
	public static final String	DB_UPDATE_MUTEX		= "SMS_TARIFF_DB_UPDATE_MUTEX";
	public static final String	TABLE_TARIFFS		= "tariffs";
	public static final String	TABLE_CURRENCIES	= "currencies";
	public static final String	TABLE_LAST_UPDATE	= "last_tariffs_update";
	public static final String	TABLE_SMS_LOGS		= "sms_logs";
	public static final String TABLE_SERVER_SETTINGS = "server_settings";
	public static final String PAYMENT_METHODS="payment_methods";

	/**
	 * Created by the first constructor and set back to null by the close() that leaves no live
	 * instance, so a later constructor builds a new one.
	 */
	static DonateSQLHelper	sharedHelper;
	
	private final Context context;
	
	/**
	 * Only ever increases, so each number handed out is unique for the life of the process.
	 */
	static volatile int	instanceCounter		= 0;
	/**
	 * Number of instances constructed but not yet closed; close() tests it for zero before closing
	 * the shared helper.
	 */
	static int			activeInstances		= 0;
	/**
	 * Numbers of open instances, kept so a second release of the same number can be detected.
	 */
	static Set<Integer>	instanceNumbers		= new HashSet();

	/**
	 * Bumps both counters and records the new number; for example the first two constructions get
	 * 1 and 2 and leave activeInstances at 2.
	 */
	private static synchronized int allocateInstanceNumber()
	{
		activeInstances++;
		instanceNumbers.add( ++instanceCounter );
		return instanceCounter;
	}

	/**
	 * The count is decremented before the set is checked, and a number not in the set (released
	 * before or never allocated) raises a RuntimeException.
	 */
	private static synchronized void releaseInstanceNumber( Integer instanceNumber )
	{
		activeInstances--;
		if(! instanceNumbers.contains( instanceNumber ))
		{
			throw new RuntimeException( "instance with number " + instanceNumber + " deleted twice!" );
		}
		instanceNumbers.remove( instanceNumber );
	}

	public static synchronized int getActiveInstancesCount()
	{
		return activeInstances;
	}

	public int getInstanceNumber()
	{
		return instanceNumber;
	}

	int	instanceNumber	= 0;

	/**
	 * The constructor and close() lock the same interned literal, so creating the shared helper
	 * and counting instances cannot interleave with the last close tearing it down.
	 */
	public DonateDatabaseHelper( Context context )
	{
		synchronized( "DonateDatabaseHelper.getWritableDatabase" )
		{
			if(sharedHelper == null)
			{
				sharedHelper = new DonateSQLHelper( context );
			}
			dataBase = sharedHelper.getDataBase();
			this.context = context;
			instanceNumber = allocateInstanceNumber();
		}
	}

	/**
	 * Database
	 */
	protected SQLiteDatabase	dataBase;

	/**
	 * Must be called once per instance; only when this makes the live count zero is the shared
	 * helper closed, and then only this instance's own dataBase field is cleared.
	 */
	public void close()
	{
		synchronized( "DonateDatabaseHelper.getWritableDatabase" )
		{
			releaseInstanceNumber( instanceNumber );

			// Locks the monitor the outer block already holds; Java monitors are reentrant, so
			// this does not block.
			synchronized( "DonateDatabaseHelper.getWritableDatabase" )
			{
				if(sharedHelper != null && getActiveInstancesCount() == 0)
				{
					sharedHelper.close();
					sharedHelper = null;
					dataBase = null;
				}
			}
		}
	}

	/**
	 * Returns the shared database; for the instance whose close() closed the helper this is null.
	 */
	public SQLiteDatabase getDb()
	{
		return dataBase;
	}

	/**
	 * Removes every currency row, with no lock and no transaction.
	 */
	public void deleteAllCurrencies()
	{
		dataBase.delete( TABLE_CURRENCIES, null, null );
	}

	public void deleteAllServerSettings()
	{
		dataBase.delete( TABLE_SERVER_SETTINGS, null, null );
	}

	/**
	 * Remove all tariffs from database
	 */
	public void deleteAllTariffs()
	{
		dataBase.delete( TABLE_TARIFFS, null, null );
	}

	/**
	 * The statement is compiled on each call and closed in finally even if the insert throws; the
	 * return is the new row id, or -1 when SQLite reports failure.
	 */
	public long insertCurrency( String source_currency, Double source_value, String destination_currency,
								Double destination_value )
	{
		SQLiteStatement statement = dataBase.compileStatement( "INSERT INTO " + TABLE_CURRENCIES
				+ "(source_currency,source_value,destination_currency,destination_value) " + "values (?,?,?,?)" );
		try
		{
			statement.bindString( 1, source_currency );
			statement.bindDouble( 2, source_value );
			statement.bindString( 3, destination_currency );
			statement.bindDouble( 4, destination_value );
			return statement.executeInsert();
		}
		finally
		{
			statement.close();
		}
	}

	
	/**
	 * amount is unboxed for bindLong, so a null amount throws a NullPointerException before
	 * anything is inserted.
	 */
	public long insertTariffs( String prefix, Integer amount, String currency, String service_number )
			
	{
		SQLiteStatement statement = dataBase.compileStatement( "INSERT INTO " + TABLE_TARIFFS
				+ "(prefix,amount,currency,service_number) " + "values (?,?,?,?)" );
		try
		{
			statement.bindString( 1, prefix );
			statement.bindLong( 2, amount );
			statement.bindString( 3, currency );
			statement.bindString( 4, service_number );
			return statement.executeInsert();
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * Empties the table first, so at most one update row remains, for the last mcc/mnc pair given.
	 * The date is written with Date.toGMTString, the format isDateForUpdate parses back.
	 */
	public void insertTariffUpdateDate( String mnc, String mcc )
	{
		SQLiteStatement statement = dataBase.compileStatement( "DELETE FROM "+TABLE_LAST_UPDATE );
		try
		{
			statement.executeInsert();
		}
		finally
		{
			statement.close();
		}
		statement = dataBase.compileStatement( "INSERT INTO " + TABLE_LAST_UPDATE
				+ "(mcc,mnc,date_update) values (?,?,?)" );
		try
		{
			statement.bindString( 1, mcc );
			statement.bindString( 2, mnc );
			statement.bindString( 3, new Date().toGMTString() );
			statement.executeInsert();
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * Returns true when no row exists for this mnc/mcc, which is the case for any pair but the
	 * last one stored. Otherwise it moves now back by delta hours and returns true if the stored
	 * time is before that; for example delta 24 with a row saved 30 hours ago gives true.
	 */
	public boolean isDateForUpdate( Integer delta, String mnc, String mcc )
	{
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime( now );
		c.add( Calendar.HOUR, delta * ( -1 ) );
		now = c.getTime();

		Cursor cursor = dataBase.rawQuery( "SELECT date_update " + " FROM " + TABLE_LAST_UPDATE
				+ " WHERE mnc=? AND mcc=? LIMIT 1", new String[] { mnc, mcc } );
		try
		{
			if(cursor.getCount() == 0)
				return true;

			cursor.moveToFirst();
			String dateStr = cursor.getString( cursor.getColumnIndex( "date_update" ) );
			Log.d( "MONETIZATION", "isDateForUpdate: latest date: " + dateStr + ", now=" + now );

			// Closed as soon as the value is read; the finally block checks isClosed, so closing
			// again there is skipped.
			if(cursor != null && ! cursor.isClosed())
			{
				cursor.close();
			}

			Date then = null;
			try
			{
				then = new Date( dateStr );
			}
			catch( Exception e )
			{
				Monetization.errorLog( context, "isDateForUpdate ex for creating date object from "
								+ dateStr );
				// An unparseable stored date is logged and counts as not due for update.
				return false;
			}
			return now.after( then );
		}
		finally
		{
			if(cursor != null && ! cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	/**
	 * Like getNearestTariff, but it accepts any stored amount inside a window around the converted
	 * amount. Example: currency row source 30, destination 1, request 5 with delta 1 and delta2 2
	 * gives 150 with window 120..210; from amounts 100,150,200,300 it picks 200, then the price is
	 * (int)(200/30)=6. Null is returned when no tariff, currency row or amount fits.
	 */
	public Tariff getNearestTariffWithRate( String originalCurrency, Integer originalAmount, Integer delta,
											Integer delta2 )
	{
		synchronized( DB_UPDATE_MUTEX )
		{
			Tariff nearest = null;
			double rate = 1;
			Cursor cursor = null;
			try
			{
				Integer transformedAmount = null;
				boolean isFormatedValue = false;
				cursor = dataBase.rawQuery( "SELECT currency " + " FROM " + TABLE_TARIFFS + " LIMIT 1", null );
				cursor.moveToFirst();
				if(cursor.getCount() == 0)
				{
					Log.w( "MONETIZATION", "DatabaseHelper, getNearestTariffRate: not found any tariff" );
					return null;
				}
				// Only the first tariff row's currency is read, and the others are taken to share
				// it.
				String tariffCurrency = cursor.getString( cursor.getColumnIndex( "currency" ) );
				// The request is upper-cased but the stored currency is compared as is, so only an
				// upper-case stored value matches.
				if(originalCurrency.toUpperCase().equals( tariffCurrency ))
				{
					isFormatedValue = true;
					transformedAmount = originalAmount;
				}

				if(! isFormatedValue)
				{
					if(cursor != null && ! cursor.isClosed())
					{
						cursor.close();
					}

					// The pattern has no wildcards, so this is an equality test, case-insensitive
					// for ASCII as SQLite LIKE is by default.
					cursor = dataBase.rawQuery( "SELECT  * " + " FROM " + TABLE_CURRENCIES
							+ " WHERE  destination_currency LIKE ? LIMIT 1",
							new String[] { originalCurrency.toUpperCase() } );
					if(cursor.getCount() == 0)
					{
						Log.w( "MONETIZATION", "DatabaseHelper, getNearestTariffRate: not found any currency" );
						return null;
					}
					cursor.moveToFirst();
					double sourceValue = cursor.getDouble( cursor.getColumnIndex( "source_value" ) );
					double destinationValue = cursor.getDouble( cursor.getColumnIndex( "destination_value" ) );

					// source/destination scales the requested amount into the tariff currency, and
					// both deltas get the same factor below.
					transformedAmount = (int) Math.round( ( sourceValue / destinationValue ) * originalAmount );
					// rate converts tariff amounts back to the requested currency; it stays 1 when
					// sourceValue is 0.
					if(sourceValue != 0)
					{
						rate = destinationValue / sourceValue;
					}

					delta = (int) Math.round( sourceValue / destinationValue * delta );
					delta2 = (int) Math.round( sourceValue / destinationValue * delta2 );
				}

				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}

				cursor = dataBase.rawQuery( "SELECT  amount" + " FROM " + TABLE_TARIFFS + " ORDER BY amount", null );
				cursor.moveToFirst();

				ArrayList<Integer> al = new ArrayList<Integer>();
				while(! cursor.isAfterLast())
				{
					int amount = cursor.getInt( cursor.getColumnIndex( "amount" ) );
					al.add( amount );
					cursor.moveToNext();
				}

				// the last amount within [transformedAmount - delta, transformedAmount + delta2] wins
				String amountStr = null;
				// The amounts are in ascending order, so the last amount that fits, the largest in
				// the window, is kept.
				for( int amount : al )
				{
					double t = transformedAmount - delta;
					double t2 = transformedAmount + delta2;
					if(amount >= t && amount <= t2)
						amountStr = String.valueOf( amount );
				}

				if(amountStr == null)
				{
					if(cursor != null && ! cursor.isClosed())
					{
						cursor.close();
					}
					return null;
				}

				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}

				// When several rows share the chosen amount, only one of them is read.
				cursor = dataBase.rawQuery( "SELECT * " + " FROM " + TABLE_TARIFFS + " WHERE amount=? limit 1",
						new String[] { amountStr } );
				cursor.moveToNext();

				nearest = new Tariff();
				nearest.setAmount( cursor.getInt( cursor.getColumnIndex( "amount" ) ) );
				nearest.setCurrency( cursor.getString( cursor.getColumnIndex( "currency" ) ) );
				nearest.setServiceNumber( cursor.getString( cursor.getColumnIndex( "service_number" ) ) );
				nearest.setPrefix( cursor.getString( cursor.getColumnIndex( "prefix" ) ) );
				// The cast truncates toward zero, so the converted price is rounded down for
				// positive values.
				nearest.setAmountInOriginalCurrency( (int) ( rate * nearest.getAmount() ) );
				nearest.setOriginalCurrency( originalCurrency );
			}
			catch( Exception e )
			{
				Log.e( "MONETIZATION", "DatabaseHelper, getNearestTariffRate: " + e.toString() );
			}
			finally
			{
				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}
			}

			return nearest;
		}
	}

	/**
	 * Converts the request the same way as getNearestTariffWithRate but picks the amount with
	 * getApproximateTariffValue. With no tariff or currency row the empty cursor read throws; the
	 * exception is caught and logged and null is returned.
	 */
	public Tariff getNearestTariff( String originalCurrency, Integer originalAmount )
	{
		synchronized( DB_UPDATE_MUTEX )
		{
			Tariff nearest = null;
			double rate = 1;
			Cursor cursor = null;
			try
			{
				Integer transformedAmount = null;
				boolean isFormatedValue = false;
				cursor = dataBase.rawQuery( "SELECT currency " + " FROM " + TABLE_TARIFFS + " LIMIT 1", null );
				cursor.moveToFirst();

				String tariffCurrency = cursor.getString( cursor.getColumnIndex( "currency" ) );
				if(originalCurrency.toUpperCase().equals( tariffCurrency ))
				{
					isFormatedValue = true;
					transformedAmount = originalAmount;
				}

				if(! isFormatedValue)
				{
					if(cursor != null && ! cursor.isClosed())
					{
						cursor.close();
					}

					cursor = dataBase.rawQuery( "SELECT  * " + " FROM " + TABLE_CURRENCIES
							+ " WHERE  destination_currency LIKE ? LIMIT 1",
							new String[] { originalCurrency.toUpperCase() } );
					cursor.moveToFirst();
					double sourceValue = cursor.getDouble( cursor.getColumnIndex( "source_value" ) );
					double destinationValue = cursor.getDouble( cursor.getColumnIndex( "destination_value" ) );

					transformedAmount = (int) Math.round( ( sourceValue / destinationValue ) * originalAmount );
					if(sourceValue != 0)
					{
						rate = destinationValue / sourceValue;
					}
				}

				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}

				cursor = dataBase.rawQuery( "SELECT  amount" + " FROM " + TABLE_TARIFFS + " ORDER BY amount", null );
				cursor.moveToFirst();

				ArrayList<Integer> al = new ArrayList<Integer>();
				while(! cursor.isAfterLast())
				{
					int amount = cursor.getInt( cursor.getColumnIndex( "amount" ) );
					al.add( amount );
					cursor.moveToNext();
				}

				// The amounts list is in ascending order from the ORDER BY above, which
				// getApproximateTariffValue relies on.
				String amountStr = String.valueOf( getApproximateTariffValue( transformedAmount,
								al.toArray( new Integer[al.size()] ) ) );

				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}

				cursor = dataBase.rawQuery( "SELECT * " + " FROM " + TABLE_TARIFFS + " WHERE amount=? limit 1",
						new String[] { amountStr } );
				cursor.moveToNext();

				nearest = new Tariff();
				nearest.setAmount( cursor.getInt( cursor.getColumnIndex( "amount" ) ) );
				nearest.setCurrency( cursor.getString( cursor.getColumnIndex( "currency" ) ) );
				nearest.setServiceNumber( cursor.getString( cursor.getColumnIndex( "service_number" ) ) );
				nearest.setPrefix( cursor.getString( cursor.getColumnIndex( "prefix" ) ) );
				nearest.setAmountInOriginalCurrency( (int) ( rate * nearest.getAmount() ) );
				nearest.setOriginalCurrency( originalCurrency );
			}
			catch( Exception e )
			{
				Log.e( "MONETIZATION", "DatabaseHelper, getNearestTariff: " + e.toString() );
			}
			finally
			{
				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}
			}

			return nearest;
		}
	}

	/**
	 * Any query error is logged and reported as false.
	 */
	public boolean hasAnyTariff()
	{
		Cursor cursor = null;
		boolean result = false;
		try
		{
			cursor = dataBase.rawQuery( "SELECT currency " + " FROM " + TABLE_TARIFFS + " LIMIT 1", null );
			if(cursor.getCount() > 0)
			{
				result = true;
			}
		}
		catch( Exception e )
		{
			Log.e( "MONETIZATION", "DatabaseHelper, hasAnyTariff", e );
			result = false;
		}
		finally
		{
			if(cursor != null && ! cursor.isClosed())
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns null when no row has this amount; unlike the lookups above it does not fill the
	 * original currency fields.
	 */
	public Tariff getTariff( Integer amount )
	{
		Tariff tariff = null;
		Cursor cursor = null;
		try
		{
			cursor = dataBase.rawQuery( "SELECT * " + " FROM " + TABLE_TARIFFS + " WHERE amount=? limit 1",
					new String[] { amount.toString() } );
			cursor.moveToNext();
			if(cursor.getCount() > 0)
			{
				tariff = new Tariff();
				tariff.setAmount( cursor.getInt( cursor.getColumnIndex( "amount" ) ) );
				tariff.setCurrency( cursor.getString( cursor.getColumnIndex( "currency" ) ) );
				tariff.setServiceNumber( cursor.getString( cursor.getColumnIndex( "service_number" ) ) );
				tariff.setPrefix( cursor.getString( cursor.getColumnIndex( "prefix" ) ) );
			}
		}
		catch( Exception e )
		{
			Log.e( "MONETIZATION", "DatabaseHelper, getTariff: " + e.toString() );
		}
		finally
		{
			if(cursor != null && ! cursor.isClosed())
			{
				cursor.close();
			}
		}
		return tariff;
	}

	/**
	 * Walks ascending amounts and takes arr[i] when it is at least 85% of paymentSum and the next
	 * amount exceeds 115%, otherwise the next amount if paymentSum fits under it, else the last.
	 * Example: 100 with 50,90,200 gives 90; 500 with 50,110,120 gives 120. A one-element array
	 * returns that element and an empty one returns -1.
	 */
	public static int getApproximateTariffValue( int paymentSum, Integer[] arr )
	{
		int result = -1;
		if(arr.length == 1)
			return arr[0];

		for( int i = 0; i < arr.length; i++ )
		{
			if(i == arr.length - 1)
			{
				result = arr[arr.length - 1];
				break;
			}

			if(( paymentSum - paymentSum * 0.15 ) <= arr[i] && ( paymentSum + paymentSum * 0.15 ) < arr[i + 1])
			{
				result = arr[i];
				break;
			}

			if(i + 1 < arr.length)
			{
				if(paymentSum <= arr[i + 1])
				{
					result = arr[i + 1];
					break;
				}
			}
		}

		return result;
	}

	/**
	 * A null guid inserts nothing; null metaInfo or productId are stored as empty text, both flags
	 * start at 0 and both dates get the same GMT string.
	 */
	public void insertSmsLog( String guid, String metaInfo, String productId )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			if(guid == null)
				return;

			SQLiteStatement statement = dataBase.compileStatement( "INSERT INTO "
					+ DonateDatabaseHelper.TABLE_SMS_LOGS
					+ "(guid,meta_info,product_id,is_received,is_confirmed,date_create,date_modify) "
					+ "values (?,?,?,?,?,?,?)" );
			try
			{
				statement.bindString( 1, guid );
				if(metaInfo != null)
				{
					statement.bindString( 2, metaInfo );
				}
				else
				{
					statement.bindString( 2, "" );
				}
				if(productId != null)
				{
					statement.bindString( 3, productId );
				}
				else
				{
					statement.bindString( 3, "" );
				}
				statement.bindLong( 4, 0 );// received
				statement.bindLong( 5, 0 );// confirmed
				Date d = new Date();
				statement.bindString( 6, d.toGMTString() );
				statement.bindString( 7, d.toGMTString() );
				statement.executeInsert();
			}
			finally
			{
				statement.close();
			}
		}
	}

	/**
	 * Sets is_confirmed on every row with this guid and returns false when none matched.
	 * String.valueOf turns a null guid into the text null.
	 */
	public boolean smsLogUpdateConfirmed( String guid, boolean value )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			ContentValues cv = new ContentValues();
			if(value)
			{
				cv.put( "is_confirmed", 1 );
			}
			else
			{
				cv.put( "is_confirmed", 0 );
			}
			int updatedRows = dataBase.update( TABLE_SMS_LOGS, cv, "guid=?", new String[] { String.valueOf( guid ) } );
			if(updatedRows <= 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as smsLogUpdateConfirmed but for the is_received column.
	 */
	public boolean smsLogUpdateReceived( String guid, boolean value )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			ContentValues cv = new ContentValues();
			if(value)
			{
				cv.put( "is_received", 1 );
			}
			else
			{
				cv.put( "is_received", 0 );
			}
			int updatedRows = dataBase.update( TABLE_SMS_LOGS, cv, "guid=?", new String[] { String.valueOf( guid ) } );
			if(updatedRows <= 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Blank meta info returns false at once, so rows stored with empty meta info are never matched
	 * here. A row counts as paid if either flag is 1.
	 */
	public boolean checkTransactionByMetaInfo( String metaInfo )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			boolean paid = false;
			if(metaInfo == null || metaInfo.trim().isEmpty())
				return paid;
			Cursor cursor = null;
			try
			{
				cursor = dataBase.rawQuery( "SELECT * " + " FROM " + TABLE_SMS_LOGS + " WHERE meta_info=? limit 1",
						new String[] { metaInfo } );
				if(cursor.getCount() == 0)
				{
					return paid;
				}
				cursor.moveToNext();
				int is_confirmed = cursor.getInt( cursor.getColumnIndex( "is_confirmed" ) );
				int is_received = cursor.getInt( cursor.getColumnIndex( "is_received" ) );
				if(is_confirmed == 1 || is_received == 1)
				{
					paid = true;
				}
			}
			catch( Exception e )
			{
				Log.e( "MONETIZATION", "DatabaseHelper, isSmsPaidByMetaInfo: " + e.toString() );
			}
			finally
			{
				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}
			}
			return paid;
		}
	}

	/**
	 * There is no count check: with no row for the guid, reading the empty cursor throws, which is
	 * caught and logged and gives false.
	 */
	public boolean isSmsPaidByGuid( String guid )
	{
		synchronized( DonateDatabaseHelper.DB_UPDATE_MUTEX )
		{
			boolean paid = false;
			Cursor cursor = null;
			try
			{
				cursor = dataBase.rawQuery( "SELECT * " + " FROM " + TABLE_SMS_LOGS + " WHERE guid=? limit 1",
						new String[] { guid } );
				cursor.moveToNext();
				int is_confirmed = cursor.getInt( cursor.getColumnIndex( "is_confirmed" ) );
				int is_received = cursor.getInt( cursor.getColumnIndex( "is_received" ) );
				if(is_confirmed == 1 || is_received == 1)
				{
					paid = true;
				}
			}
			catch( Exception e )
			{
				Log.e( "MONETIZATION", "DatabaseHelper, isSmsPaid: " + e.toString() );
			}
			finally
			{
				if(cursor != null && ! cursor.isClosed())
				{
					cursor.close();
				}
			}
			return paid;
		}
	}
	
	/**
	 * Clears every payment method name, with no lock.
	 */
	public void deleteAllPaymentMethods(){
		dataBase.delete( PAYMENT_METHODS, null, null );
	}	
	
	/**
	 * Adds one name per call; this code does not check whether the name is already stored.
	 */
	public void insertPaymentMethod(String paymentMethod)
	{
		SQLiteStatement statement = dataBase.compileStatement( "INSERT INTO " + PAYMENT_METHODS+ "(payment_method) " + "values (?)" );
		try
		{
			 statement.bindString(1, paymentMethod);
			 statement.executeInsert();
		}
		finally
		{
			statement.close();
		}
	}
	
	/**
	 * True when at least one stored name matches exactly; the cursor is closed in finally before
	 * the count is used.
	 */
	public boolean isPaymentMethodAvailable(String paymentMethod)
	{
		Cursor cursor=dataBase.rawQuery( "SELECT payment_method"   +
				" FROM " + PAYMENT_METHODS + 
				" WHERE payment_method=?" ,
				new String[] {paymentMethod});
		int count;
		try
		{
			count=cursor.getCount();
		}
		finally
		{
			if(cursor!=null&&!cursor.isClosed())
				cursor.close();
		}
		return count>0;
	}

}
