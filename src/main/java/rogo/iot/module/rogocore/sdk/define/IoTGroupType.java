/*
 * Room and area categories for device groups, with a lookup that turns a stored name into a
 * constant.
 */
package rogo.iot.module.rogocore.sdk.define;

public enum IoTGroupType {
    Underfine,
    LivingRoom,
    Relax,
    BedRoom,
    Kitchen,
    BathRoom,
    DinningRoom,
    FamilyRoom,
    Wc,
    Garage,
    StoreHouse,
    Office,
    Basement,
    HallWay,
    Entryway,
    Attic,
    BackYard,
    FrontYard,
    Other,
    BedRoomMaster,
    BedRoomSlave,
    BedRoomSlave1,
    BedRoomSlave2,
    BathRoomMaster,
    BathRoomSlave;

    /**
     * Matches the exact constant name, case included; null or any rejected name gives Underfine,
     * e.g. "Kitchen" gives Kitchen but "kitchen" gives Underfine.
     */
    public static IoTGroupType getGroupType(String groupDesc) {
        if (null != groupDesc) {
            try {
                return IoTGroupType.valueOf(groupDesc);
            } catch (Exception e) {
                return Underfine;
            }
        } else {
            return Underfine;
        }
    }
}
