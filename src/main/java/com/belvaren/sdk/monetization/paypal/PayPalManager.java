/*
 * Runs PayPal payments through the PayPal mobile library and relays their results, with nearly all
 * state kept in static fields shared across threads. The two-argument constructor must run first,
 * because it sets the static context and listener and the donateServiceUtils that purchase()
 * relies on. purchase() checks that PayPal is usable and starts two threads. One initializes the
 * library, or in unit test mode only marks it ready. The other is a PayPalChargeThread that waits
 * for initialization and then opens the checkout activity. tryToProcessPayPalMessage handles the
 * payment and confirmation intents: it saves charged payments, notifies the listener and starts a
 * TransactionInfoGetterForPaypal thread. processHttpCall updates stored flags from deferred server
 * answers.
 */
package com.belvaren.sdk.monetization.paypal;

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
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Payments through the PayPal mobile payment library.
 */
public class PayPalManager {

    /**
     * A null libraryInitialized, meaning initialization has not finished or not started, is
     * reported as false.
     */
    public static boolean isInitialized() {
        if (libraryInitialized != null) {
            return libraryInitialized.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Guards library initialization and is also held by every transaction info thread. Those
     * threads therefore run one at a time and wait behind any running initialization.
     */
    static final Object initLock = new Object();

    DonateServiceUtils donateServiceUtils = null;
    private static String liveRecipient = "merchant@payments.example";

    private static String sandboxRecipient = "sandbox-merchant@payments.example";

    /**
     * Null until the two-argument constructor runs. After that it holds the context of the most
     * recently constructed instance.
     */
    static Context context = null;

    static PurchaseListener purchaseListener = null;

    /**
     * Three states: null while no result exists, otherwise the library's own answer to
     * isLibraryInitialized.
     */
    static Boolean libraryInitialized = null;

    /**
     * True only while the init thread is inside its try block.
     */
    static Boolean libraryInitializing = false;

    /**
     * Meta info of the most recent purchase() call. tryToProcessPayPalMessage and the unit-test
     * charge path read it.
     */
    public static String staticMetaInfo = null;

    public static PurchaseListener getListener() {
        return purchaseListener;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Initiates a call to PayPal server.
     * 
     * @param priceCents price in cents
     * 
     * @param currencyCode currency code
     * 
     * @param metaInfo meta
     * @return null
     */        
    public String purchase(final int priceCents, final String currencyCode,
            final String metaInfo, final String purchaseDescr,
            final String platformStuff) throws PurchaseException {

        // These statics are overwritten on every call. staticProductName takes the previous call's
        // platformStuff, for example null on the first purchase("a") and then "a" on the next
        // purchase("b").
        PayPalManager.staticMetaInfo = metaInfo;
        PayPalManager.staticProductName = PayPalManager.currentProductName;
        PayPalManager.currentProductName = platformStuff;

        // Needs the static context set by the two-argument constructor.
        if (!isBillingAvailable(context)) {
            throw new PurchaseException("PayPal is not available");
        }

        // The no-argument constructor leaves donateServiceUtils null, so purchase() must be called
        // on an instance made with the two-argument constructor.
        if (!donateServiceUtils.hasInternetConnection()) {
            Log.w("MONETIZATION",
                    "paypal cancelled because internet connection is not available");
            throw new PurchaseException(
                    PurchaseException.ErrorCode.NO_INTERNET_CONNECTION,
                    "no internet connection, paypal cannot work without internet connection");
        }

        if (donateServiceUtils.getPayPalLiveId() != null) {

            // A new init thread may start here more than once. Each one rechecks
            // libraryInitialized under initLock, so only the first attempt that gets a result
            // touches the library.
            if (!libraryInitializing || (libraryInitialized == null)) {

                if (MonetizationConfiguration.unitTestMode) {

                    // Unit test mode never loads the PayPal library. It marks it ready so that the
                    // charge thread stops waiting at once.
                    libraryInitialized = Boolean.valueOf(true);
                } else {

                    Thread payPalInitThread = new Thread() {
                        @Override
                        public final void run() {
                            synchronized (initLock) {
                                if (libraryInitialized == null) {
                                    libraryInitializing = true;

                                    try {
                                        // A non-null instance means the library is already set up
                                        // in this process, so only its status is read.
                                        if (PayPal.getInstance() == null) {

                                            // sandbox or live server
                                            int serverType = (donateServiceUtils
                                                    .isPayPalSanboxEnabled()) ? 0
                                                    : 1;
                                            String paypalAppId = donateServiceUtils
                                                    .getPayPalLiveId();

                                            PayPal pp = PayPal.initWithAppID(
                                                    context, paypalAppId,
                                                    serverType);
                                            pp.setLanguage("en_US"); // Sets the
                                                                     // language
                                                                     // for the
                                                                     // library.

                                            // Set Feespayer
                                            pp.setFeesPayer(0);
                                            pp.setShippingEnabled(false); // disable
                                                                          // Shipping

                                            // Dynamic Amount Calculation
                                            pp.setDynamicAmountCalculationEnabled(false);
                                        }

                                        // The finally block clears libraryInitializing even when
                                        // initialization throws. A failed attempt leaves
                                        // libraryInitialized null, so a later purchase can try
                                        // again.
                                        libraryInitialized = Boolean
                                                .valueOf(PayPal.getInstance()
                                                        .isLibraryInitialized());
                                    } finally {
                                        libraryInitializing = false;
                                    }
                                }
                            }
                        }
                    };

                    payPalInitThread.start();
                }
            }
        }

        // The charge thread starts right away and polls for initialization itself.
        PayPalChargeThread paypalChargeThread = new PayPalChargeThread(
                this.donateServiceUtils, priceCents, currencyCode, metaInfo,
                purchaseDescr, platformStuff);

        paypalChargeThread.start();

        // Always returns null. The outcome arrives later through intents and the listener.
        return null;
    }

    /**
     * Held for the whole charge thread body, so only one charge thread waits or opens a checkout
     * at a time.
     */
    private static final Object chargeLock = new Object();

    public static class PayPalChargeThread extends Thread {

        DonateServiceUtils donateServiceUtils;

        int priceCents;

        String currencyCode;

        String metaInfo;

        String purchaseDescr;

        String platformStuff;

        public PayPalChargeThread(DonateServiceUtils donateServiceUtils,
                int priceCents, String currencyCode, String metaInfo,
                String purchaseDescr, String platformStuff) {

            this.donateServiceUtils = donateServiceUtils;
            this.priceCents = priceCents;
            this.currencyCode = currencyCode;
            this.metaInfo = metaInfo;
            this.purchaseDescr = purchaseDescr;
            this.platformStuff = platformStuff;
        }

        @Override
        public void run() {

            synchronized (chargeLock) {
                // Clears the flag so that only an unregisterListener call made during this wait
                // aborts this charge.
                listenerUnregistered = false;

                // Each pass sleeps 500 ms, and the pre-decrement hits -1 on the 61st pass, so the
                // wait gives up after about 30.5 seconds.
                int timeoutCounter = 60;
                // wait until the library is initialized, gives up on timeout or unregistered listener
                while ((libraryInitialized == null)
                        || !libraryInitialized.booleanValue()) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // A timeout or an unregistered listener is reported to BillingService as a
                    // cancelled payment.
                    if (--timeoutCounter < 0 || listenerUnregistered) {
                        Monetization.errorLog(context,
                                "Unable to initialize paypal library");
                        sendCancelledEvent(this.metaInfo);
                        return;
                    }
                }

                // In unit test mode no checkout UI opens. Meta info "test_mode_emulate_cancel"
                // takes the cancel path, and any other value reports success under a random UUID.
                if (MonetizationConfiguration.unitTestMode) {

                    if ("test_mode_emulate_cancel".equals(this.metaInfo)) {

                        sendCancelledEvent(this.metaInfo);
                        return;
                    }

                    ResultDelegate delegate = new ResultDelegate(
                            purchaseListener);
                    String transactionId = "" + UUID.randomUUID();
                    delegate.onPaymentSucceeded(transactionId, "test status");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // The id is prefixed with "invoice.", and the static product name and meta
                    // info are used here rather than this thread's own fields.
                    startTransactionInfoThread(context, "invoice."
                            + transactionId, staticProductName, staticMetaInfo);

                    return;
                }

                try {
                    PayPalPayment expressCheckoutPayment = new PayPalPayment();
                    expressCheckoutPayment.setCurrencyType(this.currencyCode);
                    expressCheckoutPayment.setRecipient(this.donateServiceUtils
                            .isPayPalSanboxEnabled() ? sandboxRecipient
                            : liveRecipient);
                    // Turns cents into currency units with scale 2, for example 199 into 1.99.
                    expressCheckoutPayment.setSubtotal(BigDecimal.valueOf(
                            this.priceCents, 2));
                    expressCheckoutPayment.setPaymentType(3);

                    // The device details are joined with ';' and sent Base64-encoded as one path
                    // segment of the IPN URL.
                    String deviceInfo = "mcc=" + this.donateServiceUtils.getMCC()
                            + ";mnc=" + this.donateServiceUtils.getMNC()
                            + ";imei=" + this.donateServiceUtils.getIMEI()
                            + ";phone_number=" + this.donateServiceUtils.getPhoneNumber()
                            + ";promotion_id=" + this.donateServiceUtils.getPromotionId();

                    expressCheckoutPayment.setMerchantName(this.purchaseDescr);
                    expressCheckoutPayment.setDescription(this.platformStuff);
                    expressCheckoutPayment.setCustomID("none");

                    // metaInfo must be non-null here, because getBytes on null throws and only
                    // PurchaseConfigurationException is caught below.
                    String notificationUrl = this.donateServiceUtils.getServerHost()
                            + "/paypal_notification/"
                            + Base64.encode(deviceInfo.getBytes()) + "/"
                            + Base64.encode(this.metaInfo.getBytes())
                            + "/callback";
                    Log.i("MONETIZATION", "notification url=" + notificationUrl);
                    expressCheckoutPayment.setIpnUrl(notificationUrl);
                    expressCheckoutPayment.setMemo(this.platformStuff);

                    Intent paypalIntent = PayPal
                            .getInstance()
                            .checkout(expressCheckoutPayment, context,
                                    new ResultDelegate(purchaseListener));

                    // startActivity needs FLAG_ACTIVITY_NEW_TASK when the context is not an
                    // Activity.
                    paypalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(paypalIntent);
                } catch (PurchaseConfigurationException e) {
                    // A configuration error is reported to the application as a cancelled payment.
                    Monetization.errorLog(context, "paypal payment error: "
                            + e.toString());

                    sendCancelledEvent(this.metaInfo);
                }
            }
        }

        /**
         * Sends a CANCELLED result with a null transaction id as PAYPAL_CONFIRM_EVENT, the action
         * the second branch of tryToProcessPayPalMessage handles.
         */
        private static void sendCancelledEvent(String metaInfo) {
            PayPalServerResponseInfo paymentResult = new PayPalServerResponseInfo();
            paymentResult.paymentMethod = PaymentMethod.PAYPAL;
            paymentResult.paymentState = PaymentState.CANCELLED;
            paymentResult.transactionId = null;
            paymentResult.metaInfo = metaInfo;

            Intent localIntent = new Intent(PAYPAL_CONFIRM_EVENT);
            localIntent.setClass(context, BillingService.class);


            localIntent.putExtra("info", paymentResult);
            context.startService(localIntent);
        }
    }

    /**
     * Written by unregisterListener and read by a waiting charge thread.
     */
    private static boolean listenerUnregistered = false;

    /**
     * The argument is ignored: any call aborts the current wait, and the method returns false.
     */
    public static boolean unregisterListener(PurchaseListener listener) {
        listenerUnregistered = true;
        return false;
    }

    static String currentProductName = null;

    /**
     * Handles deferred server answers by exact string match. "confirmed" sets both the
     * server-informed and application-informed flags, "waiting" marks the server as informed
     * without confirmation, and any other answer leaves the record unchanged.
     */
    public void processHttpCall(Context context, String url, String response,
            int currentTransactionStorageId) throws Exception {
        Monetization.info("PayPalManager.processHttpCall called for url: " + url
                + ", content: " + response + " notificationId: "
                + currentTransactionStorageId);

        BillingManagerHelper billingHelper = new BillingManagerHelper(context,
                PaymentMethod.PAYPAL);

        if ("{\"result\":\"confirmed\"}".equals(response)) {
            billingHelper.setServerInformed(
                    Integer.valueOf(currentTransactionStorageId), true, true);
            billingHelper.setApplicationInformed(
                    Integer.valueOf(currentTransactionStorageId), false, true);
        } else if ("{\"result\":\"waiting\"}".equals(response)) {
            billingHelper.setServerInformed(
                    Integer.valueOf(currentTransactionStorageId), true, false);
        }
    }

    public static String staticProductName = null;

    static Long pendingRequestId = null;

    /**
     * Handles PayPal payment and confirmation events.
     * 
     * @return true if the action is a PayPal one
     */
    public static boolean tryToProcessPayPalMessage(Context context,
            String action, Intent intent) {

        // Becomes true for either PayPal action, even when its processing fails, so the caller can
        // tell the intent was a PayPal one.
        boolean success = false;

        if (ACTION_PAYPAL_EVENT_RECEIVED.equals(action)) {

            boolean successful = intent.getBooleanExtra("successful", false);

            String description = intent.getStringExtra("description");

            String transactionId = intent.getStringExtra("payKey");

            // The "info" extra must be present, because its paymentState is read without a null
            // check.
            SDKServerResponseInfo purchaseInfo = (SDKServerResponseInfo) intent
                    .getSerializableExtra("info");

            // Both values come from the statics of the latest purchase() call and not from this
            // intent.
            String testMetaInfo = PayPalManager.staticMetaInfo;
            String platformStuff = PayPalManager.currentProductName;
            String metaInfo = PayPalManager.staticMetaInfo;

            Log.w("MONETIZATION", "transactionId: " + transactionId);

            if (purchaseInfo.paymentState == PaymentState.MONEY_CHARGED) {

                Log.i("MONETIZATION", "paypal payment processed!");

                BillingManagerHelper billingHelper = new BillingManagerHelper(
                        context, PaymentMethod.PAYPAL);

                // The returned record id is kept on purchaseInfo before the charge is marked.
                purchaseInfo.transactionStorageRecordId = billingHelper
                        .saveTransactionToDatabase(transactionId, metaInfo,
                                platformStuff, testMetaInfo);

                billingHelper.setMoneyCharged(transactionId);

                try {
                    PurchaseListener listener = PayPalManager.getListener();
                    if (listener != null) {
                        listener.onPurchaseEventReceive(
                                purchaseInfo.paymentMethod,
                                purchaseInfo.paymentState, transactionId,
                                testMetaInfo);

                        // The application-informed flag is set only when a listener exists and its
                        // callback did not throw.
                        billingHelper.setApplicationInformed(transactionId,
                                true, false);
                    }
                } catch (Exception e) {
                    Monetization.errorLog(context,
                            "tryToProcessPayPalMessage, onPurchaseEventReceive error: "
                                    + e.toString());
                }

                // Server polling starts for every charged payment, whether or not the listener
                // call succeeded.
                startTransactionInfoThread(context, transactionId,
                        staticProductName, metaInfo);
            }

            else if (purchaseInfo.paymentState == PaymentState.CANCELLED) {

                // A cancellation only reaches the listener, and nothing is written to the
                // database.
                Log.i("MONETIZATION", "paypal payment cancelled!");

                try {
                    PurchaseListener listener = PayPalManager.getListener();
                    if (listener != null) {
                        listener.onPurchaseEventReceive(
                                purchaseInfo.paymentMethod,
                                purchaseInfo.paymentState, transactionId,
                                testMetaInfo);
                    }
                } catch (Exception e) {
                    Monetization.errorLog(context,
                            "tryToProcessPayPalMessage, onPurchaseEventReceive (cancelled) error: "
                                    + e.toString());
                }

            }

            success = true;
        }

        else if (PAYPAL_CONFIRM_EVENT.equals(action)){

            boolean successful = intent.getBooleanExtra("successful", false);

            String description = intent.getStringExtra("description");

            String transactionId = intent.getStringExtra("payKey");

            PayPalServerResponseInfo purchaseInfo = (PayPalServerResponseInfo) intent
            .getSerializableExtra("info");

            // This branch takes the transaction id and meta info from the attached
            // PayPalServerResponseInfo and not from the intent extras.
            Log.i("MONETIZATION",
                    "paypal payment confirmed! for " + purchaseInfo.transactionId);

            try {
                PurchaseListener listener = PayPalManager.getListener();
                if (listener != null) {
                    listener.onPurchaseEventReceive(purchaseInfo.paymentMethod,
                            purchaseInfo.paymentState,
                            purchaseInfo.transactionId, purchaseInfo.metaInfo);

                    Log.d("MONETIZATION", "application informed about payment state: "
                            + purchaseInfo.paymentState);

                    // Only PURCHASE_CONFIRMED is recorded. Cancellations from sendCancelledEvent
                    // reach the listener but leave no flag.
                    if (purchaseInfo.paymentState.equals(
                            PaymentState.PURCHASE_CONFIRMED)) {
                        BillingManagerHelper billingHelper = new BillingManagerHelper(
                                context, PaymentMethod.PAYPAL);
                        billingHelper.setApplicationInformed(
                                purchaseInfo.transactionId, false, true);
                    }
                }
            } catch (Exception e) {
                Monetization.errorLog(
                        context,
                        "on paypal server confirmation, onPurchaseEventReceive error: "
                                + e.toString());
            }

            success = true;
        }

        return success;
    }

    /**
     * Each call starts a new thread, and the initLock block makes these polls run one after
     * another.
     */
    private static void startTransactionInfoThread(final Context context,
            final String transactionId, final String currentProductName,
            final String metaInfo) {
        Thread paypalInfoThread = new Thread() {
            @Override
            public final void run() {

                synchronized (PayPalManager.initLock) {

                    TransactionInfoGetterForPaypal transactionInfoGetter = new TransactionInfoGetterForPaypal(
                            context, transactionId, currentProductName,
                            metaInfo);
                    // Blocks this thread until the server answers with success or the getter times
                    // out.
                    transactionInfoGetter.callHttpUntilTimeoutOrSuccess();
                }
            }
        };

        paypalInfoThread.start();
    }

    /**
     * Returns true if paypal is available.
     * 
     * @param appContext
     *            application context
     */
    public static boolean isBillingAvailable(Context appContext) {
        // PayPal counts as available only when a live app id is configured and the PayPal library
        // class can be loaded.
        boolean billingAvailable = false;

        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(
                appContext);

        if (donateServiceUtils.getPayPalLiveId() == null) {
            Log.i("MONETIZATION",
                    "PayPal is not available because appId is not configured in manifest.");
        } else {
            try {
                // Looks up the class by name, so a missing library shows up as
                // ClassNotFoundException and not as a later linkage error.
                Class.forName("com.paypal.android.MEP.PayPal");
                billingAvailable = true;
            } catch (ClassNotFoundException e) {
                Log.w("MONETIZATION",
                        "PayPal library was not found. PayPal is not available.");
            }
        }

        return billingAvailable;
    }

    public static final String ACTION_PAYPAL_EVENT_RECEIVED = "com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED";

    public static final String PAYPAL_CONFIRM_EVENT = "com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT";

    /**
     * The worker of deferred server checks, made by AsyncHttpTaskManager.
     */
    public PayPalManager() {
    }

    /**
     * The values go into static fields, so the most recently constructed instance supplies the
     * context and listener for every thread and handler.
     */
    public PayPalManager(Context context, PurchaseListener purchaseListener) {

        PayPalManager.context = context;
        PayPalManager.purchaseListener = purchaseListener;
        donateServiceUtils = new DonateServiceUtils(context);
    }

}
