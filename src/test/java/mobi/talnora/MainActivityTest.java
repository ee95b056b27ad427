/*
 * Bridge calls only queue work on the main looper and return a uuid, so each helper idles that
 * looper before reading getResult; otherwise the answer stays pending. The backend is a separate
 * BackendStub process started once per class on the port of Utils.getUrlBackend and given the same
 * secret key. The stubbed BillingClient keeps purchases in a static list, and each test that buys
 * uses an SKU no other test buys. setNextPurchaseState arms only the next purchase flow, after
 * which flows answer unpaid again.
 */
package mobi.talnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// Plays the page's part through the bridge, with the billing stand-in and the backend stand-in
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the BackendStub output; the recovery test reads it to see which purchase was credited.
     */
    private static final File backendLog = new File("target/backend-stand-in.log");
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        int port = new URL(Utils.getUrlBackend()).getPort();
        // Launched as a single source file with the running JDK, and given the same secret key so
        // the signatures of sendAppsflyerId match.
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/BackendStub.java", Integer.toString(port), Utils.getSecretKey())
                .redirectErrorStream(true).redirectOutput(Redirect.to(backendLog)).start();
        // Tries to connect every 100 ms; the attempt with tries == 300, the 301st, rethrows its
        // error, so startup gets about 30 seconds.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                // Accepting a connection proves the server listens; try-with-resources closes the
                // probe socket at once.
                return;
            } catch (Exception e) {
                if (tries == 300)
                    throw e;
            }
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // Waiting for exit frees the port before the recovery test starts a new process on it.
        backend.waitFor();
    }

    private static MainActivity startPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ShadowWebView webView = shadowOf((WebView) content.getChildAt(0));
        assertEquals(Utils.getUrlBackend(), webView.getLastLoadedUrl());
        // Runs the callbacks that the billing connection opened in onCreate posted, so that
        // start-up work is done before any bridge call.
        shadowOf(Looper.getMainLooper()).idle();
        // Fetching the object registered under bridgeName checks that the activity itself is the
        // bridge.
        return (MainActivity) webView.getJavascriptInterface(MainActivity.bridgeName);
    }

    private static JSONObject result(MainActivity page, String uuid) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(page.getResult(uuid));
    }

    private static MainActivity startPageWithProducts() throws Exception {
        MainActivity page = startPage();
        // Runs the product query to completion before any purchase is made on this page.
        result(page, page.getAvailableProducts("gems_100,gems_500,gold_chest,vip_pass"));
        return page;
    }

    private static int buy(MainActivity page, String sku, int playerId) throws Exception {
        JSONObject result = result(page, page.performPurchaseById(sku, playerId));
        // Checks that the answer came from the purchase-updated path before returning its code.
        assertTrue(result.getBoolean("onPurchasesUpdatedResult"));
        return result.getInt("code");
    }

    @Test
    public void productsAreListedCheapestFirstWithoutAppNameAndUnsoldIds() throws Exception {
        MainActivity page = startPage();
        String uuid = page.getAvailableProducts("vip_pass,gems_500,not_sold,gems_100");
        // Read before idling, the request is still pending because nothing posted has run yet.
        assertEquals("pending", new JSONObject(page.getResult(uuid)).getString("state"));
        JSONObject result = result(page, uuid);
        assertEquals("ready", result.getString("state"));
        JSONArray products = result.getJSONArray("products");
        String ids = "";
        for (int i = 0; i < products.length(); i++)
            ids += products.getJSONObject(i).getString("id") + " ";
        // not_sold is dropped, and the rest come back sorted by price, not in the order asked for.
        assertEquals("gems_100 gems_500 vip_pass ", ids);
        JSONObject cheapest = products.getJSONObject(0);
        assertEquals("100 Gems", cheapest.getString("title"));
        assertEquals("$0.99", cheapest.getString("price"));
        assertTrue(cheapest.getBoolean("isAvailable"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        // Nothing armed, so the flow answers unpaid, which the bridge reports as USER_CANCELED_PAY
        // (6).
        assertEquals(Utils.ResultCode.USER_CANCELED_PAY, buy(startPageWithProducts(), "gems_100", 42));
    }

    @Test
    public void paidPurchaseCreditedByBackendIsConsumed() throws Exception {
        MainActivity page = startPageWithProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        JSONObject result = result(page, page.performPurchaseById("gold_chest", 42));
        assertEquals("OK", result.getString("result"));
        assertEquals("42", result.getString("playerId"));
        assertEquals("gold_chest", result.getString("productId"));
        assertTrue(result.getBoolean("onPurchasesUpdatedResult"));
        // consumed: it can be bought again
        assertEquals(Utils.ResultCode.USER_CANCELED_PAY, buy(page, "gold_chest", 42));
    }

    @Test
    public void paidPurchaseUncheckedWhileBackendIsDownStaysOwnedAndIsRecoveredAtNextStart() throws Exception {
        MainActivity page = startPageWithProducts();
        // With the backend down, the credit check for the paid purchase cannot succeed.
        stopBackend();
        try {
            BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
            JSONObject result = result(page, page.performPurchaseById("gems_500", 7));
            assertEquals("ERROR", result.getString("result"));
            assertEquals(Utils.ResultCode.ERROR_CONNECT_TO_BACKEND, result.getInt("code"));
            // The unconsumed purchase is still held, so a second flow gives ITEM_ALREADY_OWNED
            // (7).
            assertEquals(Utils.ResultCode.ITEM_ALREADY_OWNED, buy(page, "gems_500", 7));
        } finally {
            // In finally so that later tests still have a backend if an assertion fails.
            startBackend();
        }
        // The new activity's start-up pending-purchase check sends the held gems_500 to the
        // backend, the log shows it credited to player 7, and a later flow is cancelled rather
        // than owned, so the purchase was consumed.
        page = startPageWithProducts();
        String log = new String(Files.readAllBytes(backendLog.toPath()), "UTF-8");
        assertTrue(log, log.contains("\"playerId\":\"7\",\"productId\":\"gems_500\""));
        assertEquals(Utils.ResultCode.USER_CANCELED_PAY, buy(page, "gems_500", 7));
    }

    @Test
    public void pendingPaymentIsReported() throws Exception {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        // A pending state gives PENDING_TRANSACTION (5) rather than a credit.
        assertEquals(Utils.ResultCode.PENDING_TRANSACTION, buy(startPageWithProducts(), "vip_pass", 42));
    }

    @Test
    public void unknownRequestIdIsUndefined() {
        assertEquals(JsRequest.undefinedResult, startPage().getResult("never-given"));
    }

    @Test
    public void appsflyerIdIsAcceptedByBackend() throws Exception {
        // Synchronous: the returned text is the backend's JSON, whose appsflyerId echoes the one
        // sent.
        JSONObject answer = new JSONObject(startPage().sendAppsflyerId("42", "af-123"));
        assertEquals("OK", answer.getString("result"));
        assertEquals("af-123", answer.getString("appsflyerId"));
    }
}
