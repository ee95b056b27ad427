/*
 * Prints what the page would receive for each bridge call, idling the main looper first so that
 * queued billing callbacks have produced a final answer.
 */
package mobi.talnora;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's example: starts MainActivity and calls its bridge as the page would, with
// -Dproducts=ids,… -Dsku=… -DplayerId=… -DappsflyerId=… ; needs the backend stand-in running.
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    private static String answer(MainActivity page, String uuid) {
        // Without this idle the printed answer would still be the pending one.
        shadowOf(Looper.getMainLooper()).idle();
        return page.getResult(uuid);
    }

    @Test
    public void playThePage() {
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // If -Dproducts is absent, null reaches getAvailableProducts and the split inside its
        // runnable fails when the looper idles.
        String products = page.getAvailableProducts(System.getProperty("products"));
        System.out.println("getAvailableProducts: " + answer(page, products));
        String purchase = page.performPurchaseById(System.getProperty("sku"),
                Integer.parseInt(System.getProperty("playerId")));
        System.out.println("performPurchaseById: " + answer(page, purchase));
        System.out.println("getResult(unknown id): " + page.getResult("unknown"));
        System.out.println("sendAppsflyerId: "
                + page.sendAppsflyerId(System.getProperty("playerId"), System.getProperty("appsflyerId")));
    }
}
