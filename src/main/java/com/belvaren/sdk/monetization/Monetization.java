/*
 * Front end for in-app payments. It builds one Google in-app manager, one PayPal manager and one
 * SMS manager, all sharing the caller's listener and context, and forwards purchase calls to them.
 * Whether a method is offered depends on server-enabled flags in the local database plus each
 * manager's own check, and a legal option can hide every method except Google. Transaction status
 * comes either from the monetization server over HTTP or from the local database, and stored
 * transactions can be listed, filtered and marked as delivered. getServerHost returns null until a
 * constructor has run.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.paypal.PayPalManager;
import com.belvaren.sdk.monetization.sms.SmsPurchaseManager;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Monetization implements IDonatePurchasing {
    public static final String TAG = "MONETIZATION";

    /**
     * This field is static, so the most recently constructed instance sets it for the whole
     * process. It stays null until some constructor has run initialize.
     */
    private static String serverHost = null;

	InAppBillingManager inAppBillingManager;
	PayPalManager payPalManager;
	SmsPurchaseManager smsPurchaseManager;
	private Context context;

	static public final int MONETIZATION_VERSION = 10;


	private DonateServiceUtils serviceUtils;
    private PurchaseListener purchaseListener;

    static public final int USER_WAITING_TIMEOUT_SEC = 120;

    /**
     * These ids are passed to checkPaymentMethodEnabled to look up, in the local database, whether
     * the server enabled a method.
     */
    static public final String PAYMENT_METHOD_GOOGLE = "GOOGLE";
    static public final String PAYMENT_METHOD_PAYPAL = "PAYPAL";
    static public final String PAYMENT_METHOD_SMS = "SMS";
	
	/**
	 * Uses no forced promotion id, and passes on any PurchaseException thrown during setup.
	 */
	public Monetization(PurchaseListener purchaseListener, Context context) throws PurchaseException {
		this.initialize(purchaseListener, context);
	}

    public Monetization(String forcedPromotionId, PurchaseListener purchaseListener, Context context) throws PurchaseException {
        // This static field is assigned before initialize runs, so it stays set for instances
        // created afterwards too.
        DonateServiceUtils.forcedPromotionId = forcedPromotionId;
        this.initialize(purchaseListener, context);
    }


    /**
     * Stores the listener and context, then creates the three managers with the same listener, so
     * purchase events from every method reach one place.
     */
    private void initialize(PurchaseListener purchaseListener, Context context) throws PurchaseException {
        this.purchaseListener = purchaseListener;
        this.context = context;
        serviceUtils = new DonateServiceUtils(context);

		if (inAppBillingManager == null) {
			inAppBillingManager = new InAppBillingManager(context, purchaseListener);
		}
		payPalManager = new PayPalManager(context, purchaseListener);
		smsPurchaseManager = new SmsPurchaseManager(context, purchaseListener);
		
		// Copies the host into the static serverHost that getServerHost returns.
		serverHost = new DonateServiceUtils(context).getServerHost();

        // The synchronizer is constructed only outside unit-test mode, and the instance itself is
        // not kept.
        if (!MonetizationConfiguration.unitTestMode) {
            new AsyncHttpSynchronizer(context);
        }
    }

	public String zgetInAppBillingManager2() {
		if (context != null)
			return "aaa";
		return "bbb";
	}

	public String ttt2(String text) {
		if (context != null) 
			return "aaa"+text;
		return "bbb"+text;
	}

    /**
     * Deprecated overload that passes a null promotion id.
     */
    @Deprecated
	public String googleAppInPay(String productId, String metaInfo) throws PurchaseException {
	    return googleAppInPay(productId, null, metaInfo);
	}

    /**
     * Returns an empty string when requestPurchase returns true and "failed" when it returns
     * false. If billing is unavailable, it throws PurchaseInvalidBillingMethodException before any
     * request is made.
     */
    public String googleAppInPay(String productId, String promotionId, String metaInfo) throws PurchaseException {
        if (!inAppBillingManager.isBillingAvailable()) {
            throw new PurchaseInvalidBillingMethodException("Google In-App payment method is not available");
        }
        try {
            return inAppBillingManager.requestPurchase(productId, promotionId, metaInfo) ? "" : "failed";
        }
        catch (NullPointerException ex) {
            Log.e(TAG, "NPE. Perhaps you do not accept license. This is a bug in google market", ex);
            TransactionLog.add(context, PaymentMethod.GOOGLE_APP_IN.toString(), null, "user received NPE in requestPurchase for productId="+productId+" and metaInfo="+metaInfo, true);
            PurchaseException pex = new PurchaseException(PurchaseException.ErrorCode.MARKET_LICENSE_IS_NOT_ACCEPTED, "Perhaps you do not accept licence. This is a bug in google market");
            pex.initCause(ex);
            throw pex;
        }
	}

	/**
	 * All three managers are asked before the results are combined, so the listener is removed
	 * from each even when the first already reports true. The result is true if any of them held
	 * it.
	 */
	public boolean unregisterListener(PurchaseListener listener) {
		boolean smsPurchaseManagerNotify = smsPurchaseManager.unregisterListener(listener);
		boolean inAppBillingManagerNotify = inAppBillingManager.unregisterListener(listener); 
		boolean payPalManagerNotify = PayPalManager.unregisterListener(listener);
		
		return smsPurchaseManagerNotify || inAppBillingManagerNotify || payPalManagerNotify; 
	}
	
	/**
	 * pay by sms without a promotion id
	 */
    @Deprecated
	public String smsPay(String tariffId, Integer amount, String metaInfo) throws PurchaseException {
        return smsPay(tariffId, amount, null, metaInfo);
    }

    /**
     * pay by sms
     */
    public String smsPay(String tariffId, Integer amount, String promotionId, String metaInfo) throws PurchaseException {
        return smsPurchaseManager.smsPay(tariffId, amount, promotionId, metaInfo);
    }

    /**
	 * Find the closest approximation to the amount.
	 */
	public Tariff findNearestTariff(String currency, Integer amount) {
		// A new helper is opened for each lookup and closed in finally, so it is released even
		// when the query throws.
		DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
		try {
			return donateDatabaseHelper.getNearestTariff(currency, amount);
		}
		finally {
			donateDatabaseHelper.close();
		}			
	}

	/**
	 * checks the presence of tariffs for sms payment
	 */
	public boolean hasTariffs() {
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
        try {
            return donateDatabaseHelper.hasAnyTariff();
        }
        finally {
            donateDatabaseHelper.close();
        }
	}

	/**
     * Find the closest approximation to the amount, taking the rate into account.
     */
    public Tariff findNearestTariffWithRate(String currency, Integer amount, Integer euro_rate_column, Integer euro_rate_amount) {
        // Both rate arguments are passed to the helper unchanged, alongside the currency and
        // amount.
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
        try {
            return donateDatabaseHelper.getNearestTariffWithRate(currency, amount, euro_rate_column, euro_rate_amount);
        }
        finally {
            donateDatabaseHelper.close();
        }
    }

	/**
	 * Checks availability of the payment method
	 */
	public boolean isPaymentMethodAvailable(PaymentMethod paymentMethod) {
		boolean result = false;
	    DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
        ServerSettingsManager serverSettingsManager = new ServerSettingsManager(context);

        // When the legal option is enabled and Google in-app is available, SMS and PayPal report
        // false. For example, with the option on and billing working, getAvailablePaymentMethods
        // returns only GOOGLE_APP_IN. The recursive call is for GOOGLE_APP_IN, which skips this
        // test, so recursion goes at most one level deep.
        if (!paymentMethod.equals(PaymentMethod.GOOGLE_APP_IN) && serverSettingsManager.isLegalOptionEnabled() && this.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
            return false;
        }

	    try {
			if (paymentMethod.equals(PaymentMethod.SMS)) {
				// SMS needs the server flag and at least one stored tariff; hasTariffs opens its
				// own helper.
				result = checkPaymentMethodEnabled(donateDatabaseHelper, PAYMENT_METHOD_SMS) && hasTariffs(); 
			}
			else if (paymentMethod.equals(PaymentMethod.GOOGLE_APP_IN)) {
				// Google needs three things: the server flag, InAppBillingManager reporting
				// billing available, and marketUnavailable cleared in MonetizationConfiguration.
				result = checkPaymentMethodEnabled(donateDatabaseHelper, PAYMENT_METHOD_GOOGLE) && 
		        		InAppBillingManager.isBillingAvailable(context) &&
		        		MonetizationConfiguration.marketUnavailable == false;
			}
			else if (paymentMethod.equals(PaymentMethod.PAYPAL)) {
				// PayPal needs the server flag and PayPalManager reporting billing available.
				result = checkPaymentMethodEnabled(donateDatabaseHelper, PAYMENT_METHOD_PAYPAL) &&
						PayPalManager.isBillingAvailable(context);
			}
        }
        finally {
        	donateDatabaseHelper.close();
        }

	    return result;
	}
	
	/**
	 * Reads the server-set flag from the local database, and logs the method id at info level when
	 * the method is disabled.
	 */
	private static boolean checkPaymentMethodEnabled(DonateDatabaseHelper donateDatabaseHelper, String paymentMethodId) {
		boolean result = donateDatabaseHelper.isPaymentMethodAvailable(paymentMethodId);
		if (!result) {
			Log.i(TAG, "payment method '"+paymentMethodId+"' disabled from the server.");
		}
		return result;
	}

	/**
	 * @return set of currently available payment methods
	 */
	public Set<PaymentMethod> getAvailablePaymentMethods() {
		// Each check reopens the database, and the SMS and PayPal checks may evaluate Google's
		// availability again. The set is empty when no method passes.
		Set<PaymentMethod> result = new HashSet<PaymentMethod>(); 
		if (isPaymentMethodAvailable(PaymentMethod.SMS)) {
			result.add(PaymentMethod.SMS);
		}

		if (isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
			result.add(PaymentMethod.GOOGLE_APP_IN);
		}

		if (isPaymentMethodAvailable(PaymentMethod.PAYPAL)) {
			result.add(PaymentMethod.PAYPAL);
		}
		
		return result;
	}


    public static String getServerHost() {
        return serverHost;
    }

    public String payPalPay(int price, String currency, String metaInfo, String payPalResultConfirmUrl, String payPalResultCancelUrl) throws PurchaseException {

        //check if currency is right
        try {
            // Currency.getInstance throws for null and for a code that is not an ISO 4217
            // currency, such as "EURO". Both cases are rethrown as INVALID_CURRENCY before PayPal
            // is contacted.
            Currency.getInstance(currency);
        }
        catch(Exception ex) {
            PurchaseException pex = new PurchaseException(PurchaseException.ErrorCode.INVALID_CURRENCY, "Currency '"+currency+"' is invalid: "+ex.toString());
            pex.initCause(ex);
            throw pex;
        }

        return payPalManager.purchase(price, currency, metaInfo, payPalResultConfirmUrl, payPalResultCancelUrl);
    }

    public boolean checkTransaction(String object_id) throws PurchaseException {
        // Asks the server for the status of one event id, adding MNC, MCC and IMEI values from
        // serviceUtils.
        String requestedUrl = serviceUtils.getServerHost() + "/api1/billing/get_payment_status?event_id=" + object_id;
        requestedUrl += "&MNC=" + serviceUtils.getMNC();
        requestedUrl += "&MCC=" + serviceUtils.getMCC();
        requestedUrl += "&imei=" + serviceUtils.getIMEI();

        String responseData = serviceUtils.readHttpContent(requestedUrl);
        String result = "";
        // A parse error or a missing "result" key is only logged and leaves result empty. So false
        // means either not confirmed or no readable answer.
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            result = jsonObject.getString("result");
        } catch (JSONException ex) {
            Log.e(TAG, "checkTransaction exception: " + ex.toString());
        } catch (Exception ex) {
            Log.e(TAG, "checkTransaction exception: " + ex.toString());
        }
        // The match ignores case, so "Confirmed" and "CONFIRMED" both give true. Any other value,
        // including an empty one, gives false.
        if (result.toLowerCase().equals("confirmed"))
            return true;
        return false;
    }


    /**
     * @param meta_inf
     * @return true if transaction performed
     * @throws PurchaseException - on any problem
     */
    public boolean checkTransactionByMetaInfo(String meta_inf) throws PurchaseException {
        // Unlike checkTransaction, failures are not folded into false. A null response throws
        // NO_INTERNET_CONNECTION, and a parse error is written to TransactionLog with the URL and
        // thrown as UNDEFINED. So false here means the server answered with a status other than
        // confirmed. The meta info and account name are URL-encoded, so "a b" is sent as "a+b".
        String requestedUrl = serviceUtils.getServerHost() + "/api1/billing/get_payment_status_by_meta_info?meta_info=" + URLEncoder.encode(meta_inf);
        requestedUrl += "&MNC=" + serviceUtils.getMNC();
        requestedUrl += "&MCC=" + serviceUtils.getMCC();
        requestedUrl += "&android_account=" + URLEncoder.encode(serviceUtils.getPrimaryAccountName(""));
        requestedUrl += "&imei=" + serviceUtils.getIMEI();

        String responseData = serviceUtils.readHttpContent(requestedUrl);
        if (responseData == null) {
            throw new PurchaseException(PurchaseException.ErrorCode.NO_INTERNET_CONNECTION, "Unable to connect to monetization server to receive transaction information. Meta info: "+meta_inf);
        }

        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            result = jsonObject.getString("result");
        } catch (JSONException ex) {
            Log.e(TAG, "checkTransaction exception: " + ex.toString());
            TransactionLog.add(context, "checkTransactionByMetaInfo JSONException: "+ex.toString()+" for url: "+requestedUrl, true);
            throw new PurchaseException(PurchaseException.ErrorCode.UNDEFINED, ex.toString());
        } catch (Exception ex) {
            Log.e(TAG, "checkTransaction exception: " + ex.toString());
            TransactionLog.add(context, "checkTransactionByMetaInfo Exception: "+ex.toString()+" for url: "+requestedUrl, true);
            throw new PurchaseException(PurchaseException.ErrorCode.UNDEFINED, ex.toString());
        }
        if (result.toLowerCase().equals("confirmed"))
            return true;
        return false;
    }

    /**
     * Looks only in the local database and makes no network request.
     */
    public boolean checkTransactionLocallyByMetaInfo(String meta_inf) {
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
        try {
            return donateDatabaseHelper.checkTransactionByMetaInfo(meta_inf);
        }
        finally {
            donateDatabaseHelper.close();
        }
    }

    /**
     * Also a local database lookup, with the helper closed in finally.
     */
    public boolean isSmsPaidByGuid(String guid) {
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
        try {
            return donateDatabaseHelper.isSmsPaidByGuid(guid);
        }
        finally {
            donateDatabaseHelper.close();
        }
    }

	public static void errorLog(Context context, String msg) {
		errorLog(context, msg, null);
	}

	/**
	 * Writes to logcat, including the stack trace when one is given. It then always appends the
	 * message to TransactionLog with the flag set to true.
	 */
	public static void errorLog(Context context, String msg, Throwable tr) {
		if (tr != null) {
			Log.e(TAG, msg, tr);
		}
		else {
			Log.e(TAG, msg);
		}
		TransactionLog.add(context, msg, true);
	}

	/**
	 * @return list of transactions which lost their money
	 */
	public List<TransactionInfo> getLostMoneyCharged() {
		return getTransactions(true, false);
	}

	/**
	 * @return list of transactions which lost their android app confirmations
	 */
	public List<TransactionInfo> getLostConfirmations() {
		return getTransactions(false, true);
	}

	/**
	 * @return list of all transactions which customer made
	 */
	public List<TransactionInfo> getAllTransactions() {
		return getTransactions(false, false);
	}

	/**
	 * The two flags go straight to the storage adapter, which does the filtering; with both false,
	 * every stored transaction is returned. Each record is converted to a TransactionInfo in the
	 * order the adapter returned it.
	 */
	private List<TransactionInfo> getTransactions(boolean lostMoneyChargedOnly, boolean lostConfirmationsOnly) {
		TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(context);
		List<TransactionRecordInfo> transactionRecords = transactionStorageDbAdapter.getTransactions(lostMoneyChargedOnly, lostConfirmationsOnly);
		List<TransactionInfo> result = new ArrayList<TransactionInfo>();
		for (TransactionRecordInfo it : transactionRecords) {
			result.add(it.getTransactionInfo());
		}
		return result;
	}
	
	/**
	 * Mark delivery confirmation as sent for transaction
	 * @param identifier
	 * @return true if transaction found
	 */
	public boolean confirmTransaction(String identifier) {
		// Returns false and changes nothing when no record has this id. Otherwise it writes both
		// informed flags as true, addressed by the record's numeric id.
		boolean result = false;
		TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(context);
		TransactionRecordInfo transaction = transactionStorageDbAdapter.findByTransactionId(identifier);
		if (transaction != null) {
			transactionStorageDbAdapter.updateProperty(transaction.getId().intValue(), TransactionStorageDbAdapter.ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, true);
			transactionStorageDbAdapter.updateProperty(transaction.getId().intValue(), TransactionStorageDbAdapter.ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, true);
			result = true;
		}
		return result;
	}

	/**
	 * Mark all transactions as not confirmed
	 */
	public void resetAllConfirmations() {
		TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(context);
		transactionStorageDbAdapter.resetAllConfirmations();
	}

    /**
     * Info-level logcat output under the shared MONETIZATION tag.
     */
    public static void info(String text)
    {
        Log.i(TAG, text);
    }

}
