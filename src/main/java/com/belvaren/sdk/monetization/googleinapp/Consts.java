package com.belvaren.sdk.monetization.googleinapp;

/**
 * Constants of the market's in-app billing service.
 */
public class Consts {

    /**
     * The market's response codes, in the order of their numbers 0 to 6.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * A code out of range reads as RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            // This guards values()[index]; e.g. 7 or -1 give RESULT_ERROR instead of an exception.
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * The purchase states of the market's signed data: PURCHASED 0, CANCELED 1, REFUNDED 2.
     */
    public enum PurchaseState {
        /**
         * Each constant's position is its number. Security reads purchaseState by that position,
         * so reordering changes its meaning.
         */
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
