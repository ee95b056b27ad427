/*
 * Runs BackendConnect.requestValidation on a background thread, taking its arguments in the order
 * sku, purchaseToken, playerId. Any exception becomes an ERROR_BACKGROUND_CONNECT_TASK JSON, while
 * a null result from the call is passed through unchanged to the caller of get.
 */
package mobi.talnora;

import android.os.AsyncTask;

import org.json.JSONObject;

class ConnectBackendTask extends AsyncTask<String, String, JSONObject> {

    ConnectBackendTask()
    {
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = new JSONObject();
        try {
            result = BackendConnect.requestValidation(
                    params[0],
                    params[1],
                    params[2]);
        } catch (Exception e) {
            result = Utils.ResponseJsonObject.getJsonByResponseInfo(
                    "ERROR",
                    String.format("doInBackground exception. Message %s ", e.getMessage()),
                    Utils.ResultCode.ERROR_BACKGROUND_CONNECT_TASK);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }
}
