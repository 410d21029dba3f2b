// Stands in for the store's billing client, which is not served here. Written from this app's
// callers only (BillingManager). It answers unpaid: its catalogue gives each sku id a title and a
// price made from the number of days in the id, a purchase answers response code 1 (nothing was
// bought) and the history is empty. Only a test's own call to answerPaid(true) makes a purchase
// answer 0 and show in the history. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class StoreClient {

    public interface Listener {
        void onConnected();
        void onDetails(List<j> details);
        void onPurchase(String skuId, int responseCode);
        void onHistory(List<h> purchases);
    }

    private static boolean paid;
    private static final List<h> history = new ArrayList<h>();

    // For tests only: no app or start code calls it. Empties the history.
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
        history.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    public StoreClient(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        handler.post(new Runnable() {
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void queryDetails(List<String> skuIds) {
        final List<j> details = new ArrayList<j>();
        for (String skuId : skuIds) {
            int days = Integer.parseInt(skuId.replaceAll("\\D", ""));
            details.add(new j(skuId, days + " Days", "€" + (days - 1) + ".99"));
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onDetails(details);
            }
        });
    }

    // The store's purchase screen: unpaid, a toast says that nothing was bought.
    public void launchPurchaseFlow(Activity activity, final String skuId) {
        if (paid) {
            history.add(new h(skuId, System.currentTimeMillis()));
        } else {
            Toast.makeText(activity, "Store not available: nothing was bought", Toast.LENGTH_SHORT).show();
        }
        final int responseCode = paid ? 0 : 1;
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchase(skuId, responseCode);
            }
        });
    }

    public void queryHistory() {
        final List<h> purchases = new ArrayList<h>(history);
        handler.post(new Runnable() {
            public void run() {
                listener.onHistory(purchases);
            }
        });
    }

    // Ends the connection: answers not yet delivered are dropped.
    public void end() {
        handler.removeCallbacksAndMessages(null);
    }
}
