/*
 * Stand-in for the PayPal mobile payment library (it can't be had here): the payer's answer to a
 * checkout.
 */
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

    void onPaymentSucceeded(String payKey, String paymentStatus);

    void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

    void onPaymentCanceled(String paymentStatus);
}
