/*
 * Stand-in for the PayPal mobile payment library (it can't be had here); its settings change
 * nothing. As a billing stand-in it pays nothing by itself: checkout returns an Intent that
 * carries the payment (EXTRA_PAYMENT) and the delegate (EXTRA_DELEGATE); only a call of that
 * delegate, by a test playing the payer, answers.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PayPal {
    public static final String ACTION_CHECKOUT = "com.paypal.android.MEP.CHECKOUT";
    public static final String EXTRA_PAYMENT = "payment";
    public static final String EXTRA_DELEGATE = "delegate";

    private static PayPal instance;

    public final String appId;
    public final int server;

    private PayPal(String appId, int server) {
        this.appId = appId;
        this.server = server;
    }

    public static PayPal getInstance() {
        return instance;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        instance = new PayPal(appId, server);
        return instance;
    }

    public boolean isLibraryInitialized() {
        return appId != null;
    }

    public void setLanguage(String language) {
    }

    public void setFeesPayer(int feesPayer) {
    }

    public void setShippingEnabled(boolean shippingEnabled) {
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
    }

    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        Intent intent = new Intent(ACTION_CHECKOUT);
        intent.putExtra(EXTRA_PAYMENT, payment);
        intent.putExtra(EXTRA_DELEGATE, (Serializable) delegate);
        return intent;
    }
}
