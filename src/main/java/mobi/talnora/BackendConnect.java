/*
 * Sends form-encoded POST requests to two backend endpoints whose URLs are built from
 * Utils.getUrlBackend(), and turns each reply into a JSONObject. Both public methods follow the
 * same path: setConnectToBackend opens the connection, the parameters are written as the request
 * body, and the status code chooses the outcome. A 200 reply has its body read by readFromBackend
 * and parsed by Utils.stringToJsonObject. Any other status, or any exception, gives an error JSON
 * built by Utils.ResponseJsonObject. Each call uses its own connection and disconnects it in
 * finally, so no state is shared between calls.
 */
package mobi.talnora;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BackendConnect {
    /**
     * Both URLs are built once, when the class is initialized, so Utils.getUrlBackend() must
     * already return the right base by the time this class is first used.
     */
    private static String urlCheckToken = Utils.getUrlBackend() + "/bank/androidapp/checktoken";
    private static String urlSetAppsflyerId = Utils.getUrlBackend() + "/bank/androidapp/setappsflyerid";

    /**
     * Returns an opened but not yet connected connection with output enabled, which is needed
     * before a request body can be written. Any exception, such as a malformed URL, yields null,
     * and both callers then return null without sending anything.
     */
    private static HttpURLConnection setConnectToBackend(String backendMethodUrl)
    {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(backendMethodUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            return conn;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends playerId and appsflyerId together with a signature. Returns the parsed reply on HTTP
     * 200, an ERROR_CONNECT_TO_BACKEND JSON otherwise, or null if no connection could be opened.
     */
    public static JSONObject sendAppsflyerId(String playerId, String appsflyerId) {

        HttpURLConnection conn = setConnectToBackend(urlSetAppsflyerId);
        if (conn == null)
            return null;

        // The signature input is playerId, then appsflyerId, then Utils.getSecretKey(),
        // concatenated in that order. Reordering the parts changes sig.
        String sig = Utils.md5(playerId + appsflyerId + Utils.getSecretKey());
        // For example, playerId "42" and appsflyerId "abc" give the body
        // "playerId=42&appsflyerId=abc&sig=" followed by the digest.
        String parameters = String.format("playerId=%s&appsflyerId=%s&sig=%s",
                playerId,
                appsflyerId,
                sig);
        JSONObject result = new JSONObject();
        int codeResult = 0;
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
            conn.getOutputStream().write(parameters.getBytes("UTF-8"));
            conn.connect();
            // getResponseCode waits for the status line. For example, a 500 reply leads to an
            // error JSON whose message ends in "Code 500".
            codeResult = conn.getResponseCode();
            if (codeResult == HttpURLConnection.HTTP_OK) {
                return Utils.stringToJsonObject(readFromBackend(conn));
            } else {
                result = Utils.ResponseJsonObject.getJsonByResponseInfo(
                        "ERROR",
                        String.format("response from magi server. Code %s", codeResult),
                        Utils.ResultCode.ERROR_CONNECT_TO_BACKEND);
                return result;
            }
        } catch (Exception e) {
            result = Utils.ResponseJsonObject.getJsonByResponseInfo(
                    "ERROR",
                    String.format("calling magi server exception. Message %s", e.getMessage()),
                    Utils.ResultCode.ERROR_CONNECT_TO_BACKEND);
            return result;
        } finally {
            // This runs on every path after the null check, after the return value has been
            // computed.
            conn.disconnect();
        }
    }

    /**
     * Uses the same request and reply handling as sendAppsflyerId, but sends no signature. The sku
     * is sent under the key productId. ConnectBackendTask calls this on a background thread.
     */
    public static JSONObject requestValidation(String sku, String purchaseToken, String playerId) {
        HttpURLConnection conn = setConnectToBackend(urlCheckToken);
        if (conn == null)
            return null;

        String parameters = String.format("productId=%s&purchaseToken=%s&playerId=%s",
                sku,
                purchaseToken,
                playerId);
        JSONObject result = new JSONObject();
        int codeResult = 0;
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
            conn.getOutputStream().write(parameters.getBytes("UTF-8"));
            conn.connect();
            codeResult = conn.getResponseCode();
            if (codeResult == HttpURLConnection.HTTP_OK) {
                return Utils.stringToJsonObject(readFromBackend(conn));
            } else {
                result = Utils.ResponseJsonObject.getJsonByResponseInfo(
                        "ERROR",
                        String.format("response from magi server. Code %s", codeResult),
                        Utils.ResultCode.ERROR_CONNECT_TO_BACKEND);
                return result;
            }
        } catch (Exception e) {
            result = Utils.ResponseJsonObject.getJsonByResponseInfo(
                    "ERROR",
                    String.format("calling magi server exception. Message %s", e.getMessage()),
                    Utils.ResultCode.ERROR_CONNECT_TO_BACKEND);
            return result;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Appends the line separator after every line, including the last one, so a two-line body
     * comes back as both lines each followed by a separator. Any read failure returns null instead
     * of a partial body.
     */
    private static String readFromBackend(HttpURLConnection conn) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line).append(System.getProperty("line.separator"));
            }
            return response.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
