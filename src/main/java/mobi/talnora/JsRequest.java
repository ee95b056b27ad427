/*
 * Holds the outcome of one asynchronous request as a JSON string with a random UUID. getResult
 * returns the pending state until setResult or setFailed runs, and each later call overwrites the
 * stored result.
 */
package mobi.talnora;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JsRequest {
    public static final String undefinedResult = "{ \"state\": \"undefined\" }";
    private static final String pendingResult =  "{ \"state\": \"pending\" }";
    private static final String failedResult = "{ \"state\": \"failed\" }";
    private String result;
    private String uuid;

    public JsRequest()
    {
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid(){
        return uuid;
    }

    public boolean isReady(){
        return result != null;
    }

    public void setFailed(){
        result = failedResult;
    }

    /**
     * Adds "state": "ready" to the object passed in, changing the caller's object, then stores its
     * serialized text.
     */
    public void setResult(JSONObject result){
        try {
            result.put("state", "ready");
        }
        catch (JSONException ignore){
        }
        this.result = result.toString();
    }

    public String getResult(){
        return isReady() ?
                result :
                pendingResult;
    }
}
