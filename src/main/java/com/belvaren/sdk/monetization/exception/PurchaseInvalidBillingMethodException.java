/*
 * PurchaseException subtype whose only constructor leaves the error code null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseInvalidBillingMethodException extends PurchaseException{

    public PurchaseInvalidBillingMethodException(String message) {
        super(message);
    }
}
