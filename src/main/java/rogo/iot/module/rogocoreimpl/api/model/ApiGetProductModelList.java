/*
 * Fetches the product model list with an HTTP GET and returns it as a collection of product
 * models. A constructor flag, fixed for the life of the instance, makes urlBuilder choose between
 * the development list endpoint and the regular one. onResult parses the JSON array reply and
 * passes it to the inherited onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;

public abstract class ApiGetProductModelList extends RogoHttpGenericResponseGet<Collection<RogoProductModel>> {
    private final String TAG = "ApiGetProductModelList";
    boolean isListProductDevelopment;

    public ApiGetProductModelList(boolean isListProductDevelopment){
        super();
        ILogR.D(TAG,"ApiGetProductModelList:isListProductDevelopment",isListProductDevelopment);
        this.isListProductDevelopment = isListProductDevelopment;
    }

    @Override
    protected void onResult(String result) {
        JsonUtils utils = new JsonUtils();
        // The anonymous TypeToken keeps the full generic type, so Gson builds RogoProductModel
        // elements instead of untyped maps.
        onItemResponse(utils.<ArrayList<RogoProductModel>>
                fromJson(result, new TypeToken<ArrayList<RogoProductModel>>() {}.getType()));
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // With key "k", true gives ROOTURL + "projectproduct/list/development?key=k", and false
        // gives ROOTURL + "projectproduct/list?key=k".
        if (isListProductDevelopment){
            return String.format(CloudUrl.ROOTURL + "projectproduct/list/development?key=%s", rogoApiKey);
        }else{
            return String.format(CloudUrl.ROOTURL + "projectproduct/list?key=%s", rogoApiKey);
        }

    }

}
