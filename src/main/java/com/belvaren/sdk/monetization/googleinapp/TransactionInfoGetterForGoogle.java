/*
 * Reports one Google in-app purchase to the SDK server and passes the server's verdict to
 * BillingService. prepare() builds notificationUrl once. The URL carries the order's signed data
 * and signature, device and carrier identifiers, the account name and test meta info. doOneStep()
 * sends that stored URL, so prepare() has to run before it. A "confirmed" answer starts
 * BillingService with a success intent, while most other answers queue the same URL with
 * AsyncHttpTaskManager for a later retry. onTimeout() tells BillingService that no confirmation
 * arrived.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.SDKServerResponseInfo;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;

import java.net.URLEncoder;

/**
 * Platform specific code for confirmation server.
 */
public class TransactionInfoGetterForGoogle extends TransactionInfoGetter {

    /** Transaction info. */
    SDKServerResponseInfo purchaseInfo = null;

    /** Test meta info, sent Base64-encoded to the server. */
    String testMetaInfo;

    /** Promotion ID. */
    String promotionId;

    /** URL of server notification. */
    String notificationUrl;

    public TransactionInfoGetterForGoogle(Context context,
        SDKServerResponseInfo purchaseInfo, String testMetaInfo,
        String promotionId) {

        // purchaseInfo must be non-null, because its orderId is read before any field is assigned
        // and becomes the transaction id handed to the superclass.
        super(context, purchaseInfo.orderId);
        this.purchaseInfo = purchaseInfo;
        this.testMetaInfo = testMetaInfo;
        this.promotionId = promotionId;
    }

    @Override
    protected void prepare() {

        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(getContext());


        String encodedSignedData = Base64.encode(purchaseInfo.signedData.getBytes());
        String encodedSignature = Base64.encode(purchaseInfo.signature.getBytes());
        String androidAccountName = donateServiceUtils.getPrimaryAccountName("");        
        // A null testMetaInfo is encoded as an empty byte array, so the encoded_test_meta_info
        // parameter is present even when empty.
        String encodedTestMetaInfo = Base64.encode(testMetaInfo != null ? testMetaInfo.getBytes(): "".getBytes());

        // String concatenation turns a null promotionId, or any null identifier from
        // donateServiceUtils, into the literal text "null" in the query.
        notificationUrl = (Monetization.getServerHost())
        + "/api1/notifier/in_app_notification?transaction_id=" + purchaseInfo.orderId
        + "&signature="+encodedSignature
        + "&signed_data="+encodedSignedData
        + "&promotion_id="+promotionId
        +"&imei="+donateServiceUtils.getIMEI()
        +"&phone_number="+donateServiceUtils.getPhoneNumber()
        +"&mcc="+donateServiceUtils.getMCC()
        +"&android_account="+URLEncoder.encode(androidAccountName)
        +"&mnc="+donateServiceUtils.getMNC()
        +"&encoded_test_meta_info="+encodedTestMetaInfo;
        // product_name is added only for a non-blank name. It is Base64-encoded and then
        // URL-encoded, because the Base64 alphabet includes '+', '/' and '='.
        if ((purchaseInfo.productName != null) 
                && (purchaseInfo.productName.trim().length()>0)) {
            String encodedProductName = Base64.encode(purchaseInfo.productName.getBytes());
            notificationUrl+="&product_name="+URLEncoder.encode(encodedProductName);
        }
    }

    @Override
    protected boolean doOneStep() {
        // Returns true only when informServer got the exact "confirmed" answer. Every other
        // outcome returns false.
        return informServer(notificationUrl);
    }

    @Override
    protected void onTimeout() {
        Intent localIntent = new Intent(
            "com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");
        localIntent.setClass(getContext(), BillingService.class);

        // The state is written into the shared purchaseInfo before it is attached, so
        // BillingService receives UNABLE_TO_RECEIVE_CONFIRM.
        purchaseInfo.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;

        localIntent.putExtra("info", purchaseInfo);
        getContext().startService(localIntent);
    }    

    /**
     * 
     * @param url URL of confirmation server.
     * 
     * @return true if confirmed.
     */
    private boolean informServer(String url) {

        // The service is started with this intent only in the confirmed branch. Extras added in
        // the other branches stay on an intent that is never sent.
        Intent localIntent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");
        localIntent.setClass(getContext(), BillingService.class);

        // Stays -1 when the purchase has no stored transaction record.
        int currentTransactionStorageId = -1;

        try {

            String callResult = null;

            if (purchaseInfo.transactionStorageRecordId != null) {
                currentTransactionStorageId = purchaseInfo.transactionStorageRecordId.intValue();
            }

            // A failed request is only logged. callResult then stays null and falls through to the
            // final else, which queues a retry.
            try {
                callResult = AsyncHttpTaskManager.
                getInstance(getContext()).getUrlDirectrly(getContext(), url,
                    InAppBillingManager.class,
                    currentTransactionStorageId,
                    startDelayForHttpTasks);
            }
            catch (Exception e) {
                Log.w("MONETIZATION", "tryToInformServer (google) error: "+e.toString());
            }

            BillingManagerHelper billingHelper = new BillingManagerHelper(getContext(),
                PaymentMethod.GOOGLE_APP_IN);

            // The body must match exactly, quotes included. For example, the body "confirmed" with
            // its JSON quotes matches, but one with extra whitespace does not.
            if ("\"confirmed\"".equals(callResult)) {
                TransactionLog.add(getContext(), PaymentMethod.GOOGLE_APP_IN, purchaseInfo.orderId,
                    "ServerConfirmationThread received answer: "+callResult, false);
                localIntent.putExtra("successful", true);

                billingHelper.setServerInformed(purchaseInfo.orderId, true, true);
                localIntent.putExtra("info", purchaseInfo);
                getContext().startService(localIntent);


                return true; // OK
            }

            else if ("\"fraud\"".equals(callResult)) {
                // A fraud verdict neither queues a retry nor starts the service, and the method
                // returns false.
                localIntent.putExtra("false", true);
                localIntent.putExtra("description", "FRAUD");
            }

            else if ("\"unavailable_app_server\"".equals(callResult)) {
                // An unavailable app server is logged in the transaction log, queued for a retry
                // and recorded through setServerInformed with a false last flag.
                TransactionLog.add(getContext(), PaymentMethod.GOOGLE_APP_IN, purchaseInfo.orderId,
                    "ServerConfirmationThread received answer: "+callResult, false);                    
                localIntent.putExtra("false", true);


                localIntent.putExtra("description", "Invalid server answer: " + callResult);

                AsyncHttpTaskManager.
                getInstance(getContext()).addAsyncTask(getContext(), url, 
                    currentTransactionStorageId,
                    InAppBillingManager.class,
                    startDelayForHttpTasks);                
                billingHelper.setServerInformed(purchaseInfo.orderId, true, false);

            }

            else {

                // Any other answer, including null after a failed request, is queued for a later
                // retry without touching the stored flags.
                AsyncHttpTaskManager.
                getInstance(getContext()).addAsyncTask(getContext(), url, 
                    currentTransactionStorageId,
                    InAppBillingManager.class,
                    startDelayForHttpTasks);

            }
        }
        catch (Exception e) {
            // Exceptions from the helpers or the database are logged, and the method then reports
            // failure.
            Monetization.errorLog(getContext(), "ServerConfirmationThread error: "+e,
                e);
        }

        return false; // NOT OK
    }    

}
