/*
 * Mock of the Google Market billing service for autotests. It checks that actions arrive in one
 * fixed order and collects every mismatch in the static errorMessages text. Actions come in both
 * as started-service intents through onStart and as bundles through sendBillingRequest. Both paths
 * go through checkExpectedAction, which advances one shared static index. Some actions also
 * trigger the next step of the flow: SHOW_BILLING_PAGE starts BillingService with
 * GET_PURCHASE_INFORMATION, and a GET_PURCHASE_INFORMATION request answers with a
 * PURCHASE_STATE_CHANGED intent. Tests call clear() first and getUnfinishedActions() at the end.
 */
package com.belvaren.sdk.monetization.googleinapp.test;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.googleinapp.Security;

/**
 * Mock/stub for google market service, used for autotests.
 * 
 */
public class AndroidMarketServiceMock extends Service {

  public static final String SHOW_BILLING_PAGE = "ShowFakeBillingPage";



  /**
   * Newline-separated messages accumulate across calls until clear() runs.
   */
  public static String errorMessages = "";

  /** Expected actions, in the order they must be received. */
  static String expectedActions[] = {"CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE",
    SHOW_BILLING_PAGE, "GET_PURCHASE_INFORMATION",
    "CONFIRM_NOTIFICATIONS" };

  /**
   * Index of the next expected action. It equals expectedActions.length once every expected action
   * has arrived.
   */
  static int currentActionIndex = 0;

  private final MyBinder binder = new MyBinder();

  /**
   * The state is static and shared by every instance, so each test must reset it before it starts.
   */
  public static void clear() {
    errorMessages = "";
    currentActionIndex = 0;
  }    

  @Override
  public IBinder onBind(Intent intent) {
    // Gives the binder a reference back to this service so that a bound client can reach it.
    binder.androidMarketServiceTest = this;
    return binder;
  }

  @Override
  public void onCreate() {
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Every started command is counted against the expected sequence, including ones the mock does
    // nothing else with.
    String action = intent.getAction();
    checkExpectedAction(action);
    Log.i("MONETIZATION","fake billing android service: handleCommand() action: "+action);
    if (SHOW_BILLING_PAGE.equals(action)) {
      Intent broadcastIntent = new Intent(
          "com.example.dungeons.GET_PURCHASE_INFORMATION");
      broadcastIntent.setClass(getApplicationContext(), BillingService.class);
      getApplicationContext().startService(broadcastIntent);
    }
  }

  public class MyBinder extends Binder {

    public AndroidMarketServiceMock androidMarketServiceTest;

    public void request(int position, Object object, PurchaseListener purchaseListener) {
    }
  }

  public static String getUnfinishedActions() {
    String result = "";
    // For example, after two actions the index is 2, so the message names SHOW_BILLING_PAGE. Each
    // call with an unfinished index appends the message to errorMessages again.
    if (currentActionIndex != expectedActions.length) {
      result = "Fake Google Billing Service: unfinished (not called) expected action "
        + expectedActions[currentActionIndex];
      errorMessages += result + "\n";
      Log.e("MONETIZATION", result);
    }
    return result;
  }

  private static void checkExpectedAction(String action) {
    // Once the whole sequence has been received, extra actions are recorded and the index is not
    // advanced.
    if (currentActionIndex >= expectedActions.length) {
      String message = "Fake Google Billing Service: unexpected received " + action
        + ", currentActionIndex="+currentActionIndex;
      errorMessages += message + "\n";
      Log.e("MONETIZATION", message);
    }
    else {
      String expectedAction = expectedActions[currentActionIndex];
      if (!expectedAction.equals(action)) {
        String message = "Fake Google Billing Service: expected "
          + expectedAction + " but received " + action
          + ", currentActionIndex="+currentActionIndex;
        errorMessages += message + "\n";
        Log.e("MONETIZATION", message);
      }

      // The index advances even on a mismatch, so one wrong action does not shift the comparison
      // of the actions after it.
      currentActionIndex++;
    }
  }

  public PendingIntent getPendingIntent() {
    Intent localIntent = new Intent(getApplicationContext(), AndroidMarketServiceMock.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        getApplicationContext(), 1, localIntent, 1);
    return pendingIntent;
  }

  public Bundle sendBillingRequest(Bundle request) {
    // The BILLING_REQUEST value is both checked against the sequence and used to choose the reply.
    String billingRequest = (String) request.get("BILLING_REQUEST");
    checkExpectedAction(billingRequest);
    Log.i("MONETIZATION","fake google billing: sendBillingRequest, billingRequest="+billingRequest);

    // A fresh nonce from Security.generateNonce goes into the purchase JSON. The JSON is built for
    // every request but sent only for GET_PURCHASE_INFORMATION.
    String json = "{\"nonce\":" + Security.generateNonce()
    + ",\"orders\":[{\"notificationId\":\"android.test.purchased\",\"orderId\":\"transactionId.android.test.purchased\",\"packageName\":\"com.ifree.donate\",\"productId\":\"android.test.purchased\",\"purchaseTime\":1315225917977,\"purchaseState\":0}]}";


    Bundle response = new Bundle();

    if ("GET_PURCHASE_INFORMATION".equals(billingRequest)) {
      Intent localIntent = new Intent(
      "com.android.vending.billing.PURCHASE_STATE_CHANGED");
      localIntent.setClass(getApplicationContext(), BillingService.class);
      localIntent.putExtra("inapp_signed_data", json);
      // The signature is a fixed text and not a real signature over the JSON.
      localIntent.putExtra("inapp_signature", "NOT_IMPLEMENTED");
      getApplicationContext().startService(localIntent);
    }

    else if ("REQUEST_PURCHASE".equals(billingRequest)) {
      Intent localIntent = new Intent("XXX");
      localIntent.setClass(getApplicationContext(), AndroidMarketServiceMock.class);
      // A purchase request is answered with a PendingIntent under PURCHASE_INTENT and returns
      // early.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
          getApplicationContext(), 0, localIntent, 0);
      response.putParcelable("PURCHASE_INTENT", pendingIntent);
      return response;
    }

    else if ("CONFIRM_NOTIFICATIONS".equals(billingRequest)) {
    }
    response.putInt("RESPONSE_CODE", -1);

    return request;
  }

  /**
   * Returns null for a null binder, and also when the binder's local interface is not this service
   * class.
   */
  public static AndroidMarketServiceMock asInterface(IBinder serviceBinder) {
    if (serviceBinder == null) {
      return null;
    }
    IInterface iin =
      serviceBinder.queryLocalInterface("com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceTest");
    if (iin instanceof AndroidMarketServiceMock) {
      return (AndroidMarketServiceMock) iin;
    }
    return null;   
  }


}
