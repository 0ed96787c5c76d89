/*
 * Bit-flag options for adding a device: NONE is zero, and each verify option has its own bit, so
 * OR-ing both gives 0b011.
 */
package rogo.iot.module.rogocoreimpl.app.define;

public class RogoOptionAddDevice {
    public final static int NONE = 0b000;
    public final static int VERIFY_NWK_ADDRESS = 0b001;
    public final static int VERIFY_ELM_ADDRESS = 0b010;
}
