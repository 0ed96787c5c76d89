/*
 * Stores IoTProductModel rows in the RogoProductModel table at version 7, with updates disallowed.
 */
package rogo.iot.module.rogocoreimpl.entity;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

@DaoEntity(tableName = "RogoProductModel", version = 7, allowUpdate = false)
public class RogoProductModel extends IoTProductModel {

}
