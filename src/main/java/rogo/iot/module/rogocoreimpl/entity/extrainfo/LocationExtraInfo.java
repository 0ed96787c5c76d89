/*
 * Wraps one mesh key object under JSON key bleMesh. The no-argument constructor leaves it null for
 * Gson to fill, and the other constructor sets it at once.
 */
package rogo.iot.module.rogocoreimpl.entity.extrainfo;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.sigmesh.MeshKeyInfo;

// Do not change param of extra info
public class LocationExtraInfo extends IExtraInfo {


    public LocationExtraInfo() {
    }

    public LocationExtraInfo(MeshKeyInfo bleMesh) {
        this.bleMesh = bleMesh;
    }

    @SerializedName("bleMesh")
    private MeshKeyInfo bleMesh;


    public MeshKeyInfo getBleMesh() {
        return bleMesh;
    }

    public void setBleMesh(MeshKeyInfo tbleMesh) {
        this.bleMesh = tbleMesh;
    }


}
