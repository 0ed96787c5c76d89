package rogo.iot.module.rogocoreimpl.entity.extrainfo;

// Do not change param of extra info
public class ApiEndpointExtraInfo extends IExtraInfo {

    /**
     * No fields of its own. It serializes as an empty object.
     */
    public ApiEndpointExtraInfo() {
    }
}
