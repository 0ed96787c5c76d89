/*
 * Builds a RogoDevice for the host from its IoTDeviceSpecs, with fixed source address 1, network
 * address "0001", and one element whose info comes from the spec's features.
 */
package rogo.iot.module.rogocoreimpl.app.utils;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.StringUtil;

public class HostDeviceUtil {
    public static RogoDevice getRogoDevice(IoTDeviceSpecs deviceSpecInfo) {

        RogoDevice rogoDevice = new RogoDevice();
        rogoDevice.setSrcAddr(1);
        rogoDevice.setNwkAddr("0001");
        HashMap<Integer, IoTElementInfo> elementInfos = new HashMap<>();
        // Element id 1 is both the key of the info map and the only entry of the id array set
        // next, so the two must change together.
        elementInfos.put(1, new IoTElementInfo(deviceSpecInfo.getFeatures()));
        rogoDevice.setElementIds(new int[]{1});
        rogoDevice.setElementInfos(elementInfos);
        rogoDevice.setLabel(deviceSpecInfo.getDefaultLabel());
        rogoDevice.setMac(deviceSpecInfo.getMac());
        rogoDevice.setFeatures(deviceSpecInfo.getFeatures());
        rogoDevice.setProtocolCtl(deviceSpecInfo.getProtocol());
        rogoDevice.setFirmCode(deviceSpecInfo.getFwCode());
        rogoDevice.setFirmVer(StringUtil.getStringFirmVer(deviceSpecInfo.getFwCode()));
        rogoDevice.setProductId(deviceSpecInfo.getProductId());
        // The order of this array is manufacturer, device type, sub device type.
        rogoDevice.setProductInfos(new int[]{deviceSpecInfo.getManufacturer(), deviceSpecInfo.getDeviceType(), deviceSpecInfo.getSubDeviceType()});
        DeviceExtraInfo deviceExtraInfo = new DeviceExtraInfo();
        // generateNewBleMesh runs on every call, so built devices do not share one mesh key
        // object.
        deviceExtraInfo.setBleMesh(MeshKeyInfo.generateNewBleMesh());
        rogoDevice.setExtraInfo(deviceExtraInfo);
        // This is set through the getter after the extra info is attached, and event support
        // starts as an empty array.
        rogoDevice.getExtraInfo().setEventSupport(new int[]{});
        return rogoDevice;
    }
}
