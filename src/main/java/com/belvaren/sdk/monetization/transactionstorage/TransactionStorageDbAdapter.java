/*
 * Reads and writes payment transactions in the transaction_list table of a local SQLite database.
 * Each database access takes the class-wide lock, creates a fresh TransactionStorageSQLHelper,
 * works through TransactionStorageSQLHelper.getDataBase() and closes the helper in a finally
 * block. Rows are inserted once with all their flags; individual flags are then set by row id
 * through updateProperty. Queries map each row back to a TransactionRecordInfo through
 * cursorToRecord.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.TransactionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionStorageDbAdapter {
	Context context;

	TransactionStorageSQLHelper dbHelper;

	/**
	 * Locking on the class object rather than on this serializes database work across all adapter
	 * instances, since each one opens and closes its own helper.
	 */
	final static Class<TransactionStorageDbAdapter> lock = TransactionStorageDbAdapter.class;
	
	
	/**
	 * Column names used both when writing rows and in cursorToRecord; they must match the columns
	 * of transaction_list.
	 */
	public static final String PRODUCT_NAME_FIELD_NAME = "product_name";
	public static final String ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED = "android_application_informed_about_money_charged";
	public static final String ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION = "android_application_informed_about_confirmation";

	public TransactionStorageDbAdapter(Context context) {
		if (context == null) {
			throw new RuntimeException(
					"TransactionStorageDbAdapter constructor received null instead of context");
		}
		this.context = context;
	}

	private void openDatabase() {
		if (context == null) {
			throw new RuntimeException(
					"TransactionStorageDbAdapter received null instead of context");
		}
		// Each call builds a new helper, and closeDatabase() closes it and clears the field, so
		// open and close must be paired inside the same locked block.
		dbHelper = new TransactionStorageSQLHelper(context);
	}

	private void closeDatabase() {
		dbHelper.close();
		dbHelper = null;
	}

	/**
	 * Saving transaction to local storage
	 * 
	 * @param transactionDate
	 *            If given, then transaction date will filled with this value
	 * @return transaction row ID
	 */
	public long addTransactionRecord(PaymentMethod paymentMethod,
			String transactionId, String productName, String metaInfo,
			boolean moneyCharged, boolean monetizationServerInformed,
			boolean applicationServerInformed,
			boolean androidApplicationInformedAboutMoneyCharged,
			boolean androidApplicationInformedAboutConfirmation, Date transactionDate) {
		synchronized (lock) {
			this.openDatabase();
			try {
				ContentValues values = new ContentValues();
				// The payment method is stored as its enum ordinal and read back through
				// PaymentMethod.values(), so reordering or inserting PaymentMethod constants
				// changes what existing rows mean.
				values.put("payment_method", paymentMethod.ordinal());
				values.put("transaction_id", transactionId);
				values.put("money_charged", moneyCharged);
				values.put("meta_info", metaInfo);
				values.put("application_server_informed",
						applicationServerInformed);
				values.put("monetization_server_informed",
						monetizationServerInformed);
				values.put(PRODUCT_NAME_FIELD_NAME, productName);
				values.put(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED,
						androidApplicationInformedAboutMoneyCharged);
				values.put(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION,
						androidApplicationInformedAboutConfirmation);

				// A null date falls back to the current time; the date is stored as GMT text and
				// parsed back with Date.parse() in cursorToRecord.
				Date transactionDateNotNull = transactionDate == null ? new Date()
						: transactionDate;
				values.put("event_date", transactionDateNotNull.toGMTString());

				// insertOrThrow returns the new row id and throws on failure, while the finally
				// still closes the helper; that id is what the update methods below take.
				return TransactionStorageSQLHelper.getDataBase().insertOrThrow(
						"transaction_list", null, values);
			} finally {
				closeDatabase();
			}
		}
	}

	public void monetizationServerInformed(long rowId) {
		this.updateProperty(rowId, "monetization_server_informed", true);
	}

	public void applicationServerInformed(long rowId) {
		this.updateProperty(rowId, "application_server_informed", true);
	}

	/**
	 * Flags are only ever set, never cleared: passing false leaves that column unchanged, so
	 * (rowId, true, false) issues one update and (rowId, false, false) touches nothing.
	 */
	public void androidApplicationInformed(int rowId, boolean moneyCharged,
			boolean confirmation) {
		if (moneyCharged) {
			this.updateProperty(rowId,
					ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, true);
		}
		if (confirmation) {
			this.updateProperty(rowId,
					ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, true);
		}
	}

	public void setMoneyCharged(int rowId) {
		this.updateProperty(rowId, "money_charged", true);
	}

	/**
	 * Writes one boolean column of the row whose id equals rowId; a row id that matches nothing
	 * updates zero rows without error.
	 */
	public void updateProperty(long rowId, String propertyName, boolean value) {
		synchronized (lock) {
			this.openDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put(propertyName, value);
				TransactionStorageSQLHelper.getDataBase().update(
						"transaction_list", values,
						"id=?",
						new String[] { Long.toString(rowId) });
			} finally {
				closeDatabase();
			}
		}
	}

	public void clearAll() {
		// Deleting rows is refused unless MonetizationConfiguration.unitTestMode is set, and the
		// check runs before the lock is taken or the database opened.
		if (!MonetizationConfiguration.unitTestMode) {
			throw new RuntimeException(
					"Not in unit test mode. Unable to clear transactions");
		}

		synchronized (lock) {
			this.openDatabase();
			try {
				SQLiteStatement st = TransactionStorageSQLHelper.getDataBase()
						.compileStatement("DELETE FROM transaction_list");
				try {
					st.executeInsert();
				} finally {
					st.close();
				}
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Get transactions from local storage
	 * 
	 * @param onlyNotInformedAboutMoneyCharged
	 *            only records that were not informed about charging money
	 * @param onlyNotInformedAboutConfirmation
	 *            only records, that were not confirmed by monetization service
	 * @return matching records, newest first
	 */
	public List<TransactionRecordInfo> getTransactions(
			boolean onlyNotInformedAboutMoneyCharged,
			boolean onlyNotInformedAboutConfirmation) {
		synchronized (lock) {
			this.openDatabase();
			try {
				// Starting with WHERE 1=1 lets each optional filter be appended as an AND clause;
				// with both filters the query ends "WHERE 1=1 AND not ..._money_charged AND not
				// ..._confirmation order by id desc".
				String selectQuery = "SELECT * FROM transaction_list WHERE 1=1";

				if (onlyNotInformedAboutMoneyCharged) {
					selectQuery = selectQuery
							+ " AND not android_application_informed_about_money_charged";
				}

				if (onlyNotInformedAboutConfirmation) {
					selectQuery = selectQuery
							+ " AND not android_application_informed_about_confirmation";
				}
				
				// order by last first
				selectQuery = selectQuery + " order by id desc";

				Cursor c = TransactionStorageSQLHelper.getDataBase().rawQuery(
						selectQuery, new String[] {});
				
				try
				{
					List<TransactionRecordInfo> result = new ArrayList<TransactionRecordInfo>();

					// No matching rows gives an empty list rather than null; the inner finally
					// closes the cursor before the outer one closes the helper.
					if (c.getCount() > 0) {
						c.moveToFirst();

						while (!c.isAfterLast()) {
							result.add(cursorToRecord(c));
							c.moveToNext();
						}
					}

					return result;
				}
				finally
				{
					if(c!=null && !c.isClosed())
					{
						c.close();
					}
				}
			} finally {
				closeDatabase();
			}
		}
	}

	public TransactionRecordInfo findByTransactionId(String transactionId) {
		synchronized (lock) {
			this.openDatabase();
			try {
				String selectQuery = "SELECT * FROM transaction_list WHERE transaction_id = ?";

				Cursor c = TransactionStorageSQLHelper.getDataBase().rawQuery(
						selectQuery, new String[] { transactionId });
				try
				{
					// Duplicate transaction ids are only logged as an error; the method still
					// returns the first row the cursor yields.
					if (c.getCount() > 1) {
						Monetization.errorLog(
							this.context,
							"findByTransactionId for "
									+ transactionId
									+ " found more than one record");
					}

					if (c.getCount() > 0) {
						c.moveToFirst();
						return cursorToRecord(c);
					}
					else
					{
						// No matching row returns null, so callers have to check before use.
						return null;
					}
				}
				finally
				{
					if(c!=null && !c.isClosed())
					{
						c.close();
					}
				}

			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; boolean flags
	 * are stored as integers and read back as true for any value above zero.
	 */
	private static TransactionRecordInfo cursorToRecord(Cursor c) {
		TransactionRecordInfo transactionRecordInfo = new TransactionRecordInfo();
		transactionRecordInfo.setId(c.getInt(c.getColumnIndex("id")));

		TransactionInfo transactionInfo = transactionRecordInfo
				.getTransactionInfo();
		transactionInfo.setPaymentMethod(PaymentMethod.values()[c.getInt(c
				.getColumnIndex("payment_method"))]);
		transactionInfo.setTransactionId(c.getString(c
				.getColumnIndex("transaction_id")));
		transactionInfo.setMetaInfo(c.getString(c
				.getColumnIndex("meta_info")));

		transactionInfo
				.setAndroidApplicationInformedAboutMoneyCharged(c.getInt(c
						.getColumnIndex(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED)) > 0);
		transactionInfo.setAndroidApplicationInformedAboutConfirmation(c
				.getInt(c
						.getColumnIndex(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION)) > 0);
		transactionInfo.setMonetizationServerInformed(c.getInt(c
				.getColumnIndex("monetization_server_informed")) > 0);
		transactionInfo.setApplicationServerInformed(c.getInt(c
				.getColumnIndex("application_server_informed")) > 0);
		transactionInfo.setProductName(c.getString(c.getColumnIndex(PRODUCT_NAME_FIELD_NAME)));
		
		// Reverses the toGMTString() text written by addTransactionRecord.
		String dbDate = c.getString(c.getColumnIndex("event_date"));
		// parse() parses a string representation of a date, returns the milliseconds since January 1, 1970, 00:00:00 GMT
		Date dDate = new Date(Date.parse(dbDate));
		
		transactionInfo.setTransactionDate(dDate);
		
		transactionInfo.setMoneyCharged(c.getInt(c
				.getColumnIndex("money_charged")) > 0);

		return transactionRecordInfo;
	}
	
	/**
	 * Sets both application-informed flags back to false on the rows of transaction_list, so
	 * getTransactions with either filter returns those rows again.
	 */
	public void resetAllConfirmations(){
		synchronized (lock) {
			this.openDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, false);
				values.put(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, false);
				TransactionStorageSQLHelper.getDataBase().update(
						"transaction_list", values,
						"",
						new String[] { });
			} finally {
				closeDatabase();
			}
		}
	}
	
	
}
