package com.belvaren.sdk.monetization.googleinapp;

import android.app.PendingIntent;

import com.belvaren.sdk.monetization.SDKServerResponseInfo;

/**
 * Observer interface for responses that come from the BillingService.
 */
public interface ResponseObserver {
    /**
     * @param supported true if Android Market supports in-app billing and false
     *                  if it does not.
     */
    public void onBillingSupported(boolean supported);

    /**
     * @param pendingIntent a PendingIntent instance that is retrieved from the
     * Android Market app
     */
    public void buyPageIntentResponse(PendingIntent pendingIntent);

    /**
     * @param responseInfo - information about purchase(OrderId, itemId, etc.)
     */
    public void purchaseResponse(SDKServerResponseInfo responseInfo);

    /**
     * The second argument is the order id in InAppBillingManager, despite its name here; result is
     * true when the server confirmed the purchase.
     */
    public void onServerConfirmReceived(boolean result, String error, SDKServerResponseInfo responseInfo);
}
