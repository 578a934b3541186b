/*
 * Records the progress of a purchase in the local transaction store for one payment method. Each
 * method opens a new TransactionStorageDbAdapter, finds the record either by its transaction id or
 * by its row id, and sets the matching status flags. A record that cannot be found is reported
 * through Monetization.errorLog and nothing is written, so callers get no error back.
 * saveTransactionToDatabase creates the record that the other methods later update; it also writes
 * a purchase-journal entry and a transaction-log line.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

public class BillingManagerHelper {
    private Context context;
    /**
     * Stored as the method of every new record and quoted in log messages; the lookups by
     * transaction id take only the id and do not use it.
     */
    private PaymentMethod paymentMethod;

    public BillingManagerHelper(Context context, PaymentMethod paymentMethod) {
        this.context = context;
        this.paymentMethod = paymentMethod;
    }

    public void setApplicationInformed(String transactionId, boolean rewarded, boolean previouslyRewarded) {
        TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionInfo = db.findByTransactionId(transactionId);
        if (transactionInfo != null) {
            db.androidApplicationInformed(transactionInfo.getId(), rewarded, previouslyRewarded);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed for " + paymentMethod + ": record with transactionId " + transactionId + " not found");
        }
    }

    /**
     * Overload for callers that already hold the row id, so no lookup is done; a null id writes
     * nothing and logs the message with the id printed as null.
     */
    public void setApplicationInformed(Integer id, boolean rewarded, boolean previouslyRewarded) {
        TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
        if (id != null) {
            db.androidApplicationInformed(id, rewarded, previouslyRewarded);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed: record with id " + id + " not found");
        }
    }

    public void setMoneyCharged(String transactionId) {
        TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionInfo = db.findByTransactionId(transactionId);
        if (transactionInfo != null) {
            db.setMoneyCharged(transactionInfo.getId());
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setMoneyCharged for " + paymentMethod + ": record with transactionId " + transactionId + " not found");
        }
    }

    public void setServerInformed(String orderId, boolean sdkServerInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionInfo = db.findByTransactionId(orderId);
        if (transactionInfo != null) {
            // Delegates by row id: sdkServerInformed becomes the monetization-server flag and
            // applicationInformed the application-server flag.
            setServerInformed(transactionInfo.getId(), sdkServerInformed, applicationInformed);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with order id " + orderId + " not found");
        }
    }

    public void setServerInformed(Integer id, boolean monetizationServerInformed, boolean applicationServerInformed) {
        TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
        if (id != null) {
            // Each flag is only ever set here, never cleared: passing false leaves the stored
            // value as it was. For example, calling with (true, false) and then (false, true) ends
            // with both flags set.
            if (monetizationServerInformed) {
                db.monetizationServerInformed(id);
            }
            if (applicationServerInformed) {
                db.applicationServerInformed(id);
            }
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with id " + id + " not found");
        }
    }

    public Long saveTransactionToDatabase(String transactionId, String metaInfo, String itemName, String tariffId) {
        TransactionStorageDbAdapter db = new TransactionStorageDbAdapter(context);
        // The record starts with all five boolean arguments false and a null last argument; the
        // returned value is the id produced by addTransactionRecord, boxed to Long.
        long result = db.addTransactionRecord(paymentMethod, transactionId, itemName, metaInfo, false, false, false, false, false, null);
        Log.d("MONETIZATION", "saveTransactionToDatabase for " + transactionId);

        // Сохранить транзакцию в журнале покупок
        DonateDatabaseHelper helper = new DonateDatabaseHelper(context);
        // The helper is closed in finally even when the journal insert or the log entry throws.
        // Such an exception reaches the caller after the transaction record above is already
        // stored, so the id is then never returned.
        try {
            helper.insertSmsLog("", metaInfo, tariffId);
            TransactionLog.add(context, paymentMethod, "", paymentMethod + " transaction inserted to database with tariff=" + tariffId
                    + ", transactionId=" + transactionId + " and metainfo=" + metaInfo, false);
        } finally {
            helper.close();
        }
        return result;
    }
}
