/*
 * Lists integer codes for device protocols and control modes, grouped into numeric blocks with
 * gaps between them such as 7, 14 to 19 and 21 to 29. Every value is at most 241, so each fits in
 * one unsigned byte.
 */
package rogo.iot.share.common.define;

public class IoTDevProtocol {
    public static final int NormalCtl = 0;
    public static final int GroupCtl = 1;
    public static final int LocationCtl = 2;
    public static final int RogoGateway = 3;
    public static final int UsbZigbee = 4;
    public static final int UsbMesh = 5;
    public static final int UsbZigbeeMesh = 6;

    public static final int RogoIrPrtc = 8;
    public static final int RogoIrPrtcAc = 9;
    public static final int RogoIrRawZip = 10;
    public static final int RogoIrRaw = 11;

    public static final int RogoWifi = 12;
    public static final int RogoWifiBle = 13;

    public static final int WileStandard = 20;

    public static final int SigMeshStandard = 30;
    public static final int SigMeshRogoNordicV1 = 31;
    public static final int SigMeshRogoTelinkV2 = 32;
    public static final int SigMeshRogoTelinkSensor = 33;

    /**
     * The 200 block holds the Zigbee variants, and 224 and 239 to 241 follow after further gaps.
     */
    public static final int ZigbeeGeneric = 200;
    public static final int ZigbeeDienQuang = 201;
    public static final int ZigbeeTuya = 202;

    public static final int RfDevice = 224;

    public static final int IpCamera = 239;
    public static final int ThirdPartyCameraEZVIZ = 240;
    public static final int ThirdPartyFptCam = 241;
}
