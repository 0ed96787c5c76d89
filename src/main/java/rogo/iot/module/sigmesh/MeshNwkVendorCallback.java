package rogo.iot.module.sigmesh;

public interface MeshNwkVendorCallback {
    /** A vendor model message: payload[0] is the opcode, payload[1..2] the company id bytes. */
    void onVendorMsg(int nwkAddr, byte[] payload);

    void onUnknownPdu(int element, byte[] msg);
}
