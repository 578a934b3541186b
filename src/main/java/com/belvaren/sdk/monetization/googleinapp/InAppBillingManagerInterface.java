package com.belvaren.sdk.monetization.googleinapp;

import com.belvaren.sdk.monetization.PurchaseListener;

/**
 * Interface to billing objects
 * <dl>
 * <dt><b>Thread safe:</b><dd>yes
 * </dl>
 */
public interface InAppBillingManagerInterface {
    /**
     * Method request purchase for a specific product item with Google In App adapter
     * <dl>
     * <dt><b>Thread safe:</b><dd>yes
     * </dl>
     *
     * @param productId an ID of the product(in-app data product). You create
     * products in Google Market console. Each product an instance of InAppProduct class, in the developer console
     * @param developerPayload   a unique developer specific string that is
     *                           supplied when a purchase request is made for a product and then sent back with the
     *                           purchase response. This data cannot exceed 256 characters. You can use this
     *                           developer's payload for managing your own purchase orders. Leave empty if unused.
     */
    boolean requestPurchase(String productId, String developerPayload);

    /**
     * Clears the currently registered listener and stops delivering events.
     */
    boolean unregisterListener(PurchaseListener listener);

    /**
     * Reports whether in-app billing was supported when the object was created.
     */
    boolean isBillingAvailable();
}
