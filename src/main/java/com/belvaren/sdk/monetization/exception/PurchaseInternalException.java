/*
 * Checked internal failure with its own ErrorCode enum. It extends Exception directly, so a catch
 * for PurchaseException does not catch it.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseInternalException extends Exception {

    public static enum ErrorCode {
        UNDEFINED,
        HTTP_REQUEST_ALREADY_EXIST_IN_DB
    };

    ErrorCode errorCode;

    public PurchaseInternalException(ErrorCode ec, String message) {
        super(message);
        errorCode = ec;
    }

    public PurchaseInternalException(String message) {
        super(message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
