/*
 * Turns a third-party device and its linking record into a RogoDevice. Only the "fptcamera"
 * provider is handled, and any other provider gives null. The camera path takes element data
 * either from the product model or from the incoming device, then sets fixed addressing, protocol
 * and product values.
 */
package rogo.iot.module.rogocoreimpl.app.utils;

import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.define.IoTDevProtocol;

public class ThirdPartyServiceUtils {
    public static RogoDevice getRogoDevice(IoTDevice ioTDevice, IoTLinking iotLinking) {
        // A null provider id throws NullPointerException here.
        if (iotLinking.getProviderId().equals("fptcamera")) {
            return getFptCamDevice(ioTDevice, iotLinking);
        }
        return null;
    }

    public static RogoDevice getFptCamDevice(IoTDevice ioTDevice, IoTLinking iotLinking) {
        RogoProductModel rogoProductModel = RogoApp.dao().getItem(RogoProductModel.class, "modelId", IoTProductId.FPTCM3RD0D0101.name());

        RogoDevice rogoDevice = new RogoDevice();

        if (ioTDevice.getElementIds() == null || ioTDevice.getElementIds().length == 0) {
            // This replaces the RogoDevice made above. The product model must exist, because
            // getBaseRogoDevice reads its extra info without a null check.
            rogoDevice = RogoDeviceUtils.getBaseRogoDevice(new int[]{RogoDeviceUtils.DEFAULT_ELEMENT_ID}, rogoProductModel);
        } else {
            rogoDevice.setElementIds(ioTDevice.getElementIds());
            rogoDevice.setElementInfos(ioTDevice.getElementInfos());
        }

        String serialNo = ioTDevice.getMac();
        // The stored mac is a fixed one-byte hex prefix followed by the incoming mac, while the
        // bare incoming mac is kept as the serial number in extra info.
        String mac = ByteUtil.byteToHex((byte) 64) + serialNo;
        rogoDevice.setMac(mac);

        rogoDevice.setLabel(ioTDevice.getLabel());
        rogoDevice.setLinkId(iotLinking.getUuid());
        rogoDevice.setLink(iotLinking.getService());
        rogoDevice.setFirmVer("");
        rogoDevice.setFirmCode(0);
        rogoDevice.setSrcAddr(2);
        rogoDevice.setNwkAddr("0002");

        rogoDevice.setCdev(RogoCdev.THIRD_PARTY);
        // The partner id falls back to "RG" when the preference is not set.
        rogoDevice.setPartnerId(AppPref.instance().getString("app_partner_id", "RG"));
        rogoDevice.setProtocolCtl(IoTDevProtocol.ThirdPartyFptCam);
        rogoDevice.setProductInfos(new int[]{2, 13, 0});
        // This overwrites the product id that getBaseRogoDevice set from the model, using the same
        // enum name as the model lookup.
        rogoDevice.setProductId(IoTProductId.FPTCM3RD0D0101.name());

        DeviceExtraInfo deviceExtraInfo = new DeviceExtraInfo();
        deviceExtraInfo.setSeriesNo(serialNo);
        rogoDevice.setExtraInfo(deviceExtraInfo);
        return rogoDevice;
    }
}
