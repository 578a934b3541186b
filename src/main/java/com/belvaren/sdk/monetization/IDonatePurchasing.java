/*
 * Holds shared constants for SMS broadcast actions, command codes, JSON tag names and server API
 * paths; DonateServiceUtils inherits them by implementing this interface.
 */
package com.belvaren.sdk.monetization;

/**
 * DonateService terminal api constants.
 */
@Deprecated
public interface IDonatePurchasing {
    public final static String SMS_ANSWER_RECEIVED="com.belvaren.sdk.monetization.SMS.ANSWER";
    public final static String SMS_CONFIRM_EVENT="com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT";
    public final static String SMS_SEND_COMMAND="com.belvaren.sdk.monetization.SMS.SEND_COMMAND";
    public final static String SMS_RECEIVED_PORT="1235";
    public final static int C_GET_SMS_INFO=0;
    public final static int C_CHECK_PURCHASE=2;
    public final static int C_UPDATE_TARIFFS=3;
    public final static String TAG_PHONE="phone";
    public final static String TAG_BODY="body";
    public final static String TAG_UUID="uuid";
    public final static String TAG_META_INFO="meta_info";
    /**
     * Paths end in a question mark so a query string can follow host plus path directly.
     */
    public final static String URL_GET_CURRENCIES="/api1/update/get_currencies?";
    public final static String URL_GET_TARIFFS="/api1/update/get_tariffs?";
    public final static String TAG_PRODUCT_NAME = "product_name";
}
