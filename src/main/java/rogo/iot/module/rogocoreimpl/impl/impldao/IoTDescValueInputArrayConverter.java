/*
 * Stores a list of IoTDescValueInput in a database column as a JSON array and rebuilds the list on
 * read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescValueInput;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;

public class IoTDescValueInputArrayConverter implements DaoColumnConverter<ArrayList<IoTDescValueInput>> {

    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * A class literal cannot express ArrayList<IoTDescValueInput> because of erasure, so the
     * TypeToken keeps the element type for parsing.
     */
    private static final Type type = new TypeToken<ArrayList<IoTDescValueInput>>() {
    }.getType();

    @Override
    public String fromObjToString(ArrayList<IoTDescValueInput> descValueInputs) {
        return descValueInputs != null ? jsonUtils.toJson(descValueInputs) : null;
    }

    /**
     * Null text returns null; otherwise the stored type makes the elements come back as
     * IoTDescValueInput.
     */
    @Override
    public ArrayList<IoTDescValueInput> fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, type) : null;
    }

}
