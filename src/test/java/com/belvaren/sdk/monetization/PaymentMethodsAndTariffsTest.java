package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.UpdateTariffs;

import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsAndTariffsTest {
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        Bundle metaData = new Bundle();
        metaData.putString("com.belvaren.sdk.monetization.PROMOTION_ID", "promo-1");
        metaData.putString("com.belvaren.sdk.monetization.PAYPAL_LIVE_ID", "APP-1");
        host.setMetaData(metaData);
        AsyncHttpSynchronizerTest.serveStart(host);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void offersTheServedMethodsAndConvertsAPriceToATariff() throws Exception {
        Monetization monetization = AsyncHttpSynchronizerTest.start(host, null);

        assertTrue(monetization.hasTariffs());
        Tariff tariff = monetization.findNearestTariff("rub", 300);
        assertEquals(Integer.valueOf(10), tariff.getAmount());
        assertEquals("USD", tariff.getCurrency());
        assertEquals("pay10", tariff.getPrefix());
        assertEquals("710", tariff.getServiceNumber());
        assertEquals(Integer.valueOf(300), tariff.getAmountInOriginalCurrency());
        assertEquals(Integer.valueOf(300), monetization.findNearestTariffWithRate("RUB", 300, 30, 30).getAmountInOriginalCurrency());
        assertEquals(EnumSet.allOf(PaymentMethod.class), monetization.getAvailablePaymentMethods());

        // the market that is unavailable, and the methods that the server no longer sends
        MonetizationConfiguration.marketUnavailable = true;
        assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));
        host.server.serve("/api1/update/get_available_payment_methods", "[\"GOOGLE\"]");
        new PaymentMethodUpdater().updatePaymentMethods(host.app);
        assertEquals(EnumSet.noneOf(PaymentMethod.class), monetization.getAvailablePaymentMethods());
    }

    @Test
    public void theLegalOptionHidesSmsAndPayPalWhileGoogleIsUsable() throws Exception {
        host.server.serve("/api1/update/get_settings", "{\"LEGAL_OPTION\":true,\"SHOW_OFFERS\":true}");
        Monetization monetization = AsyncHttpSynchronizerTest.start(host, null);
        assertEquals(EnumSet.of(PaymentMethod.GOOGLE_APP_IN), monetization.getAvailablePaymentMethods());

        MonetizationConfiguration.marketUnavailable = true;
        assertEquals(EnumSet.of(PaymentMethod.SMS, PaymentMethod.PAYPAL), monetization.getAvailablePaymentMethods());
    }

    @Test
    public void tariffChoiceRules() throws Exception {
        // 15 %: the lower amount while it is close enough and the next one is too far, else the next one
        assertEquals(90, DonateDatabaseHelper.getApproximateTariffValue(100, new Integer[] { 50, 90, 200 }));
        assertEquals(110, DonateDatabaseHelper.getApproximateTariffValue(100, new Integer[] { 50, 110, 300 }));
        assertEquals(200, DonateDatabaseHelper.getApproximateTariffValue(100, new Integer[] { 50, 80, 200 }));
        assertEquals(300, DonateDatabaseHelper.getApproximateTariffValue(500, new Integer[] { 50, 300 }));
        assertEquals(50, DonateDatabaseHelper.getApproximateTariffValue(500, new Integer[] { 50 }));

        new UpdateTariffs(host.app).doUpdateTariffs();
        Monetization monetization = new Monetization(null, host.app);
        assertEquals(Integer.valueOf(3), monetization.findNearestTariff("USD", 2).getAmount());
        // the window [amount - delta, amount + delta2], the last amount inside it wins
        assertEquals(Integer.valueOf(10), monetization.findNearestTariffWithRate("USD", 12, 2, 2).getAmount());
        assertEquals(Integer.valueOf(30), monetization.findNearestTariffWithRate("USD", 12, 9, 18).getAmount());
        assertNull(monetization.findNearestTariffWithRate("USD", 20, 2, 2));
        // window bounds in another currency are converted by the rate too
        assertNull(monetization.findNearestTariffWithRate("RUB", 450, 30, 30));
        assertEquals(Integer.valueOf(10), monetization.findNearestTariffWithRate("RUB", 450, 150, 30).getAmount());
        // an unknown currency
        assertNull(monetization.findNearestTariff("EUR", 300));
        assertNull(monetization.findNearestTariffWithRate("EUR", 300, 30, 30));
    }
}
