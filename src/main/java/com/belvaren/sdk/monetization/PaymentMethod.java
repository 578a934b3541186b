package com.belvaren.sdk.monetization;

/**
 * Names the payment methods Monetization can check and offer.
 */
public enum PaymentMethod {
	/**
	 * SMS payment method
	 */
    SMS,
    
    /**
     * Google In-App payment method
     */
    GOOGLE_APP_IN,

    
    /**
     * PayPal payment method
     */
    PAYPAL
}
