/*
 * Adds endpoint, partner, a command and extra info to the inherited smart schedule. Each field is
 * stored as a column of table RogoSmartSchedule and as a JSON key of the same name. The plain
 * getters and setters expose the four fields with no checks or copies.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.ScheduleExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.impldao.ScheduleCmdConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.ScheduleExtraConverter;

@DaoEntity(tableName = "RogoSmartSchedule")
public class RogoSmartSchedule extends IoTSmartSchedule {
    @SerializedName("endpoint")
    @DaoField("endpoint")
    private String endpoint;
    @SerializedName("partner")
    @DaoField("partner")
    private String partner;
    /**
     * The command object is not a plain column value; ScheduleCmdConverter turns it into its
     * stored form and back.
     */
    @SerializedName("cmd")
    @DaoField("cmd")
    @DaoFieldConverter(ScheduleCmdConverter.class)
    private RogoScheduleCmd cmd;
    /**
     * Extra info goes through ScheduleExtraConverter the same way, so the shape of
     * ScheduleExtraInfo has to stay readable by that converter.
     */
    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(ScheduleExtraConverter.class)
    private ScheduleExtraInfo extraInfo;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public RogoScheduleCmd getCmd() {
        return cmd;
    }

    public void setCmd(RogoScheduleCmd cmd) {
        this.cmd = cmd;
    }

    public ScheduleExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ScheduleExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }
}
