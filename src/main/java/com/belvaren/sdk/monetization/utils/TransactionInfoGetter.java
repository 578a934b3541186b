/*
 * Polls a payment-status web service for one stored transaction until a subclass reports success,
 * time runs out or an iteration cap is hit. callHttpUntilTimeoutOrSuccess runs prepare once and
 * looks up the storage record to set notificationId. It then calls doOneStep repeatedly, spacing
 * calls at least minHttpCheckingTimeBeforeCalls apart, and calls onTimeout if no step succeeds.
 * Subclasses supply these hooks and can use the two helpers to build the request URL and read its
 * "result" field.
 */
package com.belvaren.sdk.monetization.utils;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

import java.net.URLEncoder;

import org.json.JSONObject;

public abstract class TransactionInfoGetter {

	private Context context;
	private String transactionId;
	/**
	 * Null until callHttpUntilTimeoutOrSuccess runs, then the storage record's database id.
	 */
	private Integer notificationId;

	public TransactionInfoGetter(Context context, String transactionId) {
		this.context = context;
		this.transactionId = transactionId;
	}

    protected void prepare(){

    }

	// delay passed to the http task manager
	public static long startDelayForHttpTasks = 10*60*1000;

	// max time being spent in http checking
	public static long httpCheckingTimeout = 3*60*1000;

	// minimal period between http checks
	public static long minHttpCheckingTimeBeforeCalls = 10*1000;
	
	/**
	 * Maximum loop passes; 0 or less means no cap, so only httpCheckingTimeout ends polling.
	 */
	public static int limits = 0;

    /**
     * One polling attempt; true stops the loop and skips onTimeout. The base version always
     * returns false.
     */
    protected boolean doOneStep(){
        return false;
    }

    protected void onTimeout(){

    }

	public void callHttpUntilTimeoutOrSuccess(){

		// In unit test mode a 100 ms pause comes first; an interrupt just ends it early.
		if (MonetizationConfiguration.unitTestMode){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

        prepare();

        long startTime = System.currentTimeMillis();
        long endTime = startTime + httpCheckingTimeout;

        int protector = TransactionInfoGetter.limits;

		TransactionStorageDbAdapter dbAdapter = new TransactionStorageDbAdapter(context);

		TransactionRecordInfo transactionRecordInfo = dbAdapter.findByTransactionId(transactionId);
		// Precondition: the transaction is already stored, since its record id becomes
		// notificationId.
		notificationId = transactionRecordInfo.getId();

       	while (System.currentTimeMillis() < endTime){

            if (doOneStep())
                return;

			// Sleeps the rest of the minimum gap since startTime: with the 10 s default and a 3 s
			// step, it sleeps 7 s; a step over 10 s gives a negative value and no sleep. endTime
			// is fixed before the loop.
			long timeToSleep = minHttpCheckingTimeBeforeCalls - (System.currentTimeMillis() - startTime);

			Log.d("MONETIZATION", "checkTransactionByHttp: timeToSleep = " + timeToSleep);

			if (timeToSleep > 0){
				try {
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
				}
			}

			startTime = System.currentTimeMillis();

            // With limits = 2, protector drops to 1 after the first pass and to 0 after the
            // second, so doOneStep runs at most twice.
            if (protector > 0 && --protector <= 0)
                break;
		}

        onTimeout();
	}

	public Context getContext() {
		return context;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public Integer getNotificationId() {
		return notificationId;
	}

	/**
	 * Account and product name are URL-encoded, while MNC, MCC and IMEI are appended as returned;
	 * the product name is Base64-encoded from its default-charset bytes first and omitted when
	 * null.
	 */
	protected String getUrlForHttpTransactionResultChecking(String transactionid, String productName) {

        DonateServiceUtils utils = new DonateServiceUtils(getContext());

        // get server host from the utils
        String serverHost = utils.getServerHost();

        String getTransactionInfoServiceUrl = serverHost + "/api1/billing/get_payment_status";

        String url = getTransactionInfoServiceUrl + "?event_id=" + transactionid;

		String mnc = utils.getMNC();
		url = url + "&MNC=" + mnc;

		String mcc = utils.getMCC();
		url = url + "&MCC=" + mcc;

		String account = utils.getPrimaryAccountName("");
		url = url + "&account=" + URLEncoder.encode(account);

		String imei = utils.getIMEI();
		url = url + "&imei=" + imei;

		if (productName != null) {
			String encodedBytesProductName = Base64.encode(productName.getBytes());
			url = url + "&product_name=" + URLEncoder.encode(encodedBytesProductName);
		}

		return url;
	}

	/**
	 * Returns null when the fetch throws, an empty string when the body is not JSON or lacks
	 * "result", else the lower-cased result; log entries are filed under PaymentMethod.SMS.
	 */
	protected String getTransactionInfoResult(String transactionId, String url, int notificationId, Class httpTaskClass) {
		Log.d("MONETIZATION", "getSmsResultFromHttp for " + transactionId);

		String content = "";
		try {
            content = AsyncHttpTaskManager.getInstance(getContext()).getUrlDirectrly(getContext(), url, httpTaskClass, notificationId, startDelayForHttpTasks);
			Log.d("MONETIZATION", "TransactionInfoGetterForSms.getSmsResultFromHttp received " + content);
		} catch (Exception e) {
			Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp error: " + e.toString());
            TransactionLog.add(getContext(), PaymentMethod.SMS, transactionId, "TransactionInfoGetterForSms: getSmsResultFromHttp error: " + e.toString(), true);
			return null;
		}

		String result = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			result = jsonObject.getString("result");
		} catch (Exception e) {
			Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp get JSON object error: " + e.toString());
            TransactionLog.add(getContext(), PaymentMethod.SMS, transactionId, "Donate Data Service: getSmsResultFromHttp get JSON object error: " + e.toString(), true);
		}
		// Lower-casing lets "CONFIRMED" match too; only a confirmed result is written to the
		// transaction log.
		String resultLowerCase = result.toLowerCase();
		if (resultLowerCase.equals("confirmed")) {
            TransactionLog.add(getContext(), PaymentMethod.SMS, transactionId, " http: confirmed ", false);
		} else {
			Log.d("MONETIZATION", "received answer: " + resultLowerCase);
		}

		return resultLowerCase;
	}
}
