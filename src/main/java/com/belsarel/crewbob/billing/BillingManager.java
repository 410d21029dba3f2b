package com.belsarel.crewbob.billing;

import android.app.Activity;

import com.android.billingclient.api.StoreClient;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;

import java.util.List;

/**
 * Connects to the store, then loads the store's details of the given skus and the purchase
 * history, and runs purchases. Answers come to the callback on the main thread, none after
 * destroy().
 */
public class BillingManager {

    public interface PurchaseCallback {
        // The store's details (title, price) of the skus
        void onPurchasesUpdated(List<j> purchaseList);

        // Response code 0: bought. Any other code: nothing was bought.
        void onPurchaseResult(String sku, int responseCode);

        void onHistoryLoaded(List<h> purchaseList);
    }

    private StoreClient client;

    public BillingManager(Activity activity, final List<String> skuIds, final PurchaseCallback callback) {
        client = new StoreClient(new StoreClient.Listener() {
            @Override
            public void onConnected() {
                client.queryDetails(skuIds);
                client.queryHistory();
            }

            @Override
            public void onDetails(List<j> details) {
                callback.onPurchasesUpdated(details);
            }

            @Override
            public void onPurchase(String skuId, int responseCode) {
                callback.onPurchaseResult(skuId, responseCode);
            }

            @Override
            public void onHistory(List<h> purchases) {
                callback.onHistoryLoaded(purchases);
            }
        });
        client.connect();
    }

    // The type ("inapp") is the only kind of product here.
    public void launchPurchaseFlow(String skuId, String type, Activity activity) {
        client.launchPurchaseFlow(activity, skuId);
    }

    public void destroy() {
        client.end();
    }
}
