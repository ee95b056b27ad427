/*
 * Drives the Play Billing client for callers that hand in JsRequest objects and later read their
 * results. Product queries cache their SkuDetails list. A purchase looks up its details in that
 * cache, launches the billing flow, and keeps the request in purchaseUpdateResult.
 * purchasesUpdatedListener then validates each bought item with the backend through
 * ConnectBackendTask, consumes validated items, and writes the outcome into that stored request.
 * The billing client is created lazily and shared by all methods. StartBillingClientConnection is
 * meant to wrap each action, and getAvailableProducts must have completed before
 * performPurchaseById can find a product.
 */
package mobi.talnora;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BillingManager {
    private Activity activity;
    private JsRequest purchaseUpdateResult;

    /**
     * The player id is kept through Utils under the key "playerId" because purchase callbacks
     * carry no player id. handlePurchasedPurchase reads it back when it sends an item for
     * validation.
     */
    private void setPlayerId(int _playerId) {
        String playerId = Integer.toString(_playerId);
        Utils.WriteValueStrings("playerId", playerId);
    }

    private String getPlayerId() {
        return Utils.ReadValueStrings("playerId");
    }

    public BillingManager(Activity _activity) {
        activity = _activity;
    }

    /**
     * Validates only the first sku of the purchase, blocking for up to 10 seconds while
     * ConnectBackendTask runs. Returns null when the backend answers with result "OK" and
     * consumption has started, because the consume callback then reports the outcome. Otherwise it
     * returns the JSON to report. If requestValidation gave null, or the reply has no "result"
     * key, the getString call throws, and the ERROR_PARSE JSON is returned.
     */
    private JSONObject handlePurchasedPurchase(Purchase item) {
        JSONObject result = new JSONObject();
        String sku = item.getSkus().get(0);
        String purchaseToken = item.getPurchaseToken();
        String playerId = getPlayerId();
        ConnectBackendTask connectBackendTask = new ConnectBackendTask();
        String[] params = new String[]{sku, purchaseToken, playerId};
        try {
            // get blocks the calling thread. A timeout, an interrupt or a task failure all fall
            // into the catch below.
            result  = connectBackendTask.execute(params)
                    .get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            result =  Utils.ResponseJsonObject.getJsonByResponseInfo(
                    "ERROR",
                    "Error on recieve response from ConnectBackendTask. " + e.getMessage(),
                    Utils.ResultCode.ERROR_CONNECT_TO_BACKEND);
        }

        try {
            String resultStatus = result.getString("result");
            if (resultStatus.equals("OK")) {
                handlePurchase(item, result);
                return null;
            }
            return result;
        } catch (Exception e) {
            result =  Utils.ResponseJsonObject.getJsonByResponseInfo(
                    "ERROR",
                    "Billing Manager Error. Parse result from server to JSON object. " + e.getMessage(),
                    Utils.ResultCode.ERROR_PARSE);
            return result;
        }
    }

    /**
     * Does nothing unless a purchase request is pending. Marks the JSON with
     * onPurchasesUpdatedResult=true and stores it as that request's result. If the put fails, the
     * request is marked failed instead. The field is not cleared here, so a later update writes
     * into the same request.
     */
    private void assemblingReturnJson(JSONObject result) {
        if (purchaseUpdateResult == null)
            return;
        try {
            result.put("onPurchasesUpdatedResult", true);
            purchaseUpdateResult.setResult(result);
        } catch (JSONException e){
            purchaseUpdateResult.setFailed();
        }
    }

    /**
     * Consumes the purchase by its token, which lets the same in-app product be bought again. On
     * OK, the backend's JSON passed in is reported. Any other code is reported as
     * ERROR_HANDLE_PURCHASE with that code in the message.
     */
    private void handlePurchase(final Purchase purchase, final JSONObject jsonResult) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                int codeResult = result.getResponseCode();
                if (codeResult == BillingClient.BillingResponseCode.OK)
                    assemblingReturnJson(jsonResult);
                else {
                    JSONObject errorResult = Utils.ResponseJsonObject.getJsonByResponseInfo(
                            "ERROR",
                            String.format("Handle purchase error. codeResult: %s", codeResult),
                            Utils.ResultCode.ERROR_HANDLE_PURCHASE);
                    assemblingReturnJson(errorResult);
                }
            }
        };
        getBillingClient().consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * For an OK result with a list, each item is handled in turn and the last value assigned is
     * reported. A null from handlePurchasedPurchase returns at once, because consumption will
     * report on its own. For example, [PENDING, PURCHASED and validated] reports nothing here,
     * while [PURCHASED and rejected, PENDING] reports the pending JSON. An OK result with an empty
     * list reports an empty object. An OK result with a null list falls to the final else branch
     * and is reported as an error.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            JSONObject handlePurchasedPurchaseResult = new JSONObject();
            int codeResult = result.getResponseCode();
            if (codeResult == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase item : list) {
                    int purchaseState = item.getPurchaseState();
                    if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchasedPurchaseResult = handlePurchasedPurchase(item);
                        if (handlePurchasedPurchaseResult == null)
                            return;
                    }
                    else if (purchaseState == Purchase.PurchaseState.PENDING) {
                        handlePurchasedPurchaseResult =  Utils.ResponseJsonObject.getJsonByResponseInfo("OK",
                                "Pending of transaction",
                                Utils.ResultCode.PENDING_TRANSACTION);
                    }
                }
            }
            else if (codeResult == BillingClient.BillingResponseCode.USER_CANCELED) {
                handlePurchasedPurchaseResult =  Utils.ResponseJsonObject.getJsonByResponseInfo("OK",
                        "Player cancelled billing pay flow",
                        Utils.ResultCode.USER_CANCELED_PAY);
            } else if (codeResult == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                handlePurchasedPurchaseResult =  Utils.ResponseJsonObject.getJsonByResponseInfo("ERROR",
                        "Item olready owned",
                        Utils.ResultCode.ITEM_ALREADY_OWNED);
            } else {
                handlePurchasedPurchaseResult =  Utils.ResponseJsonObject.getJsonByResponseInfo("ERROR",
                        String.format("BilingClient.BillingResponseCode returned error. codeResult: %s", codeResult),
                        Utils.ResultCode.ERROR_REQUEST_PURCHASE);
            }
            assemblingReturnJson(handlePurchasedPurchaseResult);
        }
    };

    private BillingClient _billingClient;

    /**
     * Creates a single client per manager, bound to the activity and to purchasesUpdatedListener.
     * enablePendingPurchases lets PENDING purchases reach that listener.
     */
    private BillingClient getBillingClient(){
            if (_billingClient == null){
                _billingClient = BillingClient.newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            }
            return _billingClient;
    }

    private List<SkuDetails> _skuDetailsList;

    /**
     * isAvailable is always true for any product the query returned. A failed put is swallowed, so
     * the object may be only partly filled.
     */
    private JSONObject buildProductInfoJSON(SkuDetails productDetails){
        JSONObject productJSON = new JSONObject();
        try {
            productJSON.put("id", productDetails.getSku());
            productJSON.put("isAvailable",true);
            productJSON.put("price", productDetails.getPrice());
            productJSON.put("description", productDetails.getDescription());
            String title = productDetails.getTitle();
            // Strip the "(app name)" suffix Google Play appends to titles
            int suffixStart = title.indexOf('(');
            // Cuts at the first '(' anywhere in the title. For example, "Gold Pack (My Game)"
            // becomes "Gold Pack", and "Pack (x2) (My Game)" becomes "Pack".
            if (suffixStart >= 0)
                title = title.substring(0, suffixStart).trim();
            productJSON.put("title", title);
        } catch (JSONException e) {}
        return productJSON;
    }

    /**
     * Queries in-app product details for the given ids. It answers the request with {"products":
     * [...]}, ordered by Utils.PriceComparator, and an empty array when no product matches.
     */
    private void getAvailableProductsInternal(final JsRequest request, String[] arrProductId) {
        List<String> skuList = Arrays.asList(arrProductId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        BillingClient billingClient = getBillingClient();
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                JSONObject returnJson = new JSONObject();
                JSONArray arrResult = new JSONArray();
                int responseCode = result.getResponseCode();
                Collections.sort(skuDetailsList, new Utils.PriceComparator());

                for (int i = 0; i < skuDetailsList.size(); ++i) {
                    SkuDetails details = skuDetailsList.get(i);
                    JSONObject productInfoJSON = buildProductInfoJSON(details);
                    arrResult.put(productInfoJSON);
                }

                // Each response replaces the cache that getSkuDetailsById searches, so purchases
                // can only use products from the latest query.
                _skuDetailsList = skuDetailsList;

                try {
                    returnJson.put("products", arrResult);
                    request.setResult(returnJson);
                } catch (JSONException e){
                    request.setFailed();
                }
            }
        };
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    /**
     * Runs onReadyStart at once if the client is ready, otherwise only after a successful setup. A
     * failed setup marks the request failed. A later disconnect stores an
     * ERROR_DISCONNECT_FROM_GOOGLE JSON as its result. request may be null.
     */
    public void StartBillingClientConnection(final Runnable onReadyStart, final JsRequest request){
        BillingClient billingClient = getBillingClient();
        if (billingClient.isReady())
            onReadyStart.run();
        else billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int resultCode = billingResult.getResponseCode();
                if (resultCode == BillingClient.BillingResponseCode.OK)
                    onReadyStart.run();
                else {
                    JSONObject jsonResult = Utils.ResponseJsonObject.getJsonByResponseInfo("ERROR",
                            "BillingServiceDisconnected. Error in onBillingSetupFinished",
                            Utils.ResultCode.ERROR_DISCONNECT_FROM_GOOGLE);
                    if (request != null)
                        request.setFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                JSONObject jsonResult = Utils.ResponseJsonObject.getJsonByResponseInfo("ERROR",
                        "BillingServiceDisconnected. Lost connect from Google",
                        Utils.ResultCode.ERROR_DISCONNECT_FROM_GOOGLE);
                if (request != null)
                    request.setResult(jsonResult);
            }
        });
    }

    /**
     * Does a linear search of the cached details by exact sku and returns null if none matches.
     */
    public SkuDetails getSkuDetailsById(String sku){
        for (SkuDetails skuDetails : _skuDetailsList){
            if (skuDetails.getSku().equals(sku))
                return skuDetails;
        }
        return null;
    }
    /**
     * Re-validates and consumes every owned in-app purchase that is in the PURCHASED state.
     * PENDING items are skipped. The value returned by handlePurchasedPurchase is dropped here,
     * but a completed consume still reports through assemblingReturnJson to any stored purchase
     * request.
     */
    public void checkingPendingPurchases()
    {
        BillingClient billingClient = getBillingClient();
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase item : list) {
                    int purchaseState = item.getPurchaseState();
                    if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchasedPurchase(item);
                    }
                }
            }
        });
    }

    public void getAvailableProducts(
            JsRequest request,
            String[] arrProductId) {
        getAvailableProductsInternal(request, arrProductId);
    }

    /**
     * The player id is saved before anything else, so validation of this purchase sends it. An
     * unknown skuId returns silently and leaves the request pending. The outcome of the flow
     * arrives later through purchasesUpdatedListener, which writes into the request stored at the
     * end.
     */
    public void performPurchaseById(JsRequest request, final String skuId, final int playerId)
    {
        //If we will have several connections with theone player_id this can be brocken
        //so we must to pause the service that we don't handle purchases with incorrect player_id
        setPlayerId(playerId);
        BillingClient billingClient = getBillingClient();
        SkuDetails skuDetails = getSkuDetailsById(skuId);
        if (skuDetails == null)
            return;
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);

        purchaseUpdateResult = request;
    }
}
