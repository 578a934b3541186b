package com.belvaren.sdk.monetization;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.googleinapp.Consts;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.googleinapp.ResponseObserver;
import com.belvaren.sdk.monetization.googleinapp.Security;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.sdk.monetization.paypal.PayPalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Wraps Android Market in-app billing, API version 1. A request is sent at once when the market
 * service is bound. Otherwise it is queued in pendingRequests and sent from onServiceConnected.
 * Service references, queues and the observer are static, so all instances share them. In testMode
 * every call goes to AndroidMarketServiceMock instead.
 */
public class BillingService extends Service implements ServiceConnection {
    /**
     * The Android Market in-app billing service interface.
     */
    private static IMarketBillingService marketBillingService;
    /**
     * Used instead of marketBillingService in test mode. trySendRequest counts either one being
     * non-null as connected.
     */
    private static AndroidMarketServiceMock mockMarketService;

    /**
     * Checks that the requested API Level is supported by the Android Market.
     *
     * <p>
     * The result is reported via {@link ResponseObserver#onBillingSupported(boolean)}.
     *
     * @return true if the Android Market in-app billing service can be reached.
     */
    public boolean checkBillingSupported() {
        Log.d("MONETIZATION", "checkBillingSupported and runRequest");
        return new CheckBillingSupportedRequest().runRequest();
    }

    /**
     * Completes a purchase request.
     *
     * <p>
     * <p>
     * Responses are returned via {@link ResponseObserver}
     *
     * @param productId - the ID of the product being purchased.
     * @return true if the Android Market in-app billing service can be reached.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        Log.d("MONETIZATION", "requestPurchase and runRequest");
        return new RequestPurchaseRequest(productId, developerPayload).runRequest();
    }

    /**
     * This function sends a <code>RESTORE_TRANSACTIONS</code> request to the Android Market Billing service
     * to get the user's previous in-app purchases.
     *
     * @return true if the Android Market in-app billing service can be reached.
     */
    public boolean requestRestoreTransactions() {
        Log.d("MONETIZATION", "requestRestoreTransactions");
        return new RestoreTransactionsRequest().runRequest();
    }

    /**
     * This function registers an observer to the in-app billing service. After the registration only one single {@link ResponseObserver} receives the responses from Android
     * Market.
     *
     * @param observer - a class extending {@link ResponseObserver} that handles the responses from Android Market. Can be null.
     */
    public void registerObserver(ResponseObserver observer) {
        responseObserver = observer;
    }

    /**
     * This function unregisters a previously registered {@link ResponseObserver} and unbinds from the billing service.
     */
    public void unregisterObserver() {
        responseObserver = null;

        try {
            // unbindService throws when this service is not bound. Catching that lets
            // unregisterObserver be called more than once.
            unbindService(this);
        } catch (Exception ex) {
            Log.w("MONETIZATION", "Service already unbinded");
        }
    }

    /**
     * Binds to the Android Market in-app billing service.
     *
     * @return true if the binding has been established.
     */
    private boolean bindToMarketService() {
        boolean started = false;
        try {
            if (testMode) {
                started = bindService(new Intent(getApplicationContext(), AndroidMarketServiceMock.class), this, Context.BIND_AUTO_CREATE);
            } else {
                Intent billingService = new Intent("com.android.vending.billing.MarketBillingService.BIND");
                // a service Intent must be explicit since SDK 21: it names the market's package
                billingService.setPackage("com.android.vending");
                started = bindService(billingService, this, Context.BIND_AUTO_CREATE);
            }

            if (!started) {
                Log.e("MONETIZATION", "Could not bind to billing service.");
            }
        } catch (SecurityException e) {
            Log.e("MONETIZATION", "Security exception: " + e);
        }

        // Also false when binding threw a SecurityException.
        return started;
    }

    /**
     * We do not support binding to this service.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * The binding to Android Market's in-app billing service has been established successfully. We start all transactions which have not been started yet.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stays -1 when every sent request was created with startId -1. The service is then not
        // stopped here.
        int lastStartId = -1;
        if (testMode) {
            mockMarketService = ((AndroidMarketServiceMock.MyBinder) service).androidMarketServiceTest;
        } else {
            marketBillingService = IMarketBillingService.Stub.asInterface(service);
        }

        // Sends queued requests oldest first. peek comes before remove, so a request that fails
        // stays at the head and is retried on the next connection, keeping the order.
        for (; ; ) {
            BillingRequest nextRequest = pendingRequests.peek();
            if (nextRequest == null) {
                break;
            }

            boolean success = nextRequest.trySendRequest();
            if (!success) {
                // Error connecting to Android Market
                bindToMarketService();
                return;
            }

            // At this point we sent the request successfully.
            pendingRequests.remove();
            // Keeps the highest start id, because stopSelf(int) stops the service only if no later
            // start has arrived. Example: requests from starts 3 and 5 are sent, then stopSelf(5).
            if (lastStartId < nextRequest.getStartId()) {
                lastStartId = nextRequest.getStartId();
            }
        }

        // If we sent all pending requests successfully, then there
        // is no need to keep this service.
        if (lastStartId >= 0) {
            Log.i("MONETIZATION", "stopping service, startId: " + lastStartId);
            stopSelf(lastStartId);
        }
    }

    /**
     * The Android Market in-app billing service has been disconnected, so we reset the service references.
     */
    public void onServiceDisconnected(ComponentName name) {
        Log.w("MONETIZATION", "Billing service disconnected");
        // Requests made after this point find no service, so they bind again and are queued.
        marketBillingService = null;
        mockMarketService = null;
    }

    /**
     * The common base class for all Android Market in-app billing service requests.
     */
    abstract class BillingRequest {
        /**
         * -1 for requests not created from onStart. Other values let onServiceConnected stop the
         * service once they are sent.
         */
        private final int startId;

        /**
         * The ID of the request that was sent to Android Market. This is returned from sendBillingRequest().
         */
        protected long requestId;

        public BillingRequest(int startId) {
            this.startId = startId;
        }

        public final int getStartId() {
            return startId;
        }

        /**
         * This function sends the request and run transaction. This function should be called only once.
         *
         * @return true if the transaction could be started. If an error occured, false is returned.
         */
        public final boolean runRequest() {
            Log.d("MONETIZATION", "BillingRequest.runRequest");

            // Returns true both when the request was sent and when it was only queued. The outcome
            // arrives later through the observer.
            if (trySendRequest())
                return true;

            // Send a intent to bind to Android Market to speed up a successful transaction.
            if (bindToMarketService()) {
                // Queued only when the bind call succeeded. Otherwise false is returned and the
                // request is dropped.
                pendingRequests.add(this);
                return true;
            }

            Log.w("MONETIZATION", "Unable to connect billing market service");
            return false;
        }

        /**
         * Sends the request if the billing service (or its test mock) is connected.
         *
         * @return true if the request was sent.
         */
        public final boolean trySendRequest() {
            if (!(marketBillingService == null && mockMarketService == null)) {
                try {
                    requestId = executeRequest();
                    // Only non-negative ids are kept, so only those can be matched against
                    // RESPONSE_CODE intents in onStart.
                    if (requestId >= 0) {
                        requestsById.put(requestId, this);
                    }

                    // True even when the response carried no usable request id. Only a
                    // RemoteException makes this false.
                    return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }

            return false;
        }

        /**
         * Run this request on Android Market's in-app billing service.
         *
         * @return a request ID
         * @throws RemoteException is this function throws a remove exception.
         */
        protected abstract long executeRequest() throws RemoteException;

        /**
         * The remote billing service has crashed. We reset the service references.
         */
        protected void onRemoteException(RemoteException e) {
            Log.w("MONETIZATION", "remote billing service crashed: " + e.toString());
            // Clearing the references makes the next runRequest bind again.
            marketBillingService = null;
            mockMarketService = null;
        }

        protected final Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;
        }

        protected static void logResponseCode(String method, Bundle response) {
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));

            if ("restoreTransactions".equals(method)) {
                Log.d("MONETIZATION", "logResponseCode: restoreTransactions called");
            }

            Log.i("MONETIZATION", "logResponseCode. " + method + " received " + responseCode.toString());
        }
    }

    /**
     * Wrapper class that checks if in-app billing is supported.
     */
    final class CheckBillingSupportedRequest extends BillingRequest {
        public CheckBillingSupportedRequest() {
            // This object is never created as a side effect of starting this
            // service so we pass -1 as the startId to indicate that we should
            // not stop this service after executing this request.
            super(-1);
        }

        @Override
        protected final long executeRequest() throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = sendBillingRequest(request);
            int responseCode = response.getInt("RESPONSE_CODE");
            // Compares the raw code with RESULT_OK's ordinal, so the order of Consts.ResponseCode
            // must match the market's numeric codes.
            boolean supported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());

            if (responseObserver != null) {
                responseObserver.onBillingSupported(supported);
            }
            // The answer has already been given through onBillingSupported, so this request is not
            // kept in requestsById.
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    final class RequestPurchaseRequest extends BillingRequest {
        public final String developerPayload;
        public final String productId;

        public RequestPurchaseRequest(String productId, String developerPayload) {
            super(-1);
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        @Override
        protected final long executeRequest() throws RemoteException {
            Log.d("MONETIZATION", "RequestPurchase.run");
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", productId);

            if (developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", developerPayload);
            }

            Bundle response = sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
            // Without PURCHASE_INTENT no buy page can be shown. The invalid id leaves nothing to
            // match a later response code against, yet trySendRequest still reports success.
            if (pendingIntent == null) {
                Log.e("MONETIZATION", "Error with requestPurchase: pendingIntent is null");
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }

            if (responseObserver != null) {
                responseObserver.buyPageIntentResponse(pendingIntent);
            }

            // This id is kept in requestsById so the RESPONSE_CODE intent for the purchase can be
            // matched in onStart.
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Wrapper class that confirms a list of notifications to the server.
     */
    final class ConfirmNotificationsRequest extends BillingRequest {
        final String[] notificationIds;

        /**
         * Carries the onStart id, so the service may stop once this request and the rest of the
         * queue are sent.
         */
        public ConfirmNotificationsRequest(int startId, String[] notificationIds) {
            super(startId);
            this.notificationIds = notificationIds;
        }

        @Override
        protected final long executeRequest() throws RemoteException {
            Log.d("MONETIZATION", "ConfirmNotifications.run");

            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notificationIds);

            Bundle response = sendBillingRequest(request);
            logResponseCode("confirmNotifications", response);
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Wrapper class that sends a GET_PURCHASE_INFORMATION message to Android Market.
     */
    final class GetPurchaseInformationRequest extends BillingRequest {
        long nonce;
        final String[] notificationIds;

        public GetPurchaseInformationRequest(int startId, String[] notificationIds) {
            super(startId);
            this.notificationIds = notificationIds;
        }

        @Override
        protected final long executeRequest() throws RemoteException {
            Log.d("MONETIZATION", "GetPurchaseInformation.run");
            // A fresh nonce is generated on every send, including a retry from the queue.
            nonce = Security.generateNonce();

            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", notificationIds);

            Bundle response = sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected final void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            // Drops the nonce of a send that failed. A later retry generates a new one.
            Security.removeNonce(nonce);
        }
    }

    class RestoreTransactionsRequest extends BillingRequest {
        long nonce;

        public RestoreTransactionsRequest() {
            // This object is never created as a side effect of starting this
            // service so we pass -1 as the startId to indicate that we should
            // not stop this service after executing this request.
            super(-1);
        }

        @Override
        protected final long executeRequest() throws RemoteException {
            Log.d("MONETIZATION", "GetPurchaseInformation.run");
            nonce = Security.generateNonce();

            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", nonce);

            Bundle response = sendBillingRequest(request);
            logResponseCode("restoreTransactions", response);
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected final void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            Security.removeNonce(nonce);
        }
    }

    /**
     * Gives an instance created with new a base context, so bindService, getPackageName and
     * getApplicationContext work. A base context can be attached only once per instance.
     */
    public void setContext(Context context) {
        // Переносим контекст к нам - дабы имели доступ к системным ресурсам
        this.attachBaseContext(context);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            Log.w("MONETIZATION", "BillingService received null intent");
            return;
        }

        // Any exception from a handler is logged here, so onStart never throws.
        try {
            String action = intent.getAction();
            Log.i("MONETIZATION", "BillingService onStart action: " + action);
            if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
                String[] notifyIds = intent.getStringArrayExtra("notification_id");
                confirmNotifications(startId, notifyIds);
            } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
                String notifyId = intent.getStringExtra("notification_id");
                Log.d("MONETIZATION", "getPurchaseInformation and runRequest");
                // The single id is wrapped in an array. A missing extra gives an array holding
                // null.
                new GetPurchaseInformationRequest(startId, new String[]{notifyId}).runRequest();
            } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
                String signedData = intent.getStringExtra("inapp_signed_data");
                String signature = intent.getStringExtra("inapp_signature");
                handlePurchaseStateChanged(startId, signedData, signature);
            } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
                // -1 when the extra is absent. Only ids of 0 or more are ever stored, so such an
                // intent matches no request.
                long requestId = intent.getLongExtra("request_id", -1);
                // A missing response code counts as RESULT_ERROR.
                int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
                Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
                BillingRequest responsedRequest = requestsById.get(requestId);
                if (responsedRequest != null) {
                    // A failed restore transactions request marks the market as unavailable
                    if (RestoreTransactionsRequest.class.getSimpleName().equals(responsedRequest.getClass().getSimpleName())
                            && (Consts.ResponseCode.RESULT_DEVELOPER_ERROR.equals(responseCode) || Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE.equals(responseCode)
                            || Consts.ResponseCode.RESULT_ERROR.equals(responseCode))) {
                        MonetizationConfiguration.marketUnavailable = true;
                        new ServerSettingsManager(getApplicationContext()).setBooleanSetting(MARKET_IS_UNAVAILABLE_SETTING, true);
                        Log.w("MONETIZATION", "market is unavailable because unable to check previous transactions. responseCode=" + responseCode);
                    }
                    Log.d("MONETIZATION", "checkResponseCode:" + responsedRequest.getClass().getSimpleName() + ": " + responseCode);
                    Log.d("MONETIZATION", "BillingRequest.responseCodeReceived: " + responseCode);

                    SDKServerResponseInfo responseInfo = new SDKServerResponseInfo();
                    responseInfo.paymentMethod = PaymentMethod.GOOGLE_APP_IN;
                    // RESULT_OK and any unlisted code send no purchaseResponse here. A charge is
                    // reported from handlePurchaseStateChanged instead.
                    if (responseCode.equals(Consts.ResponseCode.RESULT_USER_CANCELED)) {
                        responseInfo.paymentState = PaymentState.CANCELLED;
                        if (responseObserver != null) {
                            responseObserver.purchaseResponse(responseInfo);
                        }
                    } else if (responseCode.equals(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE)) {
                        responseInfo.paymentState = PaymentState.FAILED;
                        if (responseObserver != null) {
                            responseObserver.purchaseResponse(responseInfo);
                        }
                    } else if (responseCode.equals(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE)) {
                        responseInfo.paymentState = PaymentState.FAILED;
                        if (responseObserver != null) {
                            responseObserver.purchaseResponse(responseInfo);
                        }
                    } else if (responseCode.equals(Consts.ResponseCode.RESULT_DEVELOPER_ERROR)) {
                        responseInfo.paymentState = PaymentState.FAILED;
                        if (responseObserver != null) {
                            responseObserver.purchaseResponse(responseInfo);
                        }
                    } else if (responseCode.equals(Consts.ResponseCode.RESULT_ERROR)) {
                        responseInfo.paymentState = PaymentState.FAILED;
                        if (responseObserver != null) {
                            responseObserver.purchaseResponse(responseInfo);
                        }
                    }
                }
                // Removed whether or not it matched, so each request id is handled at most once.
                requestsById.remove(requestId);
            } else if ("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER".equals(action)) {
                boolean success = intent.getBooleanExtra("successful", false);
                String message = intent.getStringExtra("description");
                SDKServerResponseInfo sdkServerResponseInfo = (SDKServerResponseInfo) intent.getSerializableExtra("info");
                if (responseObserver != null) {
                    responseObserver.onServerConfirmReceived(success, message, sdkServerResponseInfo);
                }
            } else {
                // Every other action is passed to PayPalManager.
                PayPalManager.tryToProcessPayPalMessage(getApplicationContext(), action, intent);
            }
        } catch (Exception ex) {
            Log.e("MONETIZATION", "onStart: ", ex);
        }
    }

    private void handlePurchaseStateChanged(int startId, String signedData, String signature) {
        Log.i("MONETIZATION", "signed data: " + (signedData != null ? signedData : "null"));
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        Log.i("MONETIZATION", "Signed data: " + (signedData != null ? signedData : "null")
                + ", Purchases count: " + (purchases != null ? purchases.size() : -1));
        // A null result ends handling: nothing is reported and no notification is confirmed.
        if (purchases == null) {
            return;
        }

        ArrayList<String> notifyList = new ArrayList<String>();
        for (Security.VerifiedPurchase vp : purchases) {
            // A purchase without a notification id is still reported but is not confirmed.
            if (vp.notificationId != null) {
                notifyList.add(vp.notificationId);
            }
            if (responseObserver != null) {
                SDKServerResponseInfo info = new SDKServerResponseInfo();
                info.developerPayload = vp.developerPayload;
                info.orderId = vp.orderId;
                info.paymentMethod = PaymentMethod.GOOGLE_APP_IN;
                info.productId = vp.productId;
                // An unknown purchase state reaches the observer with a null paymentState.
                PaymentState paymentState = null;
                Consts.PurchaseState purchaseState = vp.purchaseState;
                switch (purchaseState) {
                    case PURCHASED:
                        paymentState = PaymentState.MONEY_CHARGED;
                        break;
                    case CANCELED:
                        paymentState = PaymentState.CANCELLED;
                        break;
                    case REFUNDED:
                        paymentState = PaymentState.REFUNDED;
                        break;
                    default:
                        Log.e("MONETIZATION", "getPaymentState: undefined purchaseState: " + purchaseState);
                        break;
                }
                info.paymentState = paymentState;
                info.purchaseTime = vp.purchaseTime;
                info.signature = signature;
                info.signedData = signedData;
                // The name comes from a static field, not from the purchase, so all purchases in
                // one batch get the same name.
                info.productName = InAppBillingManager.latestProductName;
                responseObserver.purchaseResponse(info);
            } else {
                Log.w("MONETIZATION", "BillingService.purchaseStateChanged: observer is null");
            }
        }

        // Confirmation is sent after the whole batch was handled, even when no observer is
        // registered.
        if (!notifyList.isEmpty()) {
            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
            confirmNotifications(startId, notifyIds);
        }
    }

    /**
     * Sends the request to the test mock in test mode, otherwise to the Android Market in-app billing service.
     *
     * @param request - the bundled request keys and values
     * @return the response bundle from the billing service
     */
    private static Bundle sendBillingRequest(Bundle request) throws RemoteException {
        // Callers reach this only from executeRequest after trySendRequest found a connected
        // reference.
        return !testMode ? marketBillingService.sendBillingRequest(request) : mockMarketService.sendBillingRequest(request);
    }

    /**
     * Confirms receipt of purchase state changes identified by the given notification ids.
     *
     * @return true if the request could be started
     */
    private boolean confirmNotifications(int startId, String[] notifyIds) {
        Log.d("MONETIZATION", "confirmNotifications and runRequest");
        return new ConfirmNotificationsRequest(startId, notifyIds).runRequest();
    }

    /**
     * Setting key that marks the market as unavailable.
     */
    public static final String MARKET_IS_UNAVAILABLE_SETTING = "MARKET_IS_UNAVAILABLE";

    /**
     * Requests waiting for a binding, oldest first. The list is static, so it outlives the
     * instance that queued a request.
     */
    private static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Maps market request ids to their requests until the matching RESPONSE_CODE intent arrives.
     */
    private static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

    private static ResponseObserver responseObserver;

    /**
     * Read at bind time and again at send time, so change it only while no service is bound.
     */
    public static boolean testMode = false;
    public static Class<?> testMarketService = null;
}
