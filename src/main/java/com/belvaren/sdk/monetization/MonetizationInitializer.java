/*
 * Prepares the SDK without a listener. It can force a promotion id, validates the current
 * promotion id and creates a PayPal manager with no listener. Outside unit-test mode it also
 * starts the HTTP synchronizer and the async task manager.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;

import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.paypal.PayPalManager;

public class MonetizationInitializer {
    /**
     * This field is static, so each construction replaces the manager built by the previous one.
     */
    static PayPalManager payPalManager;

    public MonetizationInitializer(String promotionId, Context context) throws PurchaseException {
        DonateServiceUtils.forcedPromotionId = promotionId;
        initialize(context);
    }

    public MonetizationInitializer(Context context) throws PurchaseException {
        initialize(context);
    }

	private static void initialize(Context context) throws PurchaseConfigurationException {
    	// force first validation of current promotion id
    	new DonateServiceUtils(context).getPromotionId();
		payPalManager = new PayPalManager(context, null);

        if (!MonetizationConfiguration.unitTestMode) {
            new AsyncHttpSynchronizer(context);
            AsyncHttpTaskManager.getInstance(context);
        }
    }
}
