/*
 * Runs SMS payment transactions for an Android app: a started service sends a payment SMS on a
 * worker thread, tracks whether it was sent, delivered and answered, records it in local databases
 * and reports progress to a process-wide PurchaseListener. Each request arrives as an Intent whose
 * action picks a branch of onStart, and the send branch packs its extras into ContentValues for
 * sendAsyncSms. sendAsyncSms registers sent and delivered receivers for one uuid, and the static
 * smsStatusesDelivery holds each uuid's status for those receivers, the reply branch and the
 * polling helper. A reply of the form "ok <id>" is matched to a stored transaction before
 * onMoneyCharged marks the charge and tells the listener. Send failures re-enter the service with
 * SMS_CONFIRM_EVENT, so the listener hears of them through onStart.
 */
package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.sms.SmsReceiveBroadcaster;
import com.belvaren.sdk.monetization.sms.SmsStatusesDelivery;
import com.belvaren.sdk.monetization.sms.TransactionInfoGetterForSms;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

public class DonateDataService extends Service implements IDonatePurchasing {
    private DonateServiceUtils serviceUtils;
    public static final String SMS_ANSWER_RECEIVED = "com.belvaren.sdk.monetization.SMS.ANSWER";
    public static final String SMS_TEXT_MESSAGE = "message";
    public static final String ACTION_SMS_SENT = "com.belvaren.sdk.monetization.SMS_SENT_ACTION";
    public static final String ACTION_SMS_DELIVER = "com.belvaren.sdk.monetization.SMS_DELIVER";
    public static final String SMS_SUCCESSFULL_CONFIRMATION = "com.belvaren.sdk.monetization.SMS.SMS_SUCCESSFULL_CONFIRMATION";
    private TransactionLog transactionLog;

    /**
     * Static, so one listener serves every service instance. The receivers copy it when they are
     * built, so a later change reaches only SMS sent after it.
     */
    public static PurchaseListener purchaseListener;
    /**
     * Static status store keyed by transaction uuid, shared by the reply branch, both receivers
     * and the polling helper, so it outlives a single start of the service.
     */
    public static SmsStatusesDelivery smsStatusesDelivery = new SmsStatusesDelivery();
    private static final Object sendLock = new Object();
    private static final Object deliveryLock = new Object();

    /**
     * Counts sends for the whole process under sendLock. Nothing in this class lowers it, so the
     * cap in sendAsyncSms holds until the process restarts.
     */
    private static int smsSentCount = 0;

    public DonateDataService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; work reaches the service only through Intents handed to
        // startService.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        if(intent==null){
            Log.w("MONETIZATION", "DonateDataService received null insteand intent. Skipping");
        } else {

            // Both helpers are rebuilt on every start, and the inner receivers write through
            // whichever transactionLog was set last.
            serviceUtils = new DonateServiceUtils(getApplicationContext());
            transactionLog = new TransactionLog(getApplicationContext());

        try {

            //retrieve extras out of the intent which started the service

            final String action = intent.getAction();
            Log.i("MONETIZATION", "DonateDataService action: " + action);

            if (SMS_ANSWER_RECEIVED.equals(action)) {
                Log.d("MONETIZATION","DonateDataService onStart(): sms received ");
                final String sms = intent.getStringExtra(SMS_TEXT_MESSAGE);
                // Yields null unless the text has the "ok <36-char id>" shape, and the status and
                // metaInfo lookups below then run with a null key.
                String transactionId = parseSmsGuid(sms);
                // The metaInfo stored when the SMS was sent is read before the received flag is
                // set, and is passed on as the last argument of onMoneyCharged.
                String metaInfo = smsStatusesDelivery.getMetaInfo(transactionId);
                Log.d("MONETIZATION","Statuses:  set answer_sms-yes");
                smsStatusesDelivery.setSmsReceivedStatus(transactionId, true);
                Log.i("MONETIZATION", "MONEY_CHARGED: onReceive sms: " + sms +", guid="+transactionId);
                TransactionRecordInfo trInfo = findTransactionBySms(getApplicationContext(), sms);
                // True only when a stored transaction exists for the reply and the app has not yet
                // been told of the charge. A reply with no stored record still sets the received
                // status but never calls onMoneyCharged, and a repeated reply is ignored once the
                // informed flag is set.
                boolean notInformedAboutMoneyCharged = trInfo!=null && !trInfo.getTransactionInfo().isAndroidApplicationInformedAboutMoneyCharged();
                transactionLog.add(PaymentMethod.SMS.toString(), transactionId, "MONEY_CHARGED: onReceive sms: "+sms+"; notInformedAboutMoneyCharged="+notInformedAboutMoneyCharged+
                        ", has purchaseListener="+(purchaseListener !=null?"yes":"no"), false);
                if (notInformedAboutMoneyCharged)
                    onMoneyCharged(transactionId, metaInfo);
                else
                    Log.d("MONETIZATION", "onMoneyCharged ignored because application already informed");
            }

            if ("com.belvaren.sdk.monetization.SMS.SEND_MONEY_CHARGED".equals(action)) {
                // The sender puts an SmsServerResponseInfo under the "info" extra, and its
                // transactionId and metaInfo are forwarded as they are.
                SmsServerResponseInfo serverResponse = (SmsServerResponseInfo) intent.getSerializableExtra("info");
                onMoneyCharged(serverResponse.transactionId, serverResponse.metaInfo);
            }

            if (SMS_SEND_COMMAND.equals(action)) {
                ContentValues cv = new ContentValues();
                cv.put("phone", intent.getStringExtra("phone"));
                cv.put("body", intent.getStringExtra("body"));
                cv.put("uuid", intent.getStringExtra("uuid"));
                cv.put("meta_info", intent.getStringExtra("meta_info"));
                cv.put("product_name", intent.getStringExtra("product_name"));
                // The static listener current at this moment is handed over, and the send itself
                // runs on a new thread, so onStart returns at once.
                sendAsyncSms(cv, purchaseListener);
            }

            // Only the last two action checks form an if/else chain. That is harmless, because an
            // action string can match at most one branch.
            if (SMS_SUCCESSFULL_CONFIRMATION.equals(action)) {
                SmsServerResponseInfo serverResponse = (SmsServerResponseInfo) intent.getSerializableExtra("info");
                // Without a listener this branch does nothing at all: no informed flag is written
                // and onMoneyCharged is not called.
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseEventReceive(serverResponse.paymentMethod, serverResponse.paymentState, serverResponse.transactionId, serverResponse.metaInfo);
                    // Sets one informed flag first, then onMoneyCharged sets the money-charged
                    // flag and, if the listener call succeeds, writes setApplicationInformed with
                    // the other flag pair.
                    new BillingManagerHelper(getApplicationContext(), PaymentMethod.SMS).setApplicationInformed(serverResponse.transactionId, false, true);
                    onMoneyCharged(serverResponse.transactionId, serverResponse.metaInfo);
                }
            }
            else
            if (SMS_CONFIRM_EVENT.equals(action)) {
                // The sendAsyncSms failure path starts the service with this action, carrying a
                // FAILED state that is passed straight to the listener.
                SmsServerResponseInfo serverResponse = (SmsServerResponseInfo) intent.getSerializableExtra("info");
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseEventReceive(serverResponse.paymentMethod, serverResponse.paymentState, serverResponse.transactionId, serverResponse.metaInfo);
                }
            }
        } catch (Exception e) {
            Log.e("MONETIZATION"," DonateDataService exception: ",e);
        }
        }
    }

    /**
     * Marks the charge in storage whether or not a listener exists. The informed flag is written
     * only after the listener returns, so if the listener throws, the error is logged and the
     * transaction stays "not informed".
     */
    public void onMoneyCharged(String transactionId, String productName) {
        BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.SMS);
        billingManagerHelper.setMoneyCharged(transactionId);
        if (purchaseListener != null) {
            try {
                purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.MONEY_CHARGED, transactionId, productName);
                billingManagerHelper.setApplicationInformed(transactionId, true, false);
            } catch (Exception e) {
                Monetization.errorLog(getApplicationContext(), "onMoneyCharged (sms): " + e.toString());
            }
        }
    }

    public class SmsReceiveSendBroadcaster extends BroadcastReceiver {
        PurchaseListener purchaseListener;


        public SmsReceiveSendBroadcaster(PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Listens for the sent result of one SMS. Every send registers another instance on the same
     * action, so each instance sees all sent broadcasts and filters them by uuid.
     */
    public class SmsSendReceiver extends BroadcastReceiver {
        PurchaseListener purchaseListener;
        String smsUuid;

        public SmsSendReceiver(String smsUuid, PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
            this.smsUuid = smsUuid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("MONETIZATION", "SMS onReceive: " + getResultCode());

            boolean hasErrors = false;

            String transactionId = (String) intent.getSerializableExtra("sms_uuid");
            // Broadcasts for other SMS are ignored without unregistering, so this receiver stays
            // registered until its own result arrives.
            if (!smsUuid.equals(transactionId))
                return;
            unregisterReceiver(this);

            // We could react to error codes if needed
            switch (getResultCode()) {
                // Only these four failure codes count as errors. Activity.RESULT_OK or any other
                // code just leaves the receiver unregistered with no status change.
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    hasErrors = true;
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    hasErrors = true;
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    hasErrors = true;
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    hasErrors = true;
                    break;
            }

            // The guid check makes cancellation happen once: if the status was already removed, no
            // second CANCELLED event is sent.
            if (hasErrors && smsStatusesDelivery.isGuidExist(transactionId)) {
                Log.d("MONETIZATION", "Statuses:  remove status from hash, sms isn't sent");
                transactionLog.add(PaymentMethod.SMS.toString(), transactionId, "Statuses:  sms isn't sent", false);
                smsStatusesDelivery.remove(transactionId);
                if (this.purchaseListener != null)
                    this.purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, transactionId, null);
            }
        }
    }

    /**
     * Tracks the delivery report of one SMS, filtered by uuid in the same way as the sent
     * receiver.
     */
    public class SmsDeliverReceiver extends BroadcastReceiver {
        PurchaseListener purchaseListener;
        String smsUuid;

        public SmsDeliverReceiver(String smsUuid, PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
            this.smsUuid = smsUuid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MONETIZATION", "SMS Deliver onReceive: " + getResultCode());
            String transactionId = (String) intent.getSerializableExtra("sms_uuid");
            if (!smsUuid.equals(transactionId))
                return;
            // This log entry is added before the result code is checked, so it is written for
            // every delivery broadcast that matches this uuid.
            transactionLog.add(PaymentMethod.SMS.toString(), transactionId, " deliver receiver: sms delivered ", false);

            // We could react to error codes if needed
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i("MONETIZATION", "Delivered sms: " + this.smsUuid);
                    Log.d("MONETIZATION", "Statuses:  set delivery-yes");
                    smsStatusesDelivery.setDeliveryStatus(transactionId, true);
                    unregisterReceiver(this);
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d("MONETIZATION", "Statuses:  remove status from hash, delivery-no");
                    smsStatusesDelivery.remove(transactionId);
                    unregisterReceiver(this);
                    if (this.purchaseListener != null)
                        this.purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, transactionId, null);
                    break;
            }


        }
    }

    public void sendAsyncSms(final Object smsValues, final PurchaseListener purchaseListener){
        // A plain thread keeps the SMS send, the database writes and the blocking HTTP polling off
        // the thread that runs onStart.
        new Thread(){
            @Override
            public final void run() {
                try {
                String phone = "";
                String body = "";
                String metaInfo = "";
                String productName = "";
                int emulation = 0;
                    if (!MonetizationConfiguration.unitTestMode) {
                        synchronized (sendLock) {
                            // The check runs before the increment: the eleven calls that see 0 to
                            // 10 go ahead and the twelfth throws. The throw lands in the catch
                            // below, which reports FAILED. Unit-test mode skips the counter.
                            if (smsSentCount > 10)
                                throw new RuntimeException("Too many sms sent!!! More than 10. Stopped fraud");
                            smsSentCount++;
                        }
                    }
                    // onStart passes ContentValues with phone, body, uuid, meta_info and
                    // product_name. Any other type would make this cast throw into the failure
                    // path.
                    ContentValues cv = (ContentValues) smsValues;
                    phone = cv.getAsString("phone");
                    body = cv.getAsString("body");
                    Log.i("MONETIZATION", "sending sms: " + body);
                    TransactionLog.add(getApplicationContext(), "sending sms: "+body, false);
                final String smsUuid = cv.getAsString("uuid");
                metaInfo = cv.getAsString("meta_info");
                productName = cv.getAsString("product_name");

                Intent sentSmsIntent = new Intent(ACTION_SMS_SENT);
                sentSmsIntent.putExtra("sms_uuid", smsUuid);
                // a request code of its own, so that each SMS's PendingIntent carries its own uuid
                PendingIntent sentPendingIntent = PendingIntent.getBroadcast(DonateDataService.this, smsUuid.hashCode(), sentSmsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent deliverSmsIntent = new Intent(ACTION_SMS_DELIVER);
                deliverSmsIntent.putExtra("sms_uuid", smsUuid);
                // Both PendingIntents use the same request code but different actions, so they
                // stay distinct. Because of FLAG_UPDATE_CURRENT, a resend with the same uuid
                // reuses them and refreshes their extras.
                PendingIntent deliverPendingIntent = PendingIntent.getBroadcast(DonateDataService.this, smsUuid.hashCode(), deliverSmsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    Log.d("MONETIZATION", "Statuses:  add new "+smsUuid);
                // The status entry must exist before any result arrives: the sent receiver only
                // cancels uuids it finds here, and the reply branch reads metaInfo from it.
                smsStatusesDelivery.add(smsUuid, metaInfo);

                    if (MonetizationConfiguration.isEmulationModeEnabled() || MonetizationConfiguration.unitTestMode)
                        emulation=1;

                    // In emulation or unit-test mode no real SMS goes out, but the receivers,
                    // database records and polling below still run, so the rest of the flow is
                    // exercised.
                    if (emulation!=1)
                SmsManager.getDefault().sendTextMessage(phone, null, body, sentPendingIntent, deliverPendingIntent);

                transactionLog.add(PaymentMethod.SMS.toString(), smsUuid, " send sms ", false);

                SmsSendReceiver smsSendReceiver = new SmsSendReceiver(smsUuid, purchaseListener);
                registerReceiver(smsSendReceiver, new IntentFilter(ACTION_SMS_SENT));

                SmsDeliverReceiver smsDeliverReceiver = new SmsDeliverReceiver(smsUuid, purchaseListener);
                registerReceiver(smsDeliverReceiver, new IntentFilter(ACTION_SMS_DELIVER));

                DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(getApplicationContext());
                try {
                    // The finally closes the helper even if the insert throws. The exception still
                    // propagates to the outer catch.
                    donateDatabaseHelper.insertSmsLog(smsUuid, metaInfo, null);
                } finally {
                    donateDatabaseHelper.close();
                }
                    BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.SMS);
                    long transactionStorageRecordId = billingManagerHelper.saveTransactionToDatabase(smsUuid, metaInfo, productName, phone);
                    // The storage row id is kept beside the uuid's status, so later steps can find
                    // the stored transaction through the shared status store.
                    smsStatusesDelivery.setTransactionStorageRecordId(smsUuid,transactionStorageRecordId);

                    if (emulation==1){
                        Log.w("MONETIZATION", "sms pay do not send sms because work in test mode");
                        // The metaInfo "no_sms_answer" skips the fake reply, which lets emulation
                        // exercise the path where no answer SMS comes back.
                        if (!"no_sms_answer".equals(metaInfo)) {
                            Log.w("MONETIZATION", "sendFakeDeliveredAndReceivedIntents");

                            SmsReceiveBroadcaster smsReceiveBroadcaster = new SmsReceiveBroadcaster();
                            Intent fakeSmsReceivedIntent = new Intent("android.intent.action.DATA_SMS_RECEIVED");
                            fakeSmsReceivedIntent.setClass(getApplicationContext(), SmsReceiveBroadcaster.class);
                            // "ok " plus the uuid matches the format parseSmsGuid accepts, so the
                            // fake reply is treated like a real answer for this transaction.
                            SmsReceiveBroadcaster.forcedReceivedSms = "ok "+smsUuid;
                            fakeSmsReceivedIntent.putExtra("pdus", new String());
                            // onReceive is called directly on this thread instead of through a
                            // system broadcast. The Intent only carries the expected action, class
                            // and pdus extra.
                            smsReceiveBroadcaster.onReceive(getApplicationContext(), fakeSmsReceivedIntent);
                        }
                    }

                    TransactionInfoGetterForSms transactionInfoGetterForSms = new
                            TransactionInfoGetterForSms(getApplicationContext(), smsUuid, productName, smsStatusesDelivery);
                    // Runs last and blocks this worker thread until it returns, after every
                    // status, receiver and record for the uuid is in place.
                    transactionInfoGetterForSms.callHttpUntilTimeoutOrSuccess();
            } catch (Exception e) {
                Log.e("MONETIZATION", "sendAsyncSms exception: " + e.toString());
                TransactionLog.add(getApplicationContext(),"sendAsyncSms exception: " + e.toString(), true);
                // smsValues is read again here because the locals from the try block are out of
                // scope. An exception from a failed cast would also escape this handler.
                ContentValues cv = (ContentValues) smsValues;
                String smsUuid = cv.getAsString("uuid");
                String metaInfo = cv.getAsString("meta_info");
                String productName = cv.getAsString("product_name");
                smsStatusesDelivery.remove(smsUuid);
                SmsServerResponseInfo smsServerResponseInfo = new SmsServerResponseInfo();
                smsServerResponseInfo.paymentMethod = PaymentMethod.SMS;
                smsServerResponseInfo.paymentState = PaymentState.FAILED;
                smsServerResponseInfo.transactionId = smsUuid;
                smsServerResponseInfo.metaInfo = metaInfo;
                smsServerResponseInfo.productName = productName;
                // The FAILED result goes back through startService, so onStart's SMS_CONFIRM_EVENT
                // branch delivers it to the listener.
                Intent in = new Intent(SMS_CONFIRM_EVENT);
                in.setClass(getApplicationContext(), DonateDataService.class);
                in.putExtra("info", smsServerResponseInfo);
                startService(in);
            }
            }
        }.start();
    }

    private static String parseSmsGuid(final String sms) {
        String result = null;
        if (sms != null) {
            String[] tokens = sms.split(" ");
            // Accepts two or three space-separated tokens with "ok" first and a 36-character
            // second token. For example, "ok" followed by a 36-character id and an optional
            // trailing word gives the id, while "ok abc" or "OK <id>" give null.
            if (tokens.length >= 2 && tokens.length <= 3 && tokens[1].length() == 36 && tokens[0].equals("ok")) {
                result = tokens[1];
            }
        }
        return result;
    }

    public static boolean isDonateSmsAnswer(Context context, String sms) {
        // True only when the text parses to a guid and transaction storage holds a record with
        // that id.
        return findTransactionBySms(context, sms) != null;
    }

    private static TransactionRecordInfo findTransactionBySms(Context context, String sms) {
        TransactionRecordInfo result = null;
        String transactionId = parseSmsGuid(sms);
        if (transactionId != null) {
            // Storage is queried only for text that parses, so malformed or null SMS text never
            // reaches the database.
            TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
            result = db.findByTransactionId(transactionId);
        }
        return result;
    }


}
