/*
 * Batches element state blocks per device into one JSON object and sends it as the POST body to
 * state/update/{locId}/{fromDevId}. Callers fill the batch with addBlockState, possibly starting
 * with preloadBlockDevice, before the request builds its URL. urlBuilder copies the batch into the
 * body and then clears it, so each request carries only what was added since the previous one.
 * Results and errors are only logged.
 */
package rogo.iot.module.rogocoreimpl.api.state;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

public abstract class ApiUpdateState extends RogoHttpPost {
    private final String TAG = "ApiUpdateState";

    String locId;
    String fromDevId;
    String userId;
    /**
     * Nested map from device id to element id to block fields, for example {"dev1":{"3":{"b0":"[1,
     * 2]"}}}.
     */
    JSONObject jsUpdate;

    public ApiUpdateState(String locId, String fromDevId, String userId) {
        this.locId = locId;
        this.fromDevId = fromDevId;
        this.userId = userId;
        jsUpdate = new JSONObject();
    }

    public void reset() {
        jsUpdate = new JSONObject();
    }

    /**
     * Clears the whole batch first, so any states already added for other devices are dropped, and
     * then leaves an empty object under deviceID.
     */
    public void preloadBlockDevice(String deviceID) {
        ILogR.D(TAG, "preloadBlockDevice", deviceID);
        try {
            reset();
            JSONObject jsonObjectDev = new JSONObject();
            jsUpdate.put(deviceID, jsonObjectDev);
        } catch (Exception e) {
            ILogR.D(TAG, "preloadBlockDevice", deviceID);
        }
    }

    /**
     * Creates the device object on first use; adding the same elementID again replaces that
     * element's earlier blocks. Any exception is only logged.
     */
    public void addBlockState(String deviceID, int elementID, IoTElmStateBlock elementStateBlock) {
        try {
            if (!jsUpdate.has(deviceID)) {
                jsUpdate.put(deviceID, new JSONObject());
            }
            JSONObject jsonObjectDev = jsUpdate.getJSONObject(deviceID);
            addBlockState(jsonObjectDev, elementID, elementStateBlock);
        } catch (Exception e) {
            ILogR.E(TAG, "addBlockState", e, deviceID);
        }
    }

    /**
     * Each non-null block array is stored as its Arrays.toString text, so a b0 of {1, 2} becomes
     * the string "[1, 2]" rather than a JSON array; null blocks are left out.
     */
    public void addBlockState(JSONObject jsonObjectDev, int elementID, IoTElmStateBlock elementStateBlock) {
        JSONObject jsonObjectElm = new JSONObject();
        try {
            if (elementStateBlock.getB0() != null) {
                jsonObjectElm.put("b0", Arrays.toString(elementStateBlock.getB0()));
            }
            if (elementStateBlock.getB1() != null) {
                jsonObjectElm.put("b1", Arrays.toString(elementStateBlock.getB1()));
            }
            if (elementStateBlock.getB2() != null) {
                jsonObjectElm.put("b2", Arrays.toString(elementStateBlock.getB2()));
            }
            if (elementStateBlock.getB3() != null) {
                jsonObjectElm.put("b3", Arrays.toString(elementStateBlock.getB3()));
            }
            if (elementStateBlock.getB4() != null) {
                jsonObjectElm.put("b4", Arrays.toString(elementStateBlock.getB4()));
            }
            if (elementStateBlock.getB5() != null) {
                jsonObjectElm.put("b5", Arrays.toString(elementStateBlock.getB5()));
            }
            if (elementStateBlock.getB6() != null) {
                jsonObjectElm.put("b6", Arrays.toString(elementStateBlock.getB6()));
            }
            if (elementStateBlock.getB7() != null) {
                jsonObjectElm.put("b7", Arrays.toString(elementStateBlock.getB7()));
            }

            // The element is attached only after all its blocks are set, so a JSONException
            // partway through leaves the device object without this element.
            jsonObjectDev.put(String.valueOf(elementID), jsonObjectElm);

        } catch (JSONException e) {
            e.printStackTrace();
            ILogR.E(TAG, "addBlockState", e);
        }
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        // move the collected states into the request body and start a fresh batch
        setBody(jsUpdate.toString());
        // Because of this reset, building the URL again with no new adds in between would send
        // "{}".
        reset();
        // type and event are always sent as 0.
        return String.format(CloudUrl.ROOTURL + "state/update/%s/%s?key=%s&type=%d&event=%d", locId, fromDevId, apiKey, 0, 0);
    }

    protected void onResult(String result) {
        ILogR.D(TAG, "update state to cloud successful");
    }

    @Override
    protected void onError(int code, String message) {
        ILogR.D(TAG, "update state to cloud failure", code, message);
    }
}
