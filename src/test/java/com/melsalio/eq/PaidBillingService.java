/*
 * Billing service for tests. It answers a purchase query with the "premium" item when built as
 * owning it, and a buy request with code 0 and a pending intent. It counts purchase queries and
 * records the item asked for, so tests can check how often and for what the app asked.
 */
package com.melsalio.eq;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** Test stand-in for the Play billing service of a user who owns "premium", or may buy it. */
class PaidBillingService extends UnpaidBillingService {

    private final boolean ownsPremium;
    int purchaseQueries;
    String skuAskedToBuy;

    PaidBillingService(boolean ownsPremium) {
        this.ownsPremium = ownsPremium;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        purchaseQueries++;
        Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
        if (ownsPremium) {
            // A fresh ArrayList is needed because the bundle takes only an ArrayList, and
            // singletonList does not return one.
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList("premium")));
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        skuAskedToBuy = sku;
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
