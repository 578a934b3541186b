package com.belvaren.sdk.monetization.paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.SdkHost;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayPalPurchaseTest {
    private SdkHost host;
    private Monetization monetization;
    private Intent checkout;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        Bundle metaData = new Bundle();
        metaData.putString("com.belvaren.sdk.monetization.PROMOTION_ID", "promo-1");
        metaData.putString("com.belvaren.sdk.monetization.PAYPAL_LIVE_ID", "APP-1");
        metaData.putBoolean("com.belvaren.sdk.monetization.PAYPAL_SANDBOX_ENABLED", true);
        host.setMetaData(metaData);
        monetization = new Monetization(host.listener, host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * The payer's side: the delegate of the checkout that the SDK started.
     */
    private PayPalResultDelegate checkout() throws Exception {
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                checkout = shadowOf(host.app).getNextStartedActivity();
                return checkout != null;
            }
        }));
        assertEquals(PayPal.ACTION_CHECKOUT, checkout.getAction());
        assertEquals(0, PayPal.getInstance().server);
        return (PayPalResultDelegate) checkout.getSerializableExtra(PayPal.EXTRA_DELEGATE);
    }

    @Test
    public void aPaidPaymentIsChargedThenConfirmed() throws Exception {
        assertNull(monetization.payPalPay(99, "USD", "meta-p", "Shop", "sword"));
        PayPalResultDelegate payer = checkout();
        PayPalPayment payment = (PayPalPayment) checkout.getSerializableExtra(PayPal.EXTRA_PAYMENT);
        assertEquals(new BigDecimal("0.99"), payment.subtotal);
        assertEquals("USD", payment.currencyType);
        assertTrue(payment.ipnUrl.startsWith(host.server.getUrl() + "/paypal_notification/"));

        payer.onPaymentSucceeded("PAY-1", "COMPLETED");
        assertTrue(host.waitFor("PAYPAL MONEY_CHARGED invoice.PAY-1 meta-p"));
        host.server.setPaymentStatus("invoice.PAY-1", "confirmed");
        assertTrue(host.waitFor("PAYPAL PURCHASE_CONFIRMED invoice.PAY-1 meta-p"));

        TransactionInfo stored = monetization.getAllTransactions().get(0);
        assertEquals("invoice.PAY-1", stored.getTransactionId());
        assertEquals("meta-p", stored.getMetaInfo());
        SdkHost.assertChargedAndConfirmed(stored);
    }

    @Test
    public void thePayerCancelling() throws Exception {
        monetization.payPalPay(500, "EUR", "meta-c", "Shop", "sword");
        checkout().onPaymentCanceled("CANCELED");
        assertTrue(host.waitFor("PAYPAL CANCELLED null meta-c"));
        assertTrue(monetization.getAllTransactions().isEmpty());
    }

    @Test
    public void anInvalidCurrencyOrNoPayPalIdIsRefused() throws Exception {
        try {
            monetization.payPalPay(500, "DOLLARS", "meta-i", "Shop", "sword");
            fail("paid in an invalid currency");
        } catch (PurchaseException expected) {
            assertEquals(PurchaseException.ErrorCode.INVALID_CURRENCY, expected.getErrorCode());
        }

        Bundle metaData = new Bundle();
        metaData.putString("com.belvaren.sdk.monetization.PROMOTION_ID", "promo-1");
        host.setMetaData(metaData);
        assertTrue(!monetization.isPaymentMethodAvailable(PaymentMethod.PAYPAL));
        try {
            monetization.payPalPay(500, "USD", "meta-i", "Shop", "sword");
            fail("paid without PayPal");
        } catch (PurchaseException expected) {
        }
    }

    @Test
    public void unitTestModeEmulatesACancel() throws Exception {
        MonetizationConfiguration.unitTestMode = true;
        monetization.payPalPay(500, "USD", "test_mode_emulate_cancel", "Shop", "sword");
        assertTrue(host.waitFor("PAYPAL CANCELLED null test_mode_emulate_cancel"));
    }
}
