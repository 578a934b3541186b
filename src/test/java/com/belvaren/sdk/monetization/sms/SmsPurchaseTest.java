package com.belvaren.sdk.monetization.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.belvaren.sdk.monetization.AsyncHttpSynchronizerTest;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.SdkHost;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.db.UpdateTariffs;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
    /**
     * Rebuilt for every test in setUp and closed in tearDown, so no events or server state carry
     * over between tests.
     */
    private SdkHost host;
    private Monetization monetization;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        AsyncHttpSynchronizerTest.serveStart(host);
        // Tariffs are loaded before the Monetization is built, because smsPay refuses an amount
        // that has no tariff, as noTariffForTheAmountIsRefused shows for 11.
        new UpdateTariffs(host.app).doUpdateTariffs();
        monetization = new Monetization(host.listener, host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * A GSM SMS-DELIVER PDU of text in the 7-bit alphabet, as the radio hands it to Android.
     */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A zero-length service-centre address field, so the SMS-DELIVER TPDU starts at the next
        // byte.
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: "7010" writes 4.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two to a byte, the first in the low nibble, and an odd count pads the
        // last high nibble with 0xF: "7010" gives 0x07 0x01, and "123" would give 0x21 0xF3.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        // A zero data coding scheme selects the 7-bit default alphabet that the packing below
        // produces.
        pdu.write(0x00);
        pdu.write(new byte[] { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
        // The user data length counts characters (septets), not packed bytes, and only its low 8
        // bits are written.
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            // Each character's low 7 bits follow the bits already buffered. These bits match the
            // 7-bit alphabet for the letters, digits, spaces and hyphens sent here. For example,
            // "ok" buffers 0x6F, then 0x35EF, and writes 0xEF.
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits become a final zero-padded byte: "ok" ends with 0x35. Eight characters
        // fill exactly 7 bytes and add none.
        if (bits > 0) {
            pdu.write(buffer);
        }
        return pdu.toByteArray();
    }

    private void receiveSms(String action, Uri data, String text) {
        Intent intent = new Intent(action, data);
        // Android delivers received SMS as an array of PDUs under "pdus", so the answer here is
        // always one PDU from sender 7010.
        intent.putExtra("pdus", new Object[] { deliverPdu("7010", text) });
        host.app.sendOrderedBroadcast(intent, null);
    }

    /**
     * The radio's result for a PendingIntent that the SDK handed SmsManager.
     */
    private void radioResult(PendingIntent pendingIntent, int resultCode) {
        // The saved intent is broadcast with resultCode as its initial result, so the SDK's
        // receiver reads that code as if SmsManager had reported it.
        host.app.sendOrderedBroadcast(shadowOf(pendingIntent).getSavedIntent(), null, null, null, resultCode, null, null);
    }

    /**
     * The SMS that the SDK sent, once the SDK has also stored its transaction: no answer comes sooner.
     */
    private ShadowSmsManager.TextSmsParams sentSms() throws Exception {
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
                // The uuid is the second word of the sent text, for example "pay10 <uuid> ...
                // meta-7". The wait ends only once the SDK would accept an "ok <uuid>" answer for
                // it.
                return sms != null && DonateDataService.isDonateSmsAnswer(host.app, "ok " + sms.getText().split(" ")[1]);
            }
        }));
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void aPaidSmsIsChargedThenConfirmed() throws Exception {
        String uuid = monetization.smsPay("USD", 10, "promo-1", "meta-7");
        ShadowSmsManager.TextSmsParams sms = sentSms();
        assertEquals("710", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith("pay10 " + uuid + " "));
        assertTrue(sms.getText(), sms.getText().endsWith(" meta-7"));
        // Both radio results succeed, yet the charge event is awaited only after the answer SMS
        // below.
        radioResult(sms.getSentIntent(), Activity.RESULT_OK);
        radioResult(sms.getDeliveryIntent(), Activity.RESULT_OK);

        receiveSms("android.provider.Telephony.SMS_RECEIVED", null, "ok " + uuid);
        assertTrue(host.waitFor("SMS MONEY_CHARGED " + uuid + " meta-7"));
        assertTrue(monetization.isSmsPaidByGuid(uuid));

        host.server.setPaymentStatus(uuid, "confirmed");
        assertTrue(host.waitFor("SMS PURCHASE_CONFIRMED " + uuid + " meta-7"));
        // This checks that the charge event came first, before the confirmation.
        assertEquals("SMS MONEY_CHARGED " + uuid + " meta-7", host.events.get(0));
        assertTrue(monetization.checkTransactionLocallyByMetaInfo("meta-7"));
        TransactionInfo stored = SdkHost.stored(monetization, uuid);
        SdkHost.assertChargedAndConfirmed(stored);
    }

    @Test
    public void anAnswerByDataSmsToPort1235Charges() throws Exception {
        String uuid = monetization.smsPay("USD", 10, null, "meta-11");
        sentSms();
        // An answer by data SMS to port 1235 still charges when words follow the uuid.
        receiveSms("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:1235"), "ok " + uuid + " paid");
        assertTrue(host.waitFor("SMS MONEY_CHARGED " + uuid + " meta-11"));
    }

    @Test
    public void noTariffForTheAmountIsRefused() {
        try {
            // No tariff exists for 11, so smsPay must throw PurchaseException; reaching fail means
            // it returned.
            monetization.smsPay("USD", 11, null, "meta-1");
            fail("paid without a tariff");
        } catch (PurchaseException expected) {
        }
    }

    @Test
    public void theEmulatedPurchaseSendsNoSms() throws Exception {
        // In emulation mode the charge comes without any SMS, which the assertion after
        // confirmation checks.
        MonetizationConfiguration.setEmulationMode(true);
        String uuid = monetization.smsPay("USD", 10, null, "meta-8");
        assertTrue(host.waitFor("SMS MONEY_CHARGED " + uuid + " meta-8"));
        host.server.setPaymentStatus(uuid, "confirmed");
        assertTrue(host.waitFor("SMS PURCHASE_CONFIRMED " + uuid + " meta-8"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(monetization.isSmsPaidByGuid(uuid));
    }

    @Test
    public void theRadiosFailureCancelsOnce() throws Exception {
        String earlier = monetization.smsPay("USD", 10, null, "meta-earlier");
        ShadowSmsManager.TextSmsParams earlierSms = sentSms();
        // The earlier SMS is cleared so that sentSms waits for the second purchase's SMS instead
        // of returning the first one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        String uuid = monetization.smsPay("USD", 10, null, "meta-9");
        radioResult(sentSms().getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertTrue(host.waitFor("SMS CANCELLED " + uuid + " null"));
        // A cancelled delivery of the earlier SMS cancels that purchase too. The count below
        // checks that its CANCELLED event arrives exactly once.
        radioResult(earlierSms.getDeliveryIntent(), Activity.RESULT_CANCELED);
        assertTrue(host.waitFor("SMS CANCELLED " + earlier + " null"));
        assertEquals(1, Collections.frequency(host.events, "SMS CANCELLED " + earlier + " null"));
    }

    @Test
    public void withNoListenerTheRadiosFailuresOnlyDropTheSms() throws Exception {
        // With a null listener, no events are expected; the only check is that the failed SMS
        // leaves smsStatusesDelivery.
        final String uuid = new Monetization(null, host.app).smsPay("USD", 10, null, "meta-12");
        ShadowSmsManager.TextSmsParams sms = sentSms();
        radioResult(sms.getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
        radioResult(sms.getDeliveryIntent(), Activity.RESULT_CANCELED);
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return !DonateDataService.smsStatusesDelivery.isGuidExist(uuid);
            }
        }));
    }

    @Test
    public void anAnswerForAnUnknownUuidChangesNothing() throws Exception {
        String uuid = monetization.smsPay("USD", 10, null, "meta-10");
        sentSms();
        // A well-formed uuid that smsPay never issued.
        String unknown = "ok 123e4567-e89b-12d3-a456-426614174000";
        receiveSms("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:1235"), unknown);
        receiveSms("android.provider.Telephony.SMS_RECEIVED", null, unknown);
        // The condition is never true, so this just lets about 500 of runUntil's time units pass
        // for the broadcasts to be handled; its result is ignored.
        host.runUntil(500, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
        assertTrue(host.events.isEmpty());
        assertFalse(monetization.isSmsPaidByGuid(uuid));
        assertFalse(SdkHost.stored(monetization, uuid).isMoneyCharged());
    }
}
