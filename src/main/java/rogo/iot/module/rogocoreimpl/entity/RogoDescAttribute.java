/*
 * Stores the inherited IoTDescAttribute fields as the RogoDescAttribute DAO table and adds no
 * members.
 */
package rogo.iot.module.rogocoreimpl.entity;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;

@DaoEntity(tableName = "RogoDescAttribute")
public class RogoDescAttribute extends IoTDescAttribute {
}
