/*
 * Base checked exception for purchase failures with an optional ErrorCode. The message-only
 * constructor leaves errorCode null, so getErrorCode can return null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseException extends Exception {

    public static enum ErrorCode {
        UNDEFINED,
        MARKET_LICENSE_IS_NOT_ACCEPTED,
        INVALID_CURRENCY,
        NO_INTERNET_CONNECTION,
        UNREGISTERED_LISTENER
    };

    ErrorCode errorCode;

    public PurchaseException(ErrorCode ec, String message) {
        super(message);
        errorCode = ec;
    }

    public PurchaseException(String message) {
        super(message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
