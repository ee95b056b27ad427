// Play Billing stand-in (the store can't be reached here): see BillingClient.
package com.android.billingclient.api;

// One line of catalog.tsv: sku, price, price in micros, title, description (tab-separated)
public class SkuDetails {
    private final String[] fields;

    SkuDetails(String catalogLine) {
        fields = catalogLine.split("\t");
    }

    public String getSku() {
        return fields[0];
    }

    public String getPrice() {
        return fields[1];
    }

    public long getPriceAmountMicros() {
        return Long.parseLong(fields[2]);
    }

    public String getTitle() {
        return fields[3];
    }

    public String getDescription() {
        return fields[4];
    }
}
