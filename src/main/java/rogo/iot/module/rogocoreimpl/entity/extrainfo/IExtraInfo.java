package rogo.iot.module.rogocoreimpl.entity.extrainfo;

/**
 * Parent class for extra info entity, using for store extra info which can not exist in table field
 */
public abstract class IExtraInfo {
}
