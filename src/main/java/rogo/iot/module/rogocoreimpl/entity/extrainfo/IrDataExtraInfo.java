/*
 * Declares no fields or methods and, unlike the other extra info classes, doesn't extend
 * IExtraInfo.
 */
package rogo.iot.module.rogocoreimpl.entity.extrainfo;

public class IrDataExtraInfo{
}
