/*
 * Gathers static helpers used across the app: the backend address and signing key, an MD5 hex
 * digest, JSON building and parsing, string storage in a private SharedPreferences file, the
 * numeric result codes, and a price ordering for SKU details. The preference methods read the
 * static context, so setContext must run before either of them.
 */
package mobi.talnora;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {
    // The game's backend; here the backend stand-in of stubs/backend on this machine
    private static final String urlBackend = "http://localhost:8765";
    // Shared with the backend, signs sendAppsflyerId
    private static final String secretKey = "talnora-dev-secret";
    private static final String preferencesName = "talnora";
    /**
     * Null until setContext runs; the preference methods then throw NullPointerException.
     */
    private static Context context;

    public static void setContext(Context _context) {
        // The application context is kept, so the static field does not hold the activity.
        context = _context.getApplicationContext();
    }

    public static String getUrlBackend() {
        return urlBackend;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger(1, …) reads the digest as positive, and %032x pads with leading zeros: a
            // digest starting with byte 0x0a keeps all 32 hex digits instead of 31. Any exception
            // gives null.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject stringToJsonObject(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static void WriteValueStrings(String key, String value) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    public static String ReadValueStrings(String key) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .getString(key, null);
    }

    static class ResponseJsonObject {
        public static JSONObject getJsonByResponseInfo(String result, String message, int code) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
                json.put("message", message);
                json.put("code", code);
            } catch (JSONException ignore) {
            }
            return json;
        }
    }

    static class ResultCode {
        public static final int ERROR_CONNECT_TO_BACKEND = 1;
        public static final int ERROR_BACKGROUND_CONNECT_TASK = 2;
        public static final int ERROR_PARSE = 3;
        public static final int ERROR_HANDLE_PURCHASE = 4;
        public static final int PENDING_TRANSACTION = 5;
        public static final int USER_CANCELED_PAY = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ERROR_REQUEST_PURCHASE = 8;
        public static final int ERROR_DISCONNECT_FROM_GOOGLE = 9;
    }

    // Products cheapest first
    static class PriceComparator implements Comparator<SkuDetails> {
        @Override
        public int compare(SkuDetails first, SkuDetails second) {
            // Long.compare avoids the overflow that subtracting micros could cause; 990000 micros
            // ($0.99) sorts before any larger amount.
            return Long.compare(first.getPriceAmountMicros(), second.getPriceAmountMicros());
        }
    }
}
