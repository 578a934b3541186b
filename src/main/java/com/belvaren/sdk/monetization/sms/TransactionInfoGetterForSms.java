/*
 * Runs one polling step for an SMS purchase, combining the in-memory flags kept in
 * SmsStatusesDelivery with an HTTP check against the URL built in prepare(). While the record is
 * inside its wait window and the server has not confirmed, the step polls over HTTP. When both the
 * server confirmation and the SMS reply are set, the record is only logged and dropped. When the
 * window passes first, the step picks a final PaymentState from the flags, starts
 * DonateDataService with it and drops the record. A "confirmed" HTTP answer marks the store, the
 * billing helper and the SMS log as confirmed; other answers schedule another check through
 * AsyncHttpTaskManager.
 */
package com.belvaren.sdk.monetization.sms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.SmsServerResponseInfo;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;

import java.util.Date;

/**
 * The statuses store is passed in and shared; this step reads its flags, sets only the
 * server-confirmed flag and removes finished records.
 */
public class TransactionInfoGetterForSms extends TransactionInfoGetter {
	SmsStatusesDelivery statuses;
	String productName;
	String checkUrl;

	public TransactionInfoGetterForSms(Context context, String transactionId,
			String productName, SmsStatusesDelivery statuses) {
		super(context, transactionId);
		this.statuses = statuses;
		this.productName = productName;
	}

	/**
	 * Builds the check URL once from the transaction id and product name; doOneStep() uses
	 * checkUrl for both the direct check and any rescheduled task, so prepare() has to run before
	 * it.
	 */
	@Override
	protected void prepare() {
		checkUrl = getUrlForHttpTransactionResultChecking(getTransactionId(),
				productName);
	}

	/**
	 * Returns true when the transaction is not tracked, when the record was removed in this step,
	 * when the server has already confirmed, or after a "confirmed" HTTP answer; it returns false
	 * while the record stays pending without server confirmation.
	 */
	@Override
	protected boolean doOneStep() {

		boolean result = true;
		String transactionId = getTransactionId();
		// An unknown or already removed transaction id leaves result true and does nothing else.
		if (!statuses.isGuidExist(transactionId)) {
		} else {
			boolean shouldTrayBeEmpty = false;
			boolean smsReceived = statuses.getSmsReceivedStatus(transactionId);
			boolean serverConfirmed = statuses
					.getServerConfirmStatus(transactionId);
			// Both answers arrived, in either order, so there is nothing more to report and the
			// record is only logged and removed.
			if (smsReceived && serverConfirmed) {
				// тут вне зависимоти от того, кто первый
				Log.d("MONETIZATION",
						"Statuses:  http-yes,answer_sms-yes"
								+ "  delete from tray");
				TransactionLog.add(getContext(), PaymentMethod.SMS,
						transactionId,
						"Statuses:  http-yes,answer_sms-yes"
								+ "  delete from tray. Success", false);

				statuses.remove(transactionId);
				shouldTrayBeEmpty = true;
			} else {
				// The deadline was fixed by SmsStatusesDelivery.add() as creation time plus
				// deliveryWaitSeconds (120); for a record added at t ms, the timeout branches
				// start once now exceeds t + 120000.
				long timeWaitDelivery = statuses.getTimeWaitDelivery(
						transactionId).getTime();
				long now = new Date().getTime();

				if (now > timeWaitDelivery) {
					// вот тут уже текущее время вышло за границы ОК
					Log.d("MONETIZATION",
							"Statuses:  waited time is over");
					TransactionLog.add(getContext(), PaymentMethod.SMS,
							transactionId, "Statuses:  waited time is over",
							false);

					SmsServerResponseInfo smsServerResponseInfo = new SmsServerResponseInfo();
					smsServerResponseInfo.paymentMethod = PaymentMethod.SMS;
					smsServerResponseInfo.transactionId = transactionId;
					smsServerResponseInfo.metaInfo = statuses
							.getMetaInfo(transactionId);

					Intent intent = new Intent(
							DonateDataService.SMS_CONFIRM_EVENT);
					intent.setClass(getContext(), DonateDataService.class);

					// After the deadline the flags are read again and each branch maps one
					// combination to a state: a reply without a server answer gives
					// UNABLE_TO_RECEIVE_CONFIRM, and a server answer without a reply gives
					// MONEY_CHARGED. With neither, the delivery report decides between the next
					// two branches.
					if (!statuses.getServerConfirmStatus(transactionId)
							&& statuses.getSmsReceivedStatus(transactionId)) {
						Log.d("MONETIZATION",
								"Statuses:  http-no, answer_sms-yes");
						TransactionLog.add(getContext(), PaymentMethod.SMS,
								transactionId,
								"Statuses:  http-no, answer_sms-yes", false);

						smsServerResponseInfo.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
						smsServerResponseInfo.metaInfo = statuses
								.getMetaInfo(transactionId);
						intent.putExtra("info", smsServerResponseInfo);
						getContext().startService(intent);

						// можно удалить запись, во всех остальных случаях
						// продолжаем наблюдение
						statuses.remove(transactionId);

						shouldTrayBeEmpty = true;
					} else if (statuses.getServerConfirmStatus(transactionId)
							&& !statuses.getSmsReceivedStatus(transactionId)) {
						Log.d("MONETIZATION",
								"Statuses:  http-yes, answer_sms-no");
						TransactionLog.add(getContext(), PaymentMethod.SMS,
								transactionId,
								"Statuses:  http-yes, answer_sms-no", false);

						smsServerResponseInfo.paymentState = PaymentState.MONEY_CHARGED;
						intent.putExtra("info", smsServerResponseInfo);
						getContext().startService(intent);

						// можно удалить запись, во всех остальных случаях
						// продолжаем наблюдение
						statuses.remove(transactionId);

						shouldTrayBeEmpty = true;
					} else if (!statuses.getServerConfirmStatus(transactionId)
							&& !statuses.getSmsReceivedStatus(transactionId)
							&& statuses.getDeliveryStatus(transactionId)) {
						Log.d("MONETIZATION",
								"Statuses:  http-no, answer_sms-no, deliver-yes");
						TransactionLog.add(
								getContext(),
								PaymentMethod.SMS,
								transactionId,
								"Statuses:  http-no, answer_sms-no, deliver-yes",
								false);

						// With a delivery report but no answers, DonateDataService is started
						// twice for the same transaction, first with MONEY_CHARGED and then with
						// UNABLE_TO_RECEIVE_CONFIRM.
						smsServerResponseInfo.paymentState = PaymentState.MONEY_CHARGED;
						intent.putExtra("info", smsServerResponseInfo);
						getContext().startService(intent);

						smsServerResponseInfo.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
						intent.putExtra("info", smsServerResponseInfo);
						getContext().startService(intent);

						// можно удалить запись, во всех остальных случаях
						// продолжаем наблюдение
						statuses.remove(transactionId);

						shouldTrayBeEmpty = true;
					} else if (!statuses.getServerConfirmStatus(transactionId)
							&& !statuses.getSmsReceivedStatus(transactionId)
							&& !statuses.getDeliveryStatus(transactionId)) {
						Log.d("MONETIZATION",
								"Statuses:  http-no, answer_sms-no, deliver-no");
						TransactionLog.add(
								getContext(),
								PaymentMethod.SMS,
								transactionId,
								"Statuses:  http-no, answer_sms-no, deliver-no",
								false);

						// Nothing arrived at all, not even a delivery report, so the purchase is
						// reported as CANCELLED.
						smsServerResponseInfo.paymentState = PaymentState.CANCELLED;
						intent.putExtra("info", smsServerResponseInfo);
						getContext().startService(intent);

						// можно удалить запись, во всех остальных случаях
						// продолжаем наблюдение
						statuses.remove(transactionId);

						shouldTrayBeEmpty = true;
					}

				}
			}
			// shouldTrayBeEmpty is tested first because a removed record reads as not confirmed,
			// which would otherwise send a removed transaction to the server check.
			if (!shouldTrayBeEmpty &&
			// тут только по http
					!statuses.getServerConfirmStatus(transactionId)) {
				// A null answer skips both the confirmation and the rescheduling below, leaving
				// result false so the record stays pending.
				String checkResult = getTransactionInfoResult(
						getTransactionId(), checkUrl, getNotificationId(),
						SmsPurchaseManager.class);
				if (checkResult != null) {
					Log.d("MONETIZATION",
							"checkTransactionByHttp: received something for http (sms): "
									+ checkResult);
					final String smsMetaInfo = statuses.getMetaInfo(transactionId);
					final BillingManagerHelper managerHelper = new BillingManagerHelper(
							getContext(), PaymentMethod.SMS);
					// Only the exact string "confirmed" counts as success; "waiting" also calls
					// setServerInformed(id, true, false), and any other answer just reschedules.
					boolean success = checkResult.equals("confirmed");
					if (success) {
						TransactionLog.add(
								getContext(),
								PaymentMethod.SMS,
								transactionId,
								" sms received confirmed by http: "
										+ checkResult, false);

						Log.d("MONETIZATION",
								"Statuses:  set http-yes");

						// Once the server flag is set, later steps skip the HTTP check and wait
						// only for the SMS reply or the deadline.
						statuses.setServerConfirmStatus(transactionId, true);
						managerHelper.setServerInformed(transactionId, true,
								true);

						SmsServerResponseInfo smsServerResponseInfo = new SmsServerResponseInfo();
						smsServerResponseInfo.paymentMethod = PaymentMethod.SMS;
						smsServerResponseInfo.paymentState = PaymentState.PURCHASE_CONFIRMED;
						smsServerResponseInfo.transactionId = transactionId;
						smsServerResponseInfo.metaInfo = smsMetaInfo;

						Intent intent = new Intent(
								DonateDataService.SMS_SUCCESSFULL_CONFIRMATION);
						intent.setClass(getContext(), DonateDataService.class);
						intent.putExtra("info", smsServerResponseInfo);
						getContext().startService(intent);

						// The SMS log helper is closed in finally so its database is released even
						// if the update throws.
						DonateDatabaseHelper smsLog = new DonateDatabaseHelper(
								getContext());
						try {
							smsLog.smsLogUpdateConfirmed(transactionId, true);
						} finally {
							smsLog.close();
						}
						return true;
					} else {
						boolean waiting = "waiting".equals(checkResult);
						if (!waiting) {
							// "nothing" or an unknown answer: just check again later
							boolean nothing = "nothing".equals(checkResult);
						} else {
							managerHelper.setServerInformed(transactionId,
									true, false);
						}

						// Each non-confirmed answer queues a task for the same URL, handled by
						// SmsPurchaseManager and delayed by startDelayForHttpTasks.
						AsyncHttpTaskManager.getInstance(getContext())
								.addAsyncTask(getContext(), checkUrl,
										getNotificationId(),
										SmsPurchaseManager.class,
										startDelayForHttpTasks);
					}
				}
				result = shouldTrayBeEmpty;
			} else {
				result = true;
			}
		}

		return result;
	}

}
