/*
 * Drives Google in-app purchases through a BillingService and receives its callbacks as a
 * ResponseObserver. Purchase states go to a single PurchaseListener held in a static field that
 * all instances share. For MONEY_CHARGED, purchaseResponse stores the transaction and starts a
 * ConfirmThread that calls the server, and onServerConfirmReceived then reports the server's
 * verdict. Test purchases are recognised by substrings in the product and order ids, and their
 * developer payload is carried in a static field. Static locks guard the listener, the one-time
 * restore of pending transactions and the running of confirmation threads.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.SDKServerResponseInfo;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;

/**
 * Used as interface to programmer for google in-app billing
 * <dl>
 * <dt><b>Thread safe:</b><dd>yes
 * </dl>
 */
public class InAppBillingManager implements ResponseObserver {

    /**
     * Static, so a listener set through any instance is seen by all. It is written under
     * listenerLock and read through getListener.
     */
    volatile static PurchaseListener listener;

    private Context context;
    private final static Object threadLock = new Object();
    private final static Object pendingRequestLock = new Object();
    private final static Object listenerLock = new Object();


    String promotionId;
    /**
     * Volatile so that the unlocked first check in requestPendingTransactions sees the value set
     * under pendingRequestLock.
     */
    volatile static boolean pendingTransactionsRestored = false;

    /**
     * Payload of the latest test purchase, or null after a non-test request. Because it is static,
     * the last requestPurchase on any instance wins.
     */
    static String testDeveloperPayload;


    private BillingService billingService;

    private boolean billingSupported = false;

    // demo state
    public static String latestProductName = null;


    /**
     * Leaves context, billingService and promotionId unset, and billingSupported stays false.
     * processHttpCall takes its own context instead.
     */
    public InAppBillingManager() throws PurchaseException {
    }



    public InAppBillingManager(Context context, PurchaseListener listener) throws  PurchaseException {

        // The id is checked before anything is set, so a missing or blank id throws and registers
        // neither listener nor observer.
        promotionId = new DonateServiceUtils(context).getPromotionId();
        if (promotionId == null || promotionId.trim().length() == 0) {
            throw new PurchaseConfigurationException("com.belvaren.sdk.monetization.PROMOTION_ID cannot be empty");
        }

        // A null listener keeps the one already registered. A non-null one replaces any previous
        // listener, and a listener that was never unregistered is only logged.
        if(listener!=null) {
            synchronized (listenerLock) {
                if(this.listener!=null) {
                    Log.e("MONETIZATION", "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object");
                    TransactionLog.add(context, "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object", true);
                }
                this.listener = listener;
            }
        }

        this.context = context;

        billingService = new BillingService();
        billingService.setContext(context);
        billingService.registerObserver(this);

        billingSupported = billingService.checkBillingSupported();

    }



     /**
      * Needs no instance. Emulation mode reports true; otherwise a new BillingService is created
      * and asked on every call.
      */
     public static boolean isBillingAvailable(Context context){
         boolean result = false;
         if (MonetizationConfiguration.isEmulationModeEnabled()) {
            result = true;
         } else {
            BillingService billingService = new BillingService();
            billingService.setContext(context);
            result = billingService.checkBillingSupported();
         }
         return result;
     }

    public boolean isBillingAvailable(){
        return this.billingSupported;
    }
    



    /**
     * Method request purchase for a specific product item with Google In App adapter
     * <dl>
     * <dt><b>Thread safe:</b><dd>yes
     * </dl>
     *
     * @param productId an ID of the product(in-app data product). You create
     * products in Google Market console. Each product an instance of InAppProduct class, in the developer console
     * @param productName        a human-readable name of the product/in-app data product(mapped to the ID) for
     *                           debug logs
     * @param developerPayload   a unique developer specific string that is
     *                           supplied when a purchase request is made for a product and then sent back with the
     *                           purchase response. This data cannot exceed 256 characters. You can use this
     *                           developer's payload for managing your own purchase orders. Leave empty if unused.
     */
    public  boolean requestPurchase(String productId, String productName, String developerPayload) {

        // Test ids contain "android.test", e.g. "android.test.purchased". Their payload is kept so
        // the callbacks can restore it for orders containing "transactionId.android.test".
        if (productId != null && productId.indexOf("android.test")>=0) {
            testDeveloperPayload = developerPayload;
        } else {
            testDeveloperPayload = null;
        }

        latestProductName = productName;
        return billingService.requestPurchase(productId, developerPayload);
    }


    @Override
    public void onBillingSupported(boolean supported) {
    }

    @Override
    public void buyPageIntentResponse(PendingIntent pendingIntent) {
        try {
            // In test mode the market's PendingIntent is not sent; the mock market service is
            // started with SHOW_BILLING_PAGE instead.
            if (BillingService.testMode == false) {
                pendingIntent.send();
            } else {

                //test mode
                Intent fakeBuyIntent = new Intent(AndroidMarketServiceMock.SHOW_BILLING_PAGE);
                fakeBuyIntent.setClass(context, AndroidMarketServiceMock.class);
                billingService.startService(fakeBuyIntent);
            }

        } catch (PendingIntent.CanceledException ex) {
            Log.e("MONETIZATION", "buyPageIntentResponse: " + ex);
        }
    }

    /**
     * Called by BillingService after payment state received
     * @param responseInfo information about the purchase
     */
    @Override
    public void purchaseResponse(SDKServerResponseInfo responseInfo) {
        PaymentState purchaseState = responseInfo.paymentState;
        String developerPayload = responseInfo.developerPayload;

        // For test orders the payload comes from the latest test requestPurchase, not from the
        // response.
        if (responseInfo.orderId != null && responseInfo.orderId.indexOf("transactionId.android.test")>=0) {
            developerPayload = testDeveloperPayload;
        }

        BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN);

        // The saved record id is written into responseInfo before ConfirmThread receives that
        // object, so saving must come first. The thread may start before the listener below is
        // told.
        if (purchaseState == PaymentState.MONEY_CHARGED) {

            Log.i("MONETIZATION", "MONEY_CHARGED (google) event received");
            // here we can grant access to this item
            responseInfo.transactionStorageRecordId = billingManagerHelper.saveTransactionToDatabase(responseInfo.orderId, developerPayload, responseInfo.productName, responseInfo.productId);
            billingManagerHelper.setMoneyCharged(responseInfo.orderId);
            ConfirmThread confirmThread = new ConfirmThread(context, responseInfo);
            confirmThread.start();
        }

        PurchaseListener registeredListener = getListener();
        if(registeredListener!=null) {
            // Example: FAILED with a null order id is skipped, while FAILED with an order id and
            // every other state are delivered. The application-informed flag is set only for a
            // known order id, and only after the listener returns normally.
            try {
                //FAILED is only reported when an order id is known
                if ( !PaymentState.FAILED.equals(purchaseState) || responseInfo.orderId!=null) {
                   registeredListener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, purchaseState, responseInfo.orderId, developerPayload);
                }
                if (responseInfo.orderId != null) {
                    billingManagerHelper.setApplicationInformed(responseInfo.orderId, true, false);
                }
            } catch (Exception ex) {
                Monetization.errorLog(context, "InApp, listener.onPurchaseEventReceive for " + purchaseState + " for order id: " + responseInfo.orderId + ": " + ex.toString());
            }
        } else {
            Log.w("MONETIZATION", "purchaseResponse: listener is null");
        }
    }

    /**
     * Without a registered listener nothing is reported or stored. Unlike purchaseResponse, this
     * method does not catch a listener exception.
     */
    @Override
    public void onServerConfirmReceived(boolean result, String orderId, SDKServerResponseInfo responseInfo) {
        PurchaseListener registeredListener = getListener();
        if (registeredListener!=null) {
            String developerPayload = responseInfo.developerPayload;

            if (responseInfo.orderId != null && responseInfo.orderId.indexOf("transactionId.android.test")>=0) {
                developerPayload = testDeveloperPayload;
            }

            // Only a positive verdict updates storage; UNABLE_TO_RECEIVE_CONFIRM is reported only.
            if (result) {
                registeredListener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, PaymentState.PURCHASE_CONFIRMED, responseInfo.orderId, developerPayload);
                BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN);
                billingManagerHelper.setApplicationInformed(responseInfo.orderId, false, true);
            } else {
                registeredListener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, PaymentState.UNABLE_TO_RECEIVE_CONFIRM, responseInfo.orderId, developerPayload);
            }
        }
    }

    private static PurchaseListener getListener(){
        synchronized(listenerLock) {
           return listener;
        }
    }

    /**
     * Clears the shared listener, even one registered through another instance. It then detaches
     * and drops this instance's BillingService, so later requests need a new instance.
     */
    public boolean unregisterListener(PurchaseListener listener) {
        synchronized(listenerLock) {
            this.listener = null;
        }
        billingService.unregisterObserver();
        billingService = null;
        return true;
    }

    /**
     * Requests restoring of pending Google in-app transactions once; the restored flag is kept
     * in the server settings
     */
    public void requestPendingTransactions() {

        // Double-checked: once the volatile flag is set, the lock is skipped, and the second check
        // lets only one caller do the work. The market-unavailable setting is therefore loaded
        // only on that first pass per process.
        if (!pendingTransactionsRestored) {

            synchronized (pendingRequestLock) {
                if (!pendingTransactionsRestored) {

                    ServerSettingsManager serverSettingsManager = new ServerSettingsManager(context);

                    MonetizationConfiguration.marketUnavailable = serverSettingsManager.getBooleanSetting(BillingService.MARKET_IS_UNAVAILABLE_SETTING, false);

                    // The persisted flag limits the restore request to one for as long as the
                    // stored settings last. It is set as soon as requestRestoreTransactions
                    // returns, whatever the restore later yields.
                    boolean restored = serverSettingsManager.getBooleanSetting("PENDING_TRANSACTIONS_RESTORED", false);

                    if (restored) {
                        pendingTransactionsRestored = true;
                    } else {
                        billingService.requestRestoreTransactions();

                        serverSettingsManager.setBooleanSetting("PENDING_TRANSACTIONS_RESTORED", true);
                        pendingTransactionsRestored = true;
                    }
                }
            }
        }

    }

    /**
     * Marks the stored transaction according to the server answer
     * @throws Exception if the transaction storage cannot be updated
     */
    public void processHttpCall(Context context, String url, String content, final int transactionsStorageRecordId) throws Exception {
        Monetization.info("InAppBillingManager.processHttpCall called for url: " + url + ", content: " + content + " notificationId: " + transactionsStorageRecordId);
        BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN);
        // Content is compared with its quotes, as a JSON string literal. "confirmed" updates both
        // the server and application flags, "unavailable_app_server" calls only
        // setServerInformed(true, false), and any other content changes nothing.
        if ("\"confirmed\"".equals(content)) {
            billingManagerHelper.setServerInformed(transactionsStorageRecordId, true, true);
            billingManagerHelper.setApplicationInformed(transactionsStorageRecordId, false, true);
        } else if ("\"unavailable_app_server\"".equals(content)) {
            billingManagerHelper.setServerInformed(transactionsStorageRecordId, true, false);
        }
    }


    /**
     * As an inner class it reads the outer promotionId. It reads the static testDeveloperPayload
     * when it runs, so a newer test request may have changed that payload by then.
     */
    final class ConfirmThread extends Thread {
        SDKServerResponseInfo responseInfo;
        Context context;

        public ConfirmThread(Context context, SDKServerResponseInfo responseInfo) {
            this.responseInfo = responseInfo;
            this.context = context;
        }

        @Override
        public final void run() {
            // The static threadLock makes each confirmation wait for the previous one's
            // callHttpUntilTimeoutOrSuccess, across all instances.
            synchronized (threadLock) {
                TransactionInfoGetterForGoogle getter = new TransactionInfoGetterForGoogle(context, responseInfo, testDeveloperPayload, promotionId);

                getter.callHttpUntilTimeoutOrSuccess();

            }
        }
    }

}
