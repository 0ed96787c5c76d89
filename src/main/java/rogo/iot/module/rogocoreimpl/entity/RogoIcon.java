/*
 * Stores the inherited IoTIcon fields as the RogoIcon DAO table.
 */
package rogo.iot.module.rogocoreimpl.entity;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTIcon;

@DaoEntity(tableName = "RogoIcon")
public class RogoIcon extends IoTIcon {
}
