/*
 * Restores the device's transaction history from the monetization server into local transaction
 * storage, once per install. restoreTransactionsFromServer checks a persisted boolean setting and
 * builds a query URL from device identifiers and the promotion id. It then fetches and parses a
 * JSON list and inserts or updates one storage record per entry through
 * TransactionStorageDbAdapter. The setting is written only after the whole list is processed, so a
 * failure leaves the restore to be retried on a later call.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionStorageManager {

	/**
	 * Key of the persisted setting that marks the restore as done; once true, later calls return
	 * at once.
	 */
	public static final String TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME = "transaction_list_got_from_the_server";

	private final Context context;

	public TransactionStorageManager(Context context) {
		this.context = context;
	}


	final String transactionListPath = "/api1/transaction_list/get_transactions?";

	public void restoreTransactionsFromServer() {
		ServerSettingsManager serverSettingsManager = new ServerSettingsManager(context);

		if (serverSettingsManager.getBooleanSetting(TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, false)) {
			Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored");
			return;
		}


		DonateServiceUtils utils = new DonateServiceUtils(context);

		String url = utils.getServerHost() + transactionListPath;

		String phoneNumber = utils.getPhoneNumber();
		// Phone number, account and IMEI are optional: a null or blank value leaves its parameter
		// out of the URL.
		if (phoneNumber != null && !phoneNumber.trim().equals("")){
			url = url + "&phone_number=" + URLEncoder.encode(phoneNumber);
		}

		String account = utils.getPrimaryAccountName(null);
		if (account != null && !account.trim().equals("")){
			url = url + "&account=" + URLEncoder.encode(account);
		}

		String imei = utils.getIMEI();
		if (imei != null && !imei.trim().equals("")){
			url = url + "&imei=" + imei;
		}

		// The promotion id is required; without it no request is made and the done flag stays
		// unset.
		try{
			String promotionId = utils.getPromotionId();
			url = url + "&promotion=" + promotionId;
		}catch (PurchaseConfigurationException e){
			Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
			return;
		}

		Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + url);

		int i=0;
		int n=0;
		// index of the transaction being processed, reported on failure
		int current=0;

		try {

			HttpAdapter httpAdapter = new HttpAdapter();

			String responseString = httpAdapter.readHttpContent(url);

			if ( responseString == null ){
				return;
			}

			JSONObject json = new JSONObject(responseString);

			// Only an integer 0 in "error" counts as success; other values end the run without
			// setting the flag, and a missing key throws into the catch below.
			if (!Integer.valueOf(0).equals(json.get("error"))){
				return;
			}

			JSONArray transactions =  json.getJSONArray("transactions");

			n = transactions.length();

			if (transactions.length() > 0) {

				for (i = 0; i < transactions.length(); i++) {

					current = i;

					JSONObject transaction = transactions.getJSONObject(i);

					String transactionId = transaction.getString("transaction_id");

					int paymentMethodId = transaction.getInt("payment_method");
					// Server ids start at 1: payment_method 1 selects PaymentMethod.values()[0];
					// an id outside the enum throws and stops the remaining entries.
					PaymentMethod paymentMethod = PaymentMethod.values()[paymentMethodId-1];

					String metaInfo = transaction.getString("meta_info");
					String productName = transaction.getString("product_name");
					String eventDate = transaction.getString("event_date");

					boolean application_server_informed = transaction.getBoolean("app_server_informed");

					TransactionStorageDbAdapter dbAdapter = new TransactionStorageDbAdapter(context);

					// Matching on transaction_id lets a retried restore update records that a
					// partial earlier run already stored.
					TransactionRecordInfo existingTransactionRecord = dbAdapter.findByTransactionId(transactionId);

					if (existingTransactionRecord == null){
						// event_date must match "yyyy-MM-dd HH:mm:ss"; a parse failure throws and
						// aborts the loop.
						dbAdapter.addTransactionRecord(
								paymentMethod,
								transactionId,
								productName,
								metaInfo,
								true,
								true,
								application_server_informed,
								false,
								false,
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDate)
						);
						Log.d("MONETIZATION", "insert transaction from server with id " + transactionId);
					}
					else {
						long id = existingTransactionRecord.getId();
						// Existing records are always marked as known to the monetization server;
						// the application-server flag is only set here, never cleared.
						dbAdapter.monetizationServerInformed(id);
						if (application_server_informed){
							dbAdapter.applicationServerInformed(id);
						}

						Log.d("MONETIZATION", "updated transaction from server with id " + transactionId);
					}
				}
			}


			serverSettingsManager.setBooleanSetting(TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, true);

		} catch (Exception e) {
			String errorMessage = "restoreTransactionsFromServer exception: " + e.toString() ;
			// Names the failing entry, e.g. "for i=2 of 5" when the third of five threw; n is
			// still 0 if the failure came before the list was read.
			errorMessage += " for i=" + current + " of " + n;
			Monetization.errorLog(context, errorMessage, e);
		}
	}
}
