/*
 * Starts monetization startup work in the background, so the caller is never blocked. Each
 * construction starts one thread that asks the in-app billing manager for pending transactions and
 * then refreshes tariffs, payment methods and server settings, and another that uploads the
 * transaction log. A third thread, which restores transactions from the server, starts only when
 * no earlier restore is still running; a static semaphore shared by all instances guards this.
 * Every thread catches its own exceptions, so a failure is logged and never reaches the
 * constructor or the other threads.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.db.UpdateTariffs;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;

import java.util.concurrent.Semaphore;

public class AsyncHttpSynchronizer{
    Context context;
    private static Object lock = new Object();
    /**
     * One fair permit shared across all instances, held for exactly as long as a restore thread
     * runs.
     */
    private static Semaphore restoreSemaphore = new Semaphore(1, true);

    public AsyncHttpSynchronizer(final Context context) {
        this.context = context;

        // The static lock serialises only the permit check and the thread starts of concurrent
        // constructions; the threads do their work after the lock is released.
        synchronized (lock) {
            Log.d("MONETIZATION", "restorePreviousTransactionsOnFirstStartAsync");
            // This does not block. If a restore from an earlier construction is still in progress,
            // this returns false and the restore is skipped rather than queued; once that thread
            // finishes, a later construction restores again.
            boolean acquired = restoreSemaphore.tryAcquire();
            if (acquired) {
                // released when the restore is done, so that a second start does not restore the same list again
                new Thread() {
                    @Override
                    public final void run() {
                        try {
                            TransactionStorageManager transactionStorageManager = new TransactionStorageManager(context);
                            transactionStorageManager.restoreTransactionsFromServer();
                        } catch (Exception ex) {
                            Monetization.errorLog(context, "restorePreviousTransactionsOnFirstStartAsync exception", ex);
                        } finally {
                            restoreSemaphore.release();
                        }
                    }
                }.start();
            }

            new Thread() {
                @Override
                public final void run() {
                    // Set before the tariff update runs, so if doUpdateTariffs or the
                    // payment-method update throws, the server settings are still refreshed below.
                    boolean adjustSettings = false;

                    try {
                        try {
                            Log.i("MONETIZATION", "Requesting restore transations");
                            new InAppBillingManager(context, null).requestPendingTransactions();
                        } catch (PurchaseException e) {
                            Log.e("MONETIZATION", "requestPendingTransactions error", e);
                        }

                        // Обновить прайс-лист по тарифам, если пришло время обновления
                        UpdateTariffs adapter = new UpdateTariffs(context);
                        boolean timeForUpdateCame = adapter.isTimeForUpdate();
                        if (timeForUpdateCame) {
                            adjustSettings = true;
                            adapter.doUpdateTariffs();
                            // Сразу после обновления тарифов актуализируются и способы оплаты
                            new PaymentMethodUpdater().updatePaymentMethods(context);
                        }
                    } catch (Exception ex) {
                        Monetization.errorLog(context, "syncronizeTariffsAndSettings.updateTariffs exception: " + ex.toString(), ex);
                    }

                    if (adjustSettings) {
                        try {
                            // Обновить настройки только если обновились тарифы
                            new ServerSettingsManager(context).updateSettingsFromServer();
                        } catch (Exception ex) {
                            Monetization.errorLog(context, "ServerSettingsManager.updateSettingsFromServer exception: " + ex.toString(), ex);
                        }
                    }
                }
            }.start();

            (new Thread() {
                @Override
                public final void run() {
                    try {
                        // Отправляет логи на сервер
                        new TransactionLog(context).sendLogsToServer();
                    } catch (Exception ex) {
                        // Failures of the upload go only to the Android log, not through
                        // Monetization.errorLog as in the other threads.
                        Log.e("MONETIZATION", "MonetizationInitializer: transactionLog exception: " + ex);
                    }
                }
            }).start();

        }
    }
}
