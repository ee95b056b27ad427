// Play Billing stand-in (the store can't be reached here): see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    /**
     * Play also defines UNSPECIFIED_STATE as 0, which this stub leaves out.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;

    Purchase(String sku, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
