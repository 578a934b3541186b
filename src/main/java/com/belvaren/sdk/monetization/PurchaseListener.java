package com.belvaren.sdk.monetization;

/**
 * Receives events about purchases.
 */
public interface PurchaseListener {
    /**
    @param paymentMethod - identifier of the payment method
    @param paymentState - state of the payment
    @param productId - the literal identifier of the purchased item
    @param metaInfo - meta information of this operation
    */
    void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState paymentState, String productId, String metaInfo);
}
