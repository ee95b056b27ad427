/*
 * Hosts a WebView that loads the backend URL and hands this activity to the page as its JavaScript
 * bridge. Each billing call from the page stores a new JsRequest under its uuid and returns that
 * uuid at once. The billing work goes to BillingManager.StartBillingClientConnection on the UI
 * thread, and the page then polls getResult with the uuid. At start a separate connection runs
 * checkingPendingPurchases when it is ready.
 */
package mobi.talnora;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {
    // The name under which the page finds the bridge's @JavascriptInterface methods
    static final String bridgeName = "AndroidBridge";
    private final Map<String, JsRequest> requests = new ConcurrentHashMap<>();
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes first so that Utils' preference reads and writes, which rely on the stored
        // context, work for everything created after it.
        Utils.setContext(this);
        billingManager = new BillingManager(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl, since WebView injects a bridge object only when a page loads.
        webView.addJavascriptInterface(this, bridgeName);
        webView.loadUrl(Utils.getUrlBackend());
        setContentView(webView);

        billingManager.StartBillingClientConnection(new Runnable() {
            @Override
            public void run() {
                billingManager.checkingPendingPurchases();
            }
        }, null);
    }

    private String startBillingRequest(final JsRequest request, final Runnable onReadyStart) {
        // Stored before the work is posted, so a getResult issued right after the uuid comes back
        // already finds the request.
        requests.put(request.getUuid(), request);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingManager.StartBillingClientConnection(onReadyStart, request);
            }
        });
        return request.getUuid();
    }

    // productIds: the ids separated by commas
    @JavascriptInterface
    public String getAvailableProducts(final String productIds) {
        final JsRequest request = new JsRequest();
        return startBillingRequest(request, new Runnable() {
            @Override
            public void run() {
                billingManager.getAvailableProducts(request, productIds.split(","));
            }
        });
    }

    @JavascriptInterface
    public String performPurchaseById(final String skuId, final int playerId) {
        final JsRequest request = new JsRequest();
        return startBillingRequest(request, new Runnable() {
            @Override
            public void run() {
                billingManager.performPurchaseById(request, skuId, playerId);
            }
        });
    }

    @JavascriptInterface
    public String getResult(String uuid) {
        JsRequest request = requests.get(uuid);
        // A uuid that was never handed out gives undefinedResult rather than null.
        return request == null ? JsRequest.undefinedResult : request.getResult();
    }

    @JavascriptInterface
    public String sendAppsflyerId(String playerId, String appsflyerId) {
        return String.valueOf(BackendConnect.sendAppsflyerId(playerId, appsflyerId));
    }
}
