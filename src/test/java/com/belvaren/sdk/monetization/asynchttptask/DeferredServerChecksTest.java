package com.belvaren.sdk.monetization.asynchttptask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.SdkHost;
import com.belvaren.sdk.monetization.db.UpdateTariffs;
import com.belvaren.sdk.monetization.paypal.PayPalManager;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredServerChecksTest {
    private SdkHost host;
    private Monetization monetization;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        monetization = new Monetization(host.listener, host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private boolean pending(String urlPart) {
        for (HttpTaskInfo task : new AsyncHttpDbAdapter(host.app).getAllPendingHttpTasks()) {
            if (task.getUrl().contains(urlPart)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCheckTheServerAnswersLaterCompletesThroughTheWorker() throws Exception {
        host.server.serve("/api1/update/get_currencies", "[]");
        host.server.serve("/api1/update/get_tariffs", "{\"successful\":\"true\",\"currencies\":[{\"prefix\":\"pay\",\"amount\":10,\"currency\":\"USD\",\"service_number\":\"710\"}]}");
        new UpdateTariffs(host.app).doUpdateTariffs();
        TransactionInfoGetter.startDelayForHttpTasks = 0;
        TransactionInfoGetter.httpCheckingTimeout = 1000;
        MonetizationConfiguration.setEmulationMode(true);
        String uuid = monetization.smsPay("USD", 10, null, "meta-d");
        assertTrue(host.waitFor("SMS MONEY_CHARGED " + uuid + " meta-d"));
        // the server had no answer while the purchase waited: the repeat check is kept
        Thread.sleep(1500);
        assertTrue(pending(uuid));
        assertFalse(SdkHost.stored(monetization, uuid).isMonetizationServerInformed());

        // the timer's run, in unit test mode, with the answer the server gives later
        MonetizationConfiguration.unitTestMode = true;
        HttpAdapter.addUnitTestStub(uuid, "{\"result\":\"confirmed\"}");
        AsyncHttpTaskManager.processAllTaskManually(host.app);
        assertFalse(pending(uuid));
        assertTrue(SdkHost.stored(monetization, uuid).isMonetizationServerInformed());
        assertTrue(SdkHost.stored(monetization, uuid).isAndroidApplicationInformedAboutConfirmation());
    }

    @Test
    public void workersAndDueTimes() throws Exception {
        MonetizationConfiguration.unitTestMode = true;
        BillingManagerHelper payPal = new BillingManagerHelper(host.app, PaymentMethod.PAYPAL);
        int recordId = payPal.saveTransactionToDatabase("invoice.7", "meta-7", "sword", "sword").intValue();
        AsyncHttpTaskManager manager = AsyncHttpTaskManager.getInstance(host.app);
        manager.addAsyncTask(host.app, "http://server/status?event_id=invoice.7", recordId, PayPalManager.class, 0);
        manager.addAsyncTask(host.app, "http://server/later", recordId, WorkerStub.class, 3600000);
        manager.addAsyncTask(host.app, "http://server/worker", recordId, WorkerStub.class, 0);
        HttpAdapter.addUnitTestStub("invoice.7", "{\"result\":\"confirmed\"}");
        HttpAdapter.addUnitTestStub("worker", "invalid result");
        Thread.sleep(5);
        AsyncHttpTaskManager.processAllTaskManually(host.app);

        // a deferred PayPal check completes through PayPalManager
        assertFalse(pending("invoice.7"));
        assertTrue(SdkHost.stored(monetization, "invoice.7").isMonetizationServerInformed());
        // a task not yet due is left alone, and a worker that throws leaves its task active
        assertTrue(pending("later"));
        assertTrue(pending("worker"));

        HttpAdapter.addUnitTestStub("worker", "valid result");
        AsyncHttpTaskManager.processAllTaskManually(host.app);
        assertFalse(pending("worker"));
        assertEquals(1, new AsyncHttpDbAdapter(host.app).getAllPendingHttpTasks().size());
    }
}
