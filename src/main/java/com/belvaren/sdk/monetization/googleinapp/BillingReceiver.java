package com.belvaren.sdk.monetization.googleinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;

/**
 * Receives the market's broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED) and
 * hands them on to BillingService, which handles them as started-service actions.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("MONETIZATION", "BillingReceiver received " + action);
        // a notification asks BillingService for the purchase information of its notification_id
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            action = "com.example.dungeons.GET_PURCHASE_INFORMATION";
        }
        // setClass makes the intent explicit, so only BillingService receives it.
        Intent serviceIntent = new Intent(action);
        serviceIntent.setClass(context, BillingService.class);
        // All of the broadcast's extras go to the service unchanged.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
