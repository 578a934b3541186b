/*
 * Configuration failure as a PurchaseException; this constructor leaves the error code null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseConfigurationException extends PurchaseException{

    public PurchaseConfigurationException(String message) {
        super(message);
    }

}
