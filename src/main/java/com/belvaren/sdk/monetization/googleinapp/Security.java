package com.belvaren.sdk.monetization.googleinapp;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the market's signed purchase data. The SDK holds no public key: the signature and the
 * signed data go to the monetization server (in_app_notification), which checks them. Here only
 * the nonce is checked, so that an answer to a request that this SDK did not send is dropped.
 */
public class Security {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * These are the nonces of requests sent and not yet answered. Several threads use the set, so
     * every access holds its lock.
     */
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    /**
     * A purchase read from the signed data.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
    }

    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        synchronized (knownNonces) {
            knownNonces.add(nonce);
        }
        return nonce;
    }

    public static void removeNonce(long nonce) {
        synchronized (knownNonces) {
            knownNonces.remove(nonce);
        }
    }

    /**
     * @return the purchases of the signed data, or null when the data is missing, unreadable or
     * carries a nonce that this SDK did not generate; a nonce is forgotten once used
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (signedData == null) {
            Log.e("MONETIZATION", "verifyPurchase: data is null");
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            JSONObject jObject = new JSONObject(signedData);
            // optLong gives 0 when the data has no nonce, and that passes only if 0 was generated.
            long nonce = jObject.optLong("nonce");
            boolean known;
            synchronized (knownNonces) {
                // remove both checks the nonce and forgets it, so the same signed data is accepted
                // only once.
                known = knownNonces.remove(nonce);
            }
            if (!known) {
                Log.w("MONETIZATION", "verifyPurchase: nonce not found: " + nonce);
                return null;
            }
            JSONArray jTransactionsArray = jObject.optJSONArray("orders");
            // A missing orders array gives an empty list, not null.
            int numTransactions = jTransactionsArray != null ? jTransactionsArray.length() : 0;
            for (int i = 0; i < numTransactions; i++) {
                JSONObject jElement = jTransactionsArray.getJSONObject(i);
                VerifiedPurchase purchase = new VerifiedPurchase();
                // The number indexes PurchaseState by position: 0 PURCHASED, 1 CANCELED, 2
                // REFUNDED.
                purchase.purchaseState = Consts.PurchaseState.values()[jElement.getInt("purchaseState")];
                purchase.productId = jElement.getString("productId");
                purchase.purchaseTime = jElement.getLong("purchaseTime");
                purchase.orderId = jElement.optString("orderId", "");
                // notificationId and developerPayload stay null when absent, while a missing
                // orderId becomes "".
                purchase.notificationId = jElement.has("notificationId") ? jElement.getString("notificationId") : null;
                purchase.developerPayload = jElement.has("developerPayload") ? jElement.getString("developerPayload") : null;
                purchases.add(purchase);
            }
        } catch (JSONException e) {
            Log.e("MONETIZATION", "verifyPurchase: unreadable data: " + e);
            return null;
        }
        return purchases;
    }
}
