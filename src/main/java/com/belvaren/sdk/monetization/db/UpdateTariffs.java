/*
 * Refreshes the stored currency rates and tariffs from the SDK server when the database's
 * update-date check, given a 12-hour window and the device MNC/MCC, says an update is due.
 * doUpdateTariffs makes two separate HTTP calls, currencies first and then tariffs for the
 * promotion id, and the second runs even if the first fails. Each response replaces its table only
 * when it holds at least one entry, and each replacement runs under
 * DonateDatabaseHelper.DB_UPDATE_MUTEX. HTTP and JSON failures are logged, not thrown.
 */
package com.belvaren.sdk.monetization.db;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.IDonatePurchasing;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTariffs implements IDonatePurchasing{
    private Context context;
    private DonateServiceUtils serviceUtils;
    /**
     * Stays empty if the constructor's configuration lookup fails, and the tariffs request then
     * sends an empty promotion parameter.
     */
    private String promotionId = "";


    public UpdateTariffs(Context context){
        this.context = context;
        serviceUtils = new DonateServiceUtils(context);
        try {
            promotionId = serviceUtils.getPromotionId();
        } catch (PurchaseConfigurationException ex) {
            Log.e("MONETIZATION", "UpdateTariffs: unable to initialize PROMOTION_ID: "
                    + ex);
        }
    }

    public void doUpdateTariffs() {
        if (isTimeForUpdate()) {
            // MNC, MCC and IMEI are appended directly after URL_GET_CURRENCIES; no separator or
            // encoding is added here.
            String url = serviceUtils.getServerHost() + URL_GET_CURRENCIES;
            url += "MNC=" + serviceUtils.getMNC();
            url += "&MCC=" + serviceUtils.getMCC();
            url += "&imei=" + serviceUtils.getIMEI();
            try {
                // The HTTP read happens before the lock is taken, so a slow network never holds
                // DB_UPDATE_MUTEX. A PurchaseException skips only the currencies phase.
                String result = serviceUtils.readHttpContent(url);
                // One monitor with replaceTariffs and every other user of DB_UPDATE_MUTEX, an
                // interned string.
                synchronized (DonateDatabaseHelper.DB_UPDATE_MUTEX) {
                    DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
                    try {
                        JSONArray currenciesJSON = new JSONArray(result);
                        //remove all currencies only if we got new currencies
                        if (currenciesJSON.length() > 0) {
                            // An empty array leaves the old currencies and the update date as they
                            // were. An element missing a field throws after this delete, leaving
                            // only the rows inserted before it.
                            dbHelper.deleteAllCurrencies();
                            dbHelper.insertTariffUpdateDate(serviceUtils.getMNC(), serviceUtils.getMCC());
                        }
                        for (int i = 0; i < currenciesJSON.length(); i++) {
                            JSONObject jSONObject = currenciesJSON.getJSONObject(i);
                            dbHelper.insertCurrency(jSONObject.getString("source_currency"),
                                    jSONObject.getDouble("source_value"),
                                    jSONObject.getString("destination_currency"),
                                    jSONObject.getDouble("destination_value"));
                        }

                    } catch (JSONException ex) {
                        Log.e("MONETIZATION", "UpdateTariffs, updateCurrencies: " + ex.toString());
                    } catch (Exception ex) {
                        Log.e("MONETIZATION", "UpdateTariffs, updateCurrencies: " + ex.toString());
                    } finally {
                        dbHelper.close();
                    }
                }
            } catch (PurchaseException ex) {
                Log.e("MONETIZATION", "UpdateTariffs, unable to receive http result: "
                        + ex.toString());
            }

            // This helper is opened outside any lock; replaceTariffs takes DB_UPDATE_MUTEX only
            // around the table rewrite.
            DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
            try {
                String tariffsUrl = serviceUtils.getServerHost() + URL_GET_TARIFFS;
                tariffsUrl += "MNC=" + serviceUtils.getMNC();
                tariffsUrl += "&MCC=" + serviceUtils.getMCC();
                tariffsUrl += "&imei=" + serviceUtils.getIMEI();
                tariffsUrl += "&promotion=" + promotionId;

                try {
                    String tariffsResult = serviceUtils.readHttpContent(tariffsUrl);
                    try {
                        JSONObject jSONObject = new JSONObject(tariffsResult);
                        // Anything but the exact string "false" counts as success; a missing
                        // "successful" key throws JSONException, which is logged below.
                        if (!jSONObject.getString("successful").equals("false")) {
                            JSONArray tariffsJSON = new JSONArray(jSONObject.getString("currencies"));
                            replaceTariffs(dbHelper, tariffsJSON);

                        } else {
                            Log.e("MONETIZATION", "UpdateTariffs, json processing error: "
                                    + jSONObject.getString("description"));
                        }
                    } catch (JSONException ex) {
                        Log.e("MONETIZATION", "UpdateTariffs, updateTariffs: " + ex.toString(), ex);
                    } catch (Exception ex) {
                        Log.e("MONETIZATION", "UpdateTariffs, updateTariffs: " + ex.toString(), ex);
                    }
                } catch (PurchaseException ex) {
                    Log.e("MONETIZATION", "UpdateTariffs, updateTariffs, http error: "
                            + ex.toString());
                }
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * check is it time for updates
     *
     * @return true if tariffs and currencies should be updated
     */
    public boolean isTimeForUpdate() {
        boolean answer = false;
        // Opens its own helper and closes it in finally. The answer comes entirely from
        // isDateForUpdate, and an exception there reaches the caller, since nothing catches it.
        DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
        try {
            //we need to update currencies atleast once 12 hours
            answer = dbHelper.isDateForUpdate(12, serviceUtils.getMNC(), serviceUtils.getMCC());
        } finally {
            dbHelper.close();
        }
        return answer;
    }

    /**
     * The caller owns dbHelper and closes it. A malformed element throws JSONException to
     * doUpdateTariffs after the delete, so only the earlier tariffs remain.
     */
    private void replaceTariffs(DonateDatabaseHelper dbHelper, JSONArray tariffsJSON) throws JSONException {
        synchronized (DonateDatabaseHelper.DB_UPDATE_MUTEX) {
            if (tariffsJSON.length() > 0) {
                dbHelper.deleteAllTariffs();
                dbHelper.insertTariffUpdateDate(serviceUtils.getMNC(), serviceUtils.getMCC());
            }
            for (int i = 0; i < tariffsJSON.length(); i++) {
                JSONObject jSONObject = tariffsJSON.getJSONObject(i);
                dbHelper.insertTariffs(jSONObject.getString("prefix"), jSONObject.getInt("amount"),
                        jSONObject.getString("currency"), jSONObject.getString("service_number"));
            }
        }
    }
}
