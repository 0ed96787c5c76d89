/*
 * Posts the user mode integer to the extra-info usermode endpoint, with the notify path appended
 * to the URL. The boolean success field of the JSON reply decides between onSuccess and onError
 * with code -1.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

public abstract class ApiUserSetMode extends RogoHttpPost {

    private final String TAG = "ApiUserSetMode";

    public ApiUserSetMode(int mode) {
        // %d writes the mode as a bare JSON number; for example mode 2 gives {"userMode":2}.
        super(String.format("{\"userMode\":%d}", mode));
    }

    @Override
    protected String urlBuilder(String apiKey, String fromId, String mqttCentralizationProvider, String googleOauthClientId) {
        return String.format(CloudUrl.ROOTURL + "user/extrainfo/usermode?key=%s", apiKey)
                + CloudUrl.getPathNotify(googleOauthClientId, fromId, mqttCentralizationProvider);
    }

    @Override
    protected void onResult(String responseString) {

        ILogR.D(TAG, "success", responseString);
        try{
            JSONObject jsonObject = new JSONObject(responseString);
            // getBoolean throws when success is missing or not a boolean, so that case also
            // reaches onError through the catch, carrying the exception message.
            if(jsonObject.getBoolean("success")){
                onSuccess();
            }
            else{
                onError(-1, "request unsuccessful");
            }
        }catch (Exception e){
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onSuccess();
}
