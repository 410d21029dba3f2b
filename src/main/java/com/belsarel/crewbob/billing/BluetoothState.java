package com.belsarel.crewbob.billing;

import android.content.Context;

import com.android.billingclient.api.h;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The package licence: the time packages (skuMap) and their states, kept in the "packages"
 * preferences. One crew device is free; a second may be added only while a package runs with
 * time left. At most one package runs at a time, and stopping the app pauses it.
 */
public class BluetoothState {

    // The number in each id is the package's length in days.
    public static final List<String> skuIds = Arrays.asList("package_3_days", "package_7_days", "package_30_days");

    private static BluetoothState instance;

    // Sku id -> package, in the order of skuIds
    public final Map<String, Sku> skuMap = new LinkedHashMap<String, Sku>();

    public static BluetoothState getInstance() {
        if (instance == null) {
            instance = new BluetoothState();
        }
        return instance;
    }

    private BluetoothState() {
        for (String skuId : skuIds) {
            skuMap.put(skuId, new Sku(skuId));
        }
    }

    // Loads the state of every package again from the preferences.
    public void initialize(Context context) {
        for (Sku sku : skuMap.values()) {
            sku.load(context.getSharedPreferences("packages", Context.MODE_PRIVATE));
        }
    }

    // The licence check: true only while a package runs with time left.
    public boolean isEnabled() {
        for (Sku sku : skuMap.values()) {
            if (sku.getState() == 3) {
                return true;
            }
        }
        return false;
    }

    public void onPurchased(String skuId) {
        skuMap.get(skuId).buy(System.currentTimeMillis());
    }

    // A purchase from the store's history counts only for a package not bought now and only when
    // newer than the package's last purchase, so a used-up package stays used up.
    public void addPurchase(h purchase) {
        Sku sku = skuMap.get(purchase.a());
        if (sku != null && sku.getState() == 0 && purchase.b() > sku.purchaseTime) {
            sku.buy(purchase.b());
        }
    }

    // Runs a bought or paused package; a package running before pauses.
    public void activate(String skuId) {
        Sku sku = skuMap.get(skuId);
        if (sku.getState() == 1 || sku.getState() == 2) {
            pause();
            sku.activate();
        }
    }

    // The app stops: the running package pauses and keeps its time left.
    public void pause() {
        for (Sku sku : skuMap.values()) {
            if (sku.getState() == 3) {
                sku.pause();
            }
        }
    }
}
