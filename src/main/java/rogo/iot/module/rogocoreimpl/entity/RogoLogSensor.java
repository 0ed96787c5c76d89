/*
 * Stores IoTLogSensor entries in the RogoLogSensor table; the two-argument constructor passes a
 * device id and a long sort id to the parent.
 */
package rogo.iot.module.rogocoreimpl.entity;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;

@DaoEntity(tableName = "RogoLogSensor")
public class RogoLogSensor extends IoTLogSensor {

    public RogoLogSensor() {
        super();
    }

    public RogoLogSensor(String devId, long sortId) {
        super(devId, sortId);
    }
}
