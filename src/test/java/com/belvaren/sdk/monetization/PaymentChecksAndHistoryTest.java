/*
 * Tests the payment checks, which ask the server about a single payment, and the history lists
 * built from the transactions that a start restores. setUp serves three transactions, one for each
 * payment method number from 1 to 3, and builds a Monetization whose start restores them. tearDown
 * closes the host.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentChecksAndHistoryTest {
    private SdkHost host;
    private Monetization monetization;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        // the history that the start brings from the server, served before the start: a second start
        // while the first one's restore runs would restore nothing
        host.server.serve("/api1/transaction_list/get_transactions", "{\"error\":0,\"transactions\":["
                + "{\"transaction_id\":\"sms-1\",\"payment_method\":1,\"meta_info\":\"m1\",\"product_name\":\"p1\",\"event_date\":\"2026-01-01 10:00:00\",\"app_server_informed\":true},"
                + "{\"transaction_id\":\"order-2\",\"payment_method\":2,\"meta_info\":\"m2\",\"product_name\":\"p2\",\"event_date\":\"2026-01-02 10:00:00\",\"app_server_informed\":false},"
                + "{\"transaction_id\":\"invoice.3\",\"payment_method\":3,\"meta_info\":\"m3\",\"product_name\":\"p3\",\"event_date\":\"2026-01-03 10:00:00\",\"app_server_informed\":false}]}");
        monetization = new Monetization(host.listener, host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void theServerAnswersWhetherAPaymentIsConfirmed() throws Exception {
        // Statuses are set per id on the host's server; an id with no status, such as meta-2,
        // reads as unconfirmed, like "waiting".
        host.server.setPaymentStatus("event-1", "confirmed");
        host.server.setPaymentStatus("meta-1", "confirmed");
        host.server.setPaymentStatus("event-2", "waiting");
        assertTrue(monetization.checkTransaction("event-1"));
        assertTrue(monetization.checkTransactionByMetaInfo("meta-1"));
        assertFalse(monetization.checkTransaction("event-2"));
        assertFalse(monetization.checkTransactionByMetaInfo("meta-2"));
    }

    @Test
    public void errorAnswersOfTheChecks() throws Exception {
        // a server that answers nothing readable
        MonetizationConfiguration.setServerHost(host.server.getUrl() + "/elsewhere");
        // With no answer under this path, the two checks differ: checkTransaction returns false,
        // while checkTransactionByMetaInfo throws with UNDEFINED.
        assertFalse(monetization.checkTransaction("event-1"));
        try {
            monetization.checkTransactionByMetaInfo("meta-1");
            fail("an unreadable answer accepted");
        } catch (PurchaseException expected) {
            assertEquals(PurchaseException.ErrorCode.UNDEFINED, expected.getErrorCode());
        }

        // no answer at all: only unit test mode's stubs give one
        MonetizationConfiguration.unitTestMode = true;
        // The stub's empty answer to the meta-info check surfaces as NO_INTERNET_CONNECTION,
        // unlike the unreadable answer above.
        DonateServiceUtils.addUnitTestStub("get_payment_status_by_meta_info", "empty");
        try {
            monetization.checkTransactionByMetaInfo("meta-1");
            fail("no answer accepted");
        } catch (PurchaseException expected) {
            assertEquals(PurchaseException.ErrorCode.NO_INTERNET_CONNECTION, expected.getErrorCode());
        }
    }

    private static List<String> ids(List<TransactionInfo> transactions) {
        List<String> ids = new ArrayList<String>();
        for (TransactionInfo transaction : transactions) {
            ids.add(transaction.getTransactionId());
        }
        return ids;
    }

    @Test
    public void theHistoryOfPurchasesToReconcile() throws Exception {
        // Waits for the restore begun in setUp; reading the lists earlier could find them empty.
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return new ServerSettingsManager(host.app).getBooleanSetting(TransactionStorageManager.TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, false);
            }
        }));

        List<TransactionInfo> all = monetization.getAllTransactions();
        // The list comes back in the reverse of the served order, which here is also latest event
        // first.
        assertEquals(List.of("invoice.3", "order-2", "sms-1"), ids(all));
        // Method numbers map 3 to PAYPAL and 1 to SMS.
        assertEquals(PaymentMethod.PAYPAL, all.get(0).getPaymentMethod());
        assertEquals(PaymentMethod.SMS, all.get(2).getPaymentMethod());
        // All three count as lost money charged, sms-1 too, although it was served with
        // app_server_informed true.
        assertEquals(3, monetization.getLostMoneyCharged().size());

        // Confirming a stored id returns true and drops it from both lost lists; an id that is not
        // stored returns false.
        assertTrue(monetization.confirmTransaction("order-2"));
        assertFalse(monetization.confirmTransaction("unknown"));
        assertEquals(List.of("invoice.3", "sms-1"), ids(monetization.getLostMoneyCharged()));
        assertEquals(List.of("invoice.3", "sms-1"), ids(monetization.getLostConfirmations()));

        monetization.resetAllConfirmations();
        // After the reset every transaction counts as unconfirmed again, order-2 included.
        assertEquals(3, monetization.getLostConfirmations().size());

        // The listener given to the constructor is registered, so unregistering it returns true.
        assertTrue(monetization.unregisterListener(host.listener));
    }
}
