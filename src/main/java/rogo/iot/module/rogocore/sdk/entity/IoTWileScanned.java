/*
 * A scanned device that can chain further scan results into a singly linked list. After the head,
 * entries are kept in descending RSSI order by insertion.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTWileScanned extends IoTBleScanned {

    private IoTWileScanned next;

    /**
     * The head itself is never compared, so it stays first whatever its RSSI; for example, with a
     * chain -40, -70, adding -55 makes -55 the next entry and re-inserts -70 after it, and an
     * equal RSSI goes after the existing entry.
     */
    public void addNext(IoTWileScanned ioTWileScanned) {
        if (next == null) {
            next = ioTWileScanned;
        } else {
            if (next.getRssi() < ioTWileScanned.getRssi()) {
                IoTWileScanned temp = next;
                next = ioTWileScanned;
                next.addNext(temp);
            } else {
                next.addNext(ioTWileScanned);
            }
        }
    }

    public IoTWileScanned getNext() {
        return next;
    }

    public void resetNext() {
        this.next = null;
    }

    public IoTWileScanned(String mac, byte[] datas, int rssi, IoTProductModel productModel) {
        super(mac, datas, rssi, productModel);
    }

    /**
     * Marks this result as a mesh device and returns it, so the call can be chained on
     * construction.
     */
    public IoTWileScanned asMeshDevice() {
        setMeshDevice(true);
        return this;
    }
}
