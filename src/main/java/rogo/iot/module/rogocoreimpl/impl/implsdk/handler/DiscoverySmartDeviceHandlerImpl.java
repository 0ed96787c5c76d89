/*
 * Finds unprovisioned smart devices in three ways: by scanning BLE advertisements (active
 * WileDirect and mesh products), by running a passive BLE GATT server that devices connect and
 * write to, and through LAN smart-config devices reported by the service. Devices found by
 * scanning and over LAN are cached by MAC in smartConfigDevices and reported to the callback given
 * to discovery(). Passive finds are reported to a separate callback. The constructor builds the
 * GATT service and its listener once, and discoveryBleWileDirectPassive starts advertising.
 * discovery() creates the scanner only on its first call; stopDiscovery clears the callback,
 * replaces the LAN listener and stops the scan.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo.TypeConnect;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.bleuuid.WileDirectUuid;
import rogo.iot.share.directcore.mesh.utils.BrandProductBleFilter;

public class DiscoverySmartDeviceHandlerImpl implements DiscoverySmartDeviceHandler {

    private final String TAG = "DiscoverySmartDeviceHandler";
    private IoTBleScanHandler bleScanHandler;
    private RogoSmartAppService service;
    /**
     * Keyed by MAC address and shared by BLE scan results and LAN finds. It is cleared only when
     * the scanner is first created, so entries persist across later discovery() calls.
     */
    private final HashMap<String, IoTDirectDeviceInfo> smartConfigDevices;
    private IoTBleServerHandler bleServerHandler;
    /**
     * Reset to the current epoch milliseconds, converted to bytes, each time passive discovery
     * starts.
     */
    byte[] wileDirectPassiveId;

    public DiscoverySmartDeviceHandlerImpl(RogoSmartAppService service) {
        this.service = service;
        smartConfigDevices = new HashMap<>();
        // If the platform returns no server handler, the GATT service is never built, and the
        // passive discovery methods skip their advertising calls.
        bleServerHandler = IoTPlatform.getBleServerHandler();
        if (bleServerHandler != null) {
            // GATT flags: write property (8) / write permission (16), read|notify property (18) / read permission (1),
            // descriptor read|write permission (17)
            bleServerHandler.createServiceBuilder(WileDirectUuid.UUID_WILEDIRECT_SERVICE_UNPROV_PASSIVE, true)
                    .addCharacteristic(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE
                            , 8, 16)
                    .addCharacteristic(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY
                            , 18, 1)
                    .addDescriptor(WileDirectUuid.UUID_WILEDIRECT_DATA_DESCRIPTOR, 17);
            bleServerHandler.addCallback(new IoTBleServerCallback() {
                @Override
                public void onConnecting(String mac) {
                    ILogR.D("DiscoverySmartDeviceHandler", "onConnecting", mac);
                    // Advertising stops as soon as a central starts connecting. It resumes only in
                    // onDisconnected, and only if passive discovery is still active.
                    bleServerHandler.stopAdvertise();
                }

                @Override
                public void onConnected(String mac) {
                    ILogR.D("DiscoverySmartDeviceHandler", "onConnected", mac);
                }

                @Override
                public void onDisconnecting(String mac) {
                    ILogR.D("DiscoverySmartDeviceHandler", "onDisconnecting", mac);
                }

                @Override
                public void onDisconnected(String mac) {
                    ILogR.D("DiscoverySmartDeviceHandler", "onDisconnected", mac);
                    // Advertising restarts after each disconnect while passive discovery is running,
                    // so the next device can find the passive service.
                    bleServerHandler.stopAdvertise();
                    if (discoveryWileDirectPassiveCallback != null) {
                        bleServerHandler.startAdvertise(new UUID[]{WileDirectUuid.UUID_WILEDIRECT_SERVICE_UNPROV_PASSIVE});
                    }
                }

                @Override
                public void onNotificationEnableStatus(String macAddress, UUID characteristic, boolean status) {
                    ILogR.D("DiscoverySmartDeviceHandler", "onNotificationEnableStatus", macAddress, characteristic, status);
                    if (characteristic.equals(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY)) {
                        // A new info object for this MAC is created whenever the notify
                        // characteristic's subscription changes, whether status is true or false.
                        // onWriteRequestStatus reports nothing until this object exists.
                        directDeviceInfo = new IoTDirectDeviceInfo(macAddress);
                    }
                }

                @Override
                public void onNotificationSent() {
                    ILogR.D("DiscoverySmartDeviceHandler", "onNotificationSent");
                }

                @Override
                public byte[] getResponseReadRequest(UUID characteristic, int offset, byte[] value) {
                    ILogR.D("DiscoverySmartDeviceHandler", "getResponseReadRequest", ByteUtil.bytesToHex(value));
                    return new byte[0];
                }

                @Override
                public boolean onWriteRequestStatus(UUID characteristic, int offset, byte[] value) {
                    ILogR.D("DiscoverySmartDeviceHandler", "onWriteRequestStatus", characteristic, ByteUtil.bytesToHex(value));
                    // A write whose first byte is 0 is a ready-to-configure request, and the bytes
                    // after it form the product ID as uppercase hex. For example, bytes 00 1A 2B
                    // give productId "1A2B". An empty write, or one with any other first byte, is
                    // ignored.
                    if (value.length > 0 && value[0] == 0) {
                        if (discoveryWileDirectPassiveCallback != null && directDeviceInfo != null) {
                            String productId = "";
                            for(int i =1 ; i<value.length; i++){
                                productId+=String.format("%02X",value[i]);
                            }
                            ILogR.D("DiscoverySmartDeviceHandler","onDevice request ready config", productId);
                            // The device is reported only if RogoApp knows the product ID. The
                            // same directDeviceInfo object is updated in place and then handed to
                            // the callback.
                            IoTProductModel model = RogoApp.getProductModel(productId);
                            if(model!=null){
                                directDeviceInfo.setTypeConnect(TypeConnect.WILEDIRECTBLE_PASSIVE);
                                directDeviceInfo.setProductId(productId);
                                discoveryWileDirectPassiveCallback.onSmartDeviceFound(directDeviceInfo);
                            }
                        }
                    }
                    // Every write is acknowledged with true, even when it was ignored or the
                    // product was unknown.
                    return true;
                }
            });
        }
    }

    /**
     * Non-null while passive discovery is active. The server callbacks read it to decide whether
     * to report devices and whether to restart advertising.
     */
    DiscoverySmartDeviceCallback discoveryWileDirectPassiveCallback;
    /**
     * The most recent device that changed its notify subscription. It is shared between the
     * notification and write callbacks.
     */
    private IoTDirectDeviceInfo directDeviceInfo;

    @Override
    public void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback) {
        if (bleServerHandler != null) {
            // Stopping first lets a repeated call restart advertising cleanly. The callback is
            // stored only when a server handler exists, so without one nothing is ever reported.
            bleServerHandler.stopAdvertise();
            wileDirectPassiveId = ByteUtil.longToBytes(new Date().getTime());
            ILogR.D("DiscoverySmartDeviceHandler", "discoveryBleWileDirectPassive:");
            bleServerHandler.startAdvertise(new UUID[]{WileDirectUuid.UUID_WILEDIRECT_SERVICE_UNPROV_PASSIVE});
            discoveryWileDirectPassiveCallback = callback;
        }
    }

    @Override
    public void stopDiscoveryBleWileDirectPassive() {
        // The callback is cleared before advertising stops. A disconnect that arrives afterwards
        // therefore does not restart advertising.
        discoveryWileDirectPassiveCallback = null;
        if (bleServerHandler != null) {
            bleServerHandler.stopAdvertise();
        }
    }


    /**
     * When this is null, scan results are dropped. The LAN path passes it straight to
     * onNewSmartConfigDeviceOverLanFound.
     */
    DiscoverySmartDeviceCallback mDiscoverySmartDeviceCallback;

    @Override
    public void discovery(DiscoverySmartDeviceCallback callback) {
        mDiscoverySmartDeviceCallback = callback;
        // The scanner and its listener are created only once, and bleScanHandler is never reset.
        // Later calls just swap the callback, replay LAN devices and scan again, without clearing
        // the cache.
        if (bleScanHandler == null) {
            // find ble
            smartConfigDevices.clear();
            bleScanHandler = IoTPlatform.facBleScanHandler();
            bleScanHandler.addCallback(new IoTBleScanCallback() {
                @Override
                public void onScanStop() {
                }

                @Override
                public void onError(int error, String description) {
                }

                @Override
                public void onBleDeviceFound(String macAddress, String name, int rssi, List<UUID> uuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData) {

                }

                @Override
                public void onBleDeviceFound(String mac, String name, int rssi, byte[] scanRecord) {

                    // Advertisements that arrive after stopDiscovery are ignored here, because the
                    // listener stays registered.
                    if (mDiscoverySmartDeviceCallback == null) {
                        return;
                    }
                    ArrayList<UUID> serviceUuids = BrandProductBleFilter.getServiceUuids(scanRecord);
                    if (serviceUuids.contains(WileDirectUuid.UUID_WILEDIRECT_SERVICE)) {
                        ILogR.D("DiscoverySmartDeviceHandler", "found UUID_WILEDIRECT_SERVICE_UNPROV_ACTIVE", mac, name);
                        // The product ID is resolved in this order: the advertised name if it is a
                        // known model ID, then a lookup by name, then the advertisement data.
                        String productId = null;
                        if (RogoApp.hasModelId(name)) {
                            productId = name;
                        } else {
                            productId = BrandProductBleFilter.getProductModelByName(name);
                        }
                        if (productId == null) {
                            productId = BrandProductBleFilter.getProductModelByAdvertiseData(scanRecord);
                        }
                        if (productId != null) {
                            IoTProductModel model = RogoApp.getProductModel(productId);
                            if (model == null) {
                                return;
                            }
                            // Only protocol 20 is handled as active WileDirect BLE. Models with
                            // any other protocol are skipped silently.
                            switch (model.getProtocol()){
                                case 20:
                                    // An existing BLE entry only gets its RSSI updated. A LAN
                                    // entry for the same MAC is replaced by a new BLE-active
                                    // entry. The callback fires on every advertisement, not only
                                    // the first one.
                                    if (smartConfigDevices.containsKey(mac) && smartConfigDevices.get(mac).getTypeConnect() != TypeConnect.WILEDIRECTLAN) {
                                        smartConfigDevices.get(mac).setRssi(rssi);
                                    } else {
                                        smartConfigDevices.put(mac, new IoTDirectDeviceInfo(mac, productId, rssi, scanRecord, TypeConnect.WILEDIRECTBLE_ACTIVE));
                                    }
                                    ILogR.D("DiscoverySmartDeviceHandler", "onSmartConfigDeviceFound", name);
                                    mDiscoverySmartDeviceCallback.onSmartDeviceFound(smartConfigDevices.get(mac));
                                    break;
                            }
                        } else {
                            ILogR.D("DiscoverySmartDeviceHandler", "not found smart config for name ", name);

                        }
                    } else {
                        // find ble smart config normal
                        String productCode = BrandProductBleFilter.getProductCodeForNewDevice(name, scanRecord);
                        if (productCode != null) {
                            IoTProductModel model = RogoApp.getProductModel(productCode);
                            if (model == null) {
                                return;
                            }
                            // Protocols 30 to 33 are treated as mesh. Unlike the WileDirect path,
                            // any existing entry for the MAC, including a LAN one, keeps its type
                            // and only gets a new RSSI.
                            switch (model.getProtocol()) {
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                    if (smartConfigDevices.containsKey(mac)) {
                                        smartConfigDevices.get(mac).setRssi(rssi);
                                    } else {
                                        smartConfigDevices.put(mac, new IoTDirectDeviceInfo(mac, productCode, rssi, scanRecord, TypeConnect.MESH));
                                    }
                                    mDiscoverySmartDeviceCallback.onSmartDeviceFound(smartConfigDevices.get(mac));
                                    break;
                            }
                        }
                    }
                }
            });
        }
        // find smartConfig over lan
        for (IoTDirectDeviceInfo device : service.getSmartConfigDevices().values()) {
            onNewSmartConfigDeviceOverLanFound(device, mDiscoverySmartDeviceCallback);
        }
        service.registerDiscoveryWileDirectLanCfgDevice(device -> {
            onNewSmartConfigDeviceOverLanFound(device, mDiscoverySmartDeviceCallback);
        });
        // The BLE scan starts only after the LAN replay has finished.
        bleScanHandler.scan();
    }

    /**
     * A LAN device with a new MAC is cached and reported. If the MAC is already cached as a LAN
     * device, the new object is reported but the cache keeps the old one. If the MAC is cached
     * from BLE, the LAN find is ignored. The callback is called directly, with no null check.
     */
    private void onNewSmartConfigDeviceOverLanFound(IoTDirectDeviceInfo smartConfigDeviceOverLan, DiscoverySmartDeviceCallback callback) {
        ILogR.D(TAG, "smartConfigDevice over lan found", smartConfigDeviceOverLan.getProductId());
        IoTDirectDeviceInfo smartConfigDeviceOld = smartConfigDevices.get(smartConfigDeviceOverLan.getMac());
        if (smartConfigDeviceOld == null) {
            smartConfigDevices.put(smartConfigDeviceOverLan.getMac(), smartConfigDeviceOverLan);
           callback.onSmartDeviceFound(smartConfigDeviceOverLan);
        } else {
            if (smartConfigDeviceOld.getTypeConnect() == TypeConnect.WILEDIRECTLAN) {
              callback.onSmartDeviceFound(smartConfigDeviceOverLan);
            }
        }
    }

    @Override
    public void stopDiscovery() {
        ILogR.D("DiscoverySmartDeviceHandler", "stopDiscovery");
        mDiscoverySmartDeviceCallback= null;

        // Registers null in place of the LAN listener, so LAN finds stop being forwarded.
        service.registerDiscoveryWileDirectLanCfgDevice(null);
        if (bleScanHandler != null) {
            // Scanning stops, but the scanner and its listener are kept for the next discovery()
            // call.
            bleScanHandler.stop();
        }
    }
}
