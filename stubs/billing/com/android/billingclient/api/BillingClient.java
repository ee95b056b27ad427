// Stand-in for Play Billing's client: the store can't be reached here. It sells the products of
// catalog.tsv and keeps, for the whole process as the store does, the purchases paid (or pending)
// and not consumed. A purchase flow answers unpaid (USER_CANCELED) unless a test has called
// setNextPurchaseState. Each listener is called later on the main thread, as Play's client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalog = readCatalog();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int nextPurchaseState;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    // For tests only: the next purchase flow is paid (Purchase.PurchaseState.PURCHASED) or pending
    public static void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    private static Map<String, SkuDetails> readCatalog() {
        Map<String, SkuDetails> products = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalog.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                SkuDetails details = new SkuDetails(line);
                products.put(details.getSku(), details);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Billing stand-in: catalog.tsv unreadable", e);
        }
        return products;
    }

    /**
     * The context is ignored here; Play's newBuilder keeps it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases; Play's build throws
         * IllegalArgumentException in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds on the next main-looper turn and never calls onBillingServiceDisconnected,
     * whereas Play's connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (catalog.containsKey(sku))
                found.add(catalog.get(sku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * Shows no purchase screen and ignores the activity; setNextPurchaseState and the held
     * purchases decide the outcome, where Play lets the user decide.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        int responseCode = BillingResponseCode.USER_CANCELED;
        List<Purchase> bought = null;
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku))
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        if (responseCode != BillingResponseCode.ITEM_ALREADY_OWNED && nextPurchaseState != 0) {
            Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), nextPurchaseState);
            purchases.add(purchase);
            bought = new ArrayList<>();
            bought.add(purchase);
            responseCode = BillingResponseCode.OK;
        }
        nextPurchaseState = 0;
        final BillingResult result = new BillingResult(responseCode);
        final List<Purchase> updated = bought;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result, updated);
            }
        });
        return result;
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        Purchase consumed = null;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token))
                consumed = purchase;
        }
        final BillingResult result = new BillingResult(purchases.remove(consumed)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    /**
     * skuType is ignored and every held purchase is listed; Play lists only purchases of the
     * requested type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> owned = new ArrayList<>(purchases);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
            }
        });
    }
}
