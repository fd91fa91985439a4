/*
 * Wraps version 3 of the in-app billing AIDL service for one activity. setupServiceConnection
 * binds to the billing service in the com.android.vending package and keeps the binder once
 * connected. buyItem then looks up the requested item and launches its purchase screen with
 * request code 1001. When setup is started with checkPurchases, the connection instead reports to
 * finishedListener whether any purchase exists, then unbinds; otherwise close unbinds it.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

class BillingManager {
    /**
     * Null until onServiceConnected runs and again after a disconnect; buyItem and
     * hasPurchasedPremium call through it.
     */
    private IInAppBillingService billingService;

    private ServiceConnection serviceConnection;

    private String developerPayload;

    private Activity activity;

    /**
     * Called from onServiceConnected when setup was started with checkPurchases true, so it must
     * be assigned before binding completes.
     */
    IABFinishedListener finishedListener;

    BillingManager(Activity activity) {
        this.activity = activity;
        developerPayload = "";
    }

    /**
     * The details query asks only for the given id, and the loop starts the purchase only for a
     * returned entry whose productId equals sku. Any exception in the query, JSON parsing or
     * launch is caught and printed, so the caller gets nothing back; the outcome arrives in the
     * activity's onActivityResult.
     */
    void buyItem(String sku) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        Bundle skuBundle = new Bundle();
        skuBundle.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Query details of the items available for purchase
            Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", skuBundle);
            int response = skuDetails.getInt("RESPONSE_CODE");

            // A RESPONSE_CODE of 0 means success in this billing API; any other code ends the call
            // without further action.
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    // For each available item
                    for (String currentResponse : responseList) {
                        // Get JSONObject from string
                        JSONObject object = new JSONObject(currentResponse);
                        // Get the item's product ID
                        String responseSku = object.getString("productId");

                        // Start the purchase flow if it's equal to the requested sku
                        if (responseSku.equals(sku)) {
                            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), sku, "inapp", developerPayload);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                            if (pendingIntent != null) {
                                // Request code 1001 is the one BillingActivity.onActivityResult
                                // checks.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With checkPurchases true the manager reports once and unbinds right after connecting; with
     * false it stays bound until close is called.
     */
    void setupServiceConnection(final boolean checkPurchases){
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                if(checkPurchases) {
                    finishedListener.onSetupFinished(hasPurchasedPremium(billingService));
                    BillingManager.this.close();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true when the owned-item list has at least one entry, whatever its id; a non-zero
     * response or any exception gives false.
     */
    private boolean hasPurchasedPremium(IInAppBillingService billingService){
        boolean result = false;
        try {
            // Request the purchases
            Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", developerPayload);
            // Check if user has purchased any items
            if (ownedItems.getInt("RESPONSE_CODE") == 0) {

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (ownedSkus != null && ownedSkus.size() > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unbinds only once setupServiceConnection has created a connection.
     */
    void close(){
        if(serviceConnection != null){
            activity.unbindService(serviceConnection);
        }
    }
}
