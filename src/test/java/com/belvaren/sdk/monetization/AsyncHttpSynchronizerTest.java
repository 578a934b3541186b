/*
 * Robolectric tests of what the SDK fetches from its server and sends back: tariffs and
 * currencies, payment methods, settings, the transaction history and the journal. Each test builds
 * a fresh SdkHost, whose server answers the paths given to serve, and closes it afterwards.
 * serveStart gives the answers for a whole start, and start waits for that start's background
 * work. The tests then assert on what was stored, on the requests the server counted and on the
 * logs posted to it.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.db.UpdateTariffs;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpSynchronizerTest {
    static final String CURRENCIES = "/api1/update/get_currencies";
    static final String TARIFFS = "/api1/update/get_tariffs";
    static final String TRANSACTIONS = "/api1/transaction_list/get_transactions";

    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Builds a get_tariffs answer with one USD tariff per amount under the currencies key: 10
     * becomes prefix pay10, amount 10, service number 710. With no amounts the list is empty, and
     * successful "false" is what the refused-answer test sends.
     */
    static String tariffs(String successful, int... amounts) {
        StringBuilder list = new StringBuilder();
        for (int amount : amounts) {
            list.append(list.length() > 0 ? "," : "").append("{\"prefix\":\"pay").append(amount)
                    .append("\",\"amount\":").append(amount).append(",\"currency\":\"USD\",\"service_number\":\"7").append(amount).append("\"}");
        }
        return "{\"successful\":\"" + successful + "\",\"description\":\"refused\",\"currencies\":[" + list + "]}";
    }

    public static void serveStart(SdkHost host) {
        // One USD is worth 30 RUB, which is how 300 RUB finds the 10 USD tariff in the tests
        // below.
        host.server.serve(CURRENCIES, "[{\"source_currency\":\"USD\",\"source_value\":1,\"destination_currency\":\"RUB\",\"destination_value\":30}]");
        host.server.serve(TARIFFS, tariffs("true", 3, 10, 30));
        host.server.serve("/api1/update/get_available_payment_methods", "[\"SMS\",\"GOOGLE\",\"PAYPAL\"]");
        host.server.serve("/api1/update/get_settings", "{\"LEGAL_OPTION\":false,\"SHOW_OFFERS\":true}");
        // payment_method 2 is the market's in-app billing, as the GOOGLE_APP_IN assertion below
        // shows.
        host.server.serve(TRANSACTIONS, "{\"error\":0,\"transactions\":[{\"transaction_id\":\"order-1\",\"payment_method\":2,"
                + "\"meta_info\":\"meta-1\",\"product_name\":\"sword\",\"event_date\":\"2026-01-05 12:30:00\",\"app_server_informed\":true}]}");
    }

    /**
     * Waits for the start's background work, with the market mock bound.
     */
    public static Monetization start(final SdkHost host, PurchaseListener listener) throws Exception {
        host.bindMarketMock();
        new MonetizationInitializer(host.app);
        Monetization monetization = new Monetization(listener, host.app);
        // SHOW_OFFERS reads true only once the served settings are stored, and the other two are
        // flags the SDK sets itself, so the start counts as done only when all three are true; the
        // wait fails after 20 seconds.
        assertTrue(host.runUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return new ServerSettingsManager(host.app).getBooleanSetting("SHOW_OFFERS", false)
                        && new ServerSettingsManager(host.app).getBooleanSetting(TransactionStorageManager.TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, false)
                        && new ServerSettingsManager(host.app).getBooleanSetting("PENDING_TRANSACTIONS_RESTORED", false);
            }
        }));
        return monetization;
    }

    @Test
    public void startStoresWhatTheServerServesAndSendsTheLog() throws Exception {
        serveStart(host);
        // A com.google account is added before the start so that the transaction-list request can
        // carry it.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("ann+pay@example.com", "com.google"));
        TransactionLog.add(host.app, "before the start", false);
        Monetization monetization = start(host, null);
        // The journal entry written before the start must be among the logs posted during it.
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return !host.server.postedLogs.isEmpty();
            }
        }));
        assertTrue(host.server.postedLogs.get(0).contains("before the start"));

        assertTrue(monetization.hasTariffs());
        // An exact amount finds its own tariff: 10 USD gives 10 out of the served 3, 10 and 30.
        assertEquals(Integer.valueOf(10), monetization.findNearestTariff("USD", 10).getAmount());
        DonateDatabaseHelper db = new DonateDatabaseHelper(host.app);
        try {
            assertTrue(db.isPaymentMethodAvailable("GOOGLE"));
            assertTrue(db.isPaymentMethodAvailable("PAYPAL"));
        } finally {
            db.close();
        }
        assertFalse(new ServerSettingsManager(host.app).isLegalOptionEnabled());

        List<TransactionInfo> transactions = monetization.getAllTransactions();
        assertEquals(1, transactions.size());
        TransactionInfo restored = transactions.get(0);
        assertEquals("order-1", restored.getTransactionId());
        assertEquals(PaymentMethod.GOOGLE_APP_IN, restored.getPaymentMethod());
        assertEquals("meta-1", restored.getMetaInfo());
        assertEquals("sword", restored.getProductName());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-05 12:30:00"), restored.getTransactionDate());
        // app_server_informed true in the served history reads back as money charged.
        assertTrue(restored.isMoneyCharged());
        for (String request : host.server.requests) {
            if (request.startsWith(TRANSACTIONS + "?")) {
                // The account name is sent URL-encoded, so its + and @ arrive as %2B and %40.
                assertTrue(request, request.contains("&account=" + URLEncoder.encode("ann+pay@example.com", "UTF-8")));
            }
        }

        // a second start within 12 hours asks for no tariffs
        int tariffRequests = host.server.countRequests(TARIFFS);
        // The tariff count is taken before the second Monetization, and this journal entry being
        // posted is the sign that the second start's work has run.
        TransactionLog.add(host.app, "second start", false);
        new Monetization(null, host.app);
        assertTrue(host.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return host.server.postedLogs.size() > 1;
            }
        }));
        // A posted log shows only that the second start has begun; the pause gives any tariff
        // request time to reach the server before the count.
        Thread.sleep(500);
        assertEquals(tariffRequests, host.server.countRequests(TARIFFS));
        assertTrue(new ServerSettingsManager(host.app).getBooleanSetting("SHOW_OFFERS", false));
    }

    /**
     * Deleting every last_update row makes the stored tariffs count as due, so the next
     * doUpdateTariffs fetches again.
     */
    private void expireTariffs() {
        DonateDatabaseHelper db = new DonateDatabaseHelper(host.app);
        try {
            db.getDb().delete(DonateDatabaseHelper.TABLE_LAST_UPDATE, null, null);
        } finally {
            db.close();
        }
    }

    @Test
    public void emptyOrRefusedAnswersKeepTheStoredTariffs() throws Exception {
        serveStart(host);
        // Tariffs are stored directly through UpdateTariffs, without a start; 300 RUB then finds
        // the 10 USD tariff through the served rate.
        new UpdateTariffs(host.app).doUpdateTariffs();
        Monetization monetization = new Monetization(null, host.app);
        assertNotNull(monetization.findNearestTariff("RUB", 300));

        expireTariffs();
        host.server.serve(CURRENCIES, "[]");
        host.server.serve(TARIFFS, tariffs("true"));
        new UpdateTariffs(host.app).doUpdateTariffs();
        // An empty currency list and an empty tariff list leave both tables as they were, so 300
        // RUB still converts to the 10 USD tariff.
        assertEquals(Integer.valueOf(10), monetization.findNearestTariff("RUB", 300).getAmount());
        // Nor is the update recorded, so the tariffs are still due.
        assertTrue(new UpdateTariffs(host.app).isTimeForUpdate());

        host.server.serve(TARIFFS, tariffs("false", 500));
        new UpdateTariffs(host.app).doUpdateTariffs();
        // A refused answer stores nothing: the 500 tariff is absent, and 40 USD still finds 30,
        // the nearest of 3, 10 and 30.
        assertEquals(Integer.valueOf(30), monetization.findNearestTariff("USD", 40).getAmount());
    }

    @Test
    public void aSettingsUpdateKeepsTheFlagsThatTheSdkSetsItself() throws Exception {
        serveStart(host);
        ServerSettingsManager settings = new ServerSettingsManager(host.app);
        settings.setBooleanSetting("PENDING_TRANSACTIONS_RESTORED", true);
        settings.setBooleanSetting("LEGAL_OPTION", true);
        settings.updateSettingsFromServer();
        assertTrue(settings.getBooleanSetting("PENDING_TRANSACTIONS_RESTORED", false));
        assertFalse(settings.isLegalOptionEnabled());
        assertTrue(settings.getBooleanSetting("SHOW_OFFERS", false));
    }

    @Test
    public void aTransactionAlreadyStoredIsUpdatedNotAddedTwice() throws Exception {
        serveStart(host);
        // order-1 is stored locally first as the market purchase that the served history also
        // holds.
        new BillingManagerHelper(host.app, PaymentMethod.GOOGLE_APP_IN).saveTransactionToDatabase("order-1", "meta-1", "sword", "sword");
        // no start here: its own restore would race this one
        TransactionStorageDbAdapter storage = new TransactionStorageDbAdapter(host.app);
        assertFalse(storage.findByTransactionId("order-1").getTransactionInfo().isMonetizationServerInformed());

        // The restore matches the served order-1 to the stored one by transaction id and marks it
        // as known to both servers.
        new TransactionStorageManager(host.app).restoreTransactionsFromServer();

        List<TransactionRecordInfo> transactions = storage.getTransactions(false, false);
        assertEquals(1, transactions.size());
        assertTrue(transactions.get(0).getTransactionInfo().isMonetizationServerInformed());
        assertTrue(transactions.get(0).getTransactionInfo().isApplicationServerInformed());
    }
}
