/*
 * Replaces the locally stored list of enabled payment methods with the list returned by the
 * monetization server. The request carries the MNC, MCC, IMEI and promotion id. If the promotion
 * id is missing or the request fails, the method returns early and keeps the stored list.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentMethodUpdater {
    /**
     * The path ends in "?", so the first parameter is appended without "&".
     */
    public static final String URL_GET_PAYMENT_METHODS = "/api1/update/get_available_payment_methods?";

    public void updatePaymentMethods(Context context) {
        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
        String requestedUrl = donateServiceUtils.getServerHost() + URL_GET_PAYMENT_METHODS;
        requestedUrl += "MNC=" + donateServiceUtils.getMNC();
        requestedUrl += "&MCC=" + donateServiceUtils.getMCC();
        requestedUrl += "&imei=" + donateServiceUtils.getIMEI();
        try {
            requestedUrl += "&promotion=" + donateServiceUtils.getPromotionId();
        } catch (PurchaseConfigurationException e1) {
            Log.w(Monetization.TAG, "updatePaymentMethods: unable to get promotion id", e1);
            return;
        }
        String responseData = "";
        try {
            responseData = donateServiceUtils.readHttpContent(requestedUrl);
        } catch (PurchaseException e) {
            Log.e(Monetization.TAG, "updatePaymentMethods, unable to receive http result: " + e.toString());
            return;
        }

        // shared lock with the tariff database updates
        synchronized (DonateDatabaseHelper.DB_UPDATE_MUTEX) {

            DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);

            try {
                // The array is parsed before anything is deleted, so an unreadable response leaves
                // the old list in place. For a response of ["SMS","PAYPAL"], the table ends up
                // holding exactly those two entries.
                JSONArray jArray = new JSONArray(responseData);
                donateDatabaseHelper.deleteAllPaymentMethods();
                for (int i = 0; i < jArray.length(); i++) {
                    // A non-string element throws ClassCastException after the delete; it is
                    // caught below, and only the entries inserted before it remain.
                    String item = (String) jArray.get(i);
                    donateDatabaseHelper.insertPaymentMethod(item);
                }
            } catch (JSONException ex) {
                Log.e(Monetization.TAG, "UpdateTariffs, updateCurrencies: " + ex.toString());
            } catch (Exception ex) {
                Log.e(Monetization.TAG, "UpdateTariffs, updateCurrencies: " + ex.toString());
            } finally {
                // The helper is closed in finally whatever the outcome, while still inside the
                // lock.
                donateDatabaseHelper.close();
            }
        }
    }
}
