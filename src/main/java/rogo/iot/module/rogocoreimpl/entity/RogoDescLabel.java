/*
 * Stores the IoTDescLabel fields as the RogoDescLabel DAO table at version 2 and adds no members
 * of its own.
 */
package rogo.iot.module.rogocoreimpl.entity;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescLabel;

@DaoEntity(tableName = "RogoDescLabel", version = 2)
public class RogoDescLabel extends IoTDescLabel {
}
