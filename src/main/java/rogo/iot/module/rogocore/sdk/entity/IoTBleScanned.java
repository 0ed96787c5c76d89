/*
 * Holds one Bluetooth LE scan result: the device MAC, the byte array and signal strength passed in
 * at scan time, and the matched product model. The constructor does not set the product id or the
 * mesh flag, so they stay null and false until their setters run.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTBleScanned {
    private String mac;
    private byte[] datas;
    private int rssi;
    private String ioTProductId;
    private boolean isMeshDevice = false;
    private IoTProductModel productModel;

    public IoTBleScanned(String mac, byte[] datas, int rssi, IoTProductModel productModel) {
        this.mac = mac;
        this.datas = datas;
        this.rssi = rssi;
        this.productModel = productModel;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(final byte[] datas) {
        this.datas = datas;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    /**
     * Returns the model given to the constructor or to setProductModel; the getter and setter
     * names differ but use the same field.
     */
    public IoTProductModel getIoTProductModel() {
        return productModel;
    }

    public void setProductModel(final IoTProductModel productModel) {
        this.productModel = productModel;
    }

    public String getIoTProductId() {
        return ioTProductId;
    }

    public void setIoTProductId(final String ioTProduct) {
        this.ioTProductId = ioTProduct;
    }

    public boolean isMeshDevice() {
        return this.isMeshDevice;
    }

    public void setMeshDevice(final boolean meshDevice) {
        this.isMeshDevice = meshDevice;
    }
}
