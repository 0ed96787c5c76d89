/*
 * Collects named int codes as static fields; the class declares no instance fields or methods.
 */
package rogo.iot.module.rogocoreimpl.entity;

public class RogoCdev {
    public static int ONLINE = 0;
    public static int OFFLINE = 1;
    public static int LOCATION_MESH_DEVICE = 2;
    public static int LEARN_IR_DEVICE = 0x0B;
    public static int IR_DEVICE = 0x0C;
    public static int RF_DEVICE = 0x0D;
    public static int THIRD_PARTY = 0x20;
}
