/*
 * Persists one element's state block under an integer eid and adds a location id to the inherited
 * IoTElmStateBlock fields. The DAO table is at version 4 with updates disallowed, and eid is the
 * primary key.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.utils.ByteUtil;

@DaoEntity(tableName = "RogoElementState", version = 4, allowUpdate = false)
public class RogoElementState extends IoTElmStateBlock {

    @SerializedName("eid")
    @DaoField("eid")
    @DaoPrimary
    private int eid;

    @SerializedName("locId")
    @DaoField("locId")
    private String locId;

    public RogoElementState() {
    }

    /**
     * The id passed up is the short-hex form of eid followed by that of elm, so the string encodes
     * both numbers.
     */
    public RogoElementState(int eid, int elm, int type) {
        super(ByteUtil.getShortHex(eid) + ByteUtil.getShortHex(elm), elm, type);
        this.eid = eid;
    }

    /**
     * Copies sid, elm, type and states from another block and sets eid; locId is left as it was.
     */
    public void load(int eid, IoTElmStateBlock state) {
        this.eid = eid;
        setSid(state.getSid());
        setElm(state.getElm());
        setType(state.getType());
        setStates(state.getStates());
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }
}
