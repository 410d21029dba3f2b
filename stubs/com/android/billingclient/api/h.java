// Stands in for the store's purchase record of the billing client, which is not served here.
// Written from this app's callers only.
package com.android.billingclient.api;

public class h {

    private final String skuId;
    private final long purchaseTime;

    public h(String skuId, long purchaseTime) {
        this.skuId = skuId;
        this.purchaseTime = purchaseTime;
    }

    // The sku id
    public String a() {
        return skuId;
    }

    // The purchase time, in System.currentTimeMillis() terms
    public long b() {
        return purchaseTime;
    }
}
