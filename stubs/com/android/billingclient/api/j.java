// Stands in for the store's product details of the billing client, which is not served here.
// Written from this app's callers only.
package com.android.billingclient.api;

public class j {

    private final String skuId;
    private final String title;
    private final String price;

    public j(String skuId, String title, String price) {
        this.skuId = skuId;
        this.title = title;
        this.price = price;
    }

    // The sku id
    public String a() {
        return skuId;
    }

    // The title
    public String b() {
        return title;
    }

    // The price, with its currency
    public String c() {
        return price;
    }
}
