package com.belvaren.sdk.monetization.googleinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.SdkHost;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchaseTest {
    static final String ORDER = "transactionId.android.test.purchased";

    private SdkHost host;
    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Monetization startWithMarketMock() throws Exception {
        host = new SdkHost();
        host.bindMarketMock();
        return new Monetization(host.listener, host.app);
    }

    @Test
    public void aPurchaseThroughTheMarketIsChargedThenConfirmed() throws Exception {
        Monetization monetization = startWithMarketMock();
        assertEquals("", monetization.googleAppInPay("android.test.purchased", "sword", "meta-g"));
        assertTrue(host.waitFor("GOOGLE_APP_IN MONEY_CHARGED " + ORDER + " meta-g"));

        host.server.setPaymentStatus(ORDER, "confirmed");
        assertTrue(host.waitFor("GOOGLE_APP_IN PURCHASE_CONFIRMED " + ORDER + " meta-g"));
        assertTrue(host.server.countRequests("/api1/notifier/in_app_notification") > 0);

        TransactionInfo stored = monetization.getAllTransactions().get(0);
        assertEquals(ORDER, stored.getTransactionId());
        assertEquals("meta-g", stored.getMetaInfo());
        SdkHost.assertChargedAndConfirmed(stored);
    }

    @Test
    public void anOrderTheServerDoesNotConfirmEndsUnconfirmed() throws Exception {
        Monetization monetization = startWithMarketMock();
        monetization.googleAppInPay("android.test.purchased", "sword", "meta-u");
        assertTrue(host.waitFor("GOOGLE_APP_IN MONEY_CHARGED " + ORDER + " meta-u"));
        assertTrue(host.waitFor("GOOGLE_APP_IN UNABLE_TO_RECEIVE_CONFIRM " + ORDER + " meta-u"));
        assertFalse(monetization.getAllTransactions().get(0).isAndroidApplicationInformedAboutConfirmation());
    }

    @Test
    public void theMarketsCancelAnswerThroughTheReceiverCancels() throws Exception {
        host = new SdkHost(true);
        final List<String> requests = new CopyOnWriteArrayList<String>();
        IMarketBillingService.Stub market = new IMarketBillingService.Stub() {
            public Bundle sendBillingRequest(Bundle request) {
                requests.add(request.getString("BILLING_REQUEST"));
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
                if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
                    response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("buy-page"), 0));
                    response.putLong("REQUEST_ID", 7);
                }
                return response;
            }
        };
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SdkHost.MARKET_BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Market"), market);
        Monetization monetization = new Monetization(host.listener, host.app);
        monetization.googleAppInPay("sword", null, "meta-c");
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return requests.contains("REQUEST_PURCHASE");
            }
        }));

        Intent answer = new Intent("com.android.vending.billing.RESPONSE_CODE");
        answer.putExtra("request_id", 7L);
        answer.putExtra("response_code", Consts.ResponseCode.RESULT_USER_CANCELED.ordinal());
        host.app.sendBroadcast(answer);
        assertTrue(host.waitFor("GOOGLE_APP_IN CANCELLED null null"));
        assertTrue(monetization.getAllTransactions().isEmpty());
    }

    @Test
    public void signedDataWithAnUnknownNonceGivesNoPurchase() throws Exception {
        Monetization monetization = startWithMarketMock();
        Intent stateChanged = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        stateChanged.putExtra("inapp_signed_data", "{\"nonce\":12345,\"orders\":[{\"notificationId\":\"n-1\",\"orderId\":\"order-x\","
                + "\"productId\":\"sword\",\"purchaseTime\":1315225917977,\"purchaseState\":0}]}");
        stateChanged.putExtra("inapp_signature", "sig");
        host.app.sendBroadcast(stateChanged);
        host.runUntil(500, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
        assertTrue(host.events.isEmpty());
        assertTrue(monetization.getAllTransactions().isEmpty());
    }

    @Test
    public void withNoMarketToBindTheSdkStartsWithoutGoogleInApp() throws Exception {
        host = new SdkHost();
        Monetization monetization = new Monetization(host.listener, host.app);
        assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));
        try {
            monetization.googleAppInPay("sword", null, "meta-n");
            fail("paid without billing");
        } catch (PurchaseInvalidBillingMethodException expected) {
        }
    }
}
