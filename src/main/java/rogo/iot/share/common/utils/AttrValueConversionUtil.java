/*
 * Converts USB accessory and Spotify service records to and from attribute values, which are int
 * arrays holding a byte stream packed as shorts. Each encoder writes fields into the shared
 * ByteBuilderUtil and packs the result with ByteUtil.bytesToShortArrays. Each decoder unpacks with
 * ByteUtil.shortToBytes and reads the same fields in the same order, skipping the leading two-byte
 * header. Encoders lock on objectBuilder and decoders on objectReader, so one encode can run
 * alongside one decode, but two encodes, or two decodes, take turns.
 */
package rogo.iot.share.common.utils;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.platform.entity.IoTUsbInfo;
import rogo.iot.module.utils.ByteBuilderUtil;
import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

public class AttrValueConversionUtil {
    private static final String TAG = "ZAttrValueConversionUtils";

    /**
     * Guards byteBuilder, and every encoder resets the builder inside this lock before writing.
     */
    Object objectBuilder = new Object();
    ByteBuilderUtil byteBuilder = new ByteBuilderUtil(256);

    /**
     * A separate lock for byteReader, so decoding does not wait on encoding.
     */
    Object objectReader = new Object();
    ByteReaderUtil byteReader = new ByteReaderUtil();

    public int[] convertAccessoryUsbDeviceToAttrValue(int attrId, IoTAccessoryUsbDevice accessoryUsbDevice) {
        synchronized (objectBuilder) {
            IoTUsbInfo usbInfo = accessoryUsbDevice.getUsbInfo();
            // Returns null without touching the builder when the USB info or the product id is
            // missing; the MAC and the proxy list are not checked here.
            if ((usbInfo == null) ||
                    (accessoryUsbDevice.getProductId() == null)) {
                return null;
            }
            byteBuilder.reset();
            // The attribute id becomes the first short, and convertAttrValueToAccessoryUsbDevice
            // skips these 2 bytes and does not return the id.
            byteBuilder.addShort(attrId);
            byteBuilder.addInt(usbInfo.getUsbId());
            byteBuilder.addShort(usbInfo.getUsbProductId());
            byteBuilder.addShort(usbInfo.getUsbVendorId());
            byteBuilder.addStringWithShortSize(usbInfo.getProductName(), true, true);
            byteBuilder.addStringWithShortSize(accessoryUsbDevice.getProductId(), true, true);
            byteBuilder.addHexWithShortSize(accessoryUsbDevice.getMac(), true);
            byteBuilder.addShort(accessoryUsbDevice.getType());
            // A null proxy array is encoded as count 0. For example, two proxies give count 2
            // followed by two type shorts.
            int sizeRadioNwkProxy = 0;
            if (accessoryUsbDevice.getRadioNwkProxyUsbs() != null) {
                sizeRadioNwkProxy = accessoryUsbDevice.getRadioNwkProxyUsbs().length;
            }
            byteBuilder.addShort(sizeRadioNwkProxy);
            if (sizeRadioNwkProxy > 0) {
                for (IoTRadioNwkProxyUsb proxyUsb : accessoryUsbDevice.getRadioNwkProxyUsbs()) {
                    byteBuilder.addShort(proxyUsb.getRadioNwkType());
                }
            }

            return ByteUtil.bytesToShortArrays(byteBuilder.build());
        }
    }

    public IoTAccessoryUsbDevice convertAttrValueToAccessoryUsbDevice(int[] attrValue) {
        synchronized (objectReader) {
            // Null input gives null. The field order below must match
            // convertAccessoryUsbDeviceToAttrValue exactly, since only length prefixes mark where
            // fields end.
            if (attrValue == null) {
                return null;
            }

            byte[] data = ByteUtil.shortToBytes(attrValue);
            byteReader.init(data);
            byteReader.skip(2);
            int usbId = byteReader.readInt();
            int usbProductId = byteReader.readShort();
            int usbVendorId = byteReader.readShort();
            String usbProductName = byteReader.readStringWithShortSize(true);

            IoTUsbInfo usbInfo = new IoTUsbInfo(usbId, usbProductId, usbVendorId, usbProductName);
            String productModelId = byteReader.readStringWithShortSize(true);
            String mac = byteReader.readHexWithShortSize();

            int type = byteReader.readShort();

            IoTAccessoryUsbDevice accessoryUsbDevice = new IoTAccessoryUsbDevice();
            accessoryUsbDevice.setMac(mac);
            accessoryUsbDevice.setProductId(productModelId);
            accessoryUsbDevice.setType(type);
            int sizeRadioNwkProxy = byteReader.readShort();
            // With count 0 the proxy array is left unset on the result, so a null array encoded
            // above does not come back as an empty array.
            if (sizeRadioNwkProxy > 0) {
                IoTRadioNwkProxyUsb[] proxyUsbs = new IoTRadioNwkProxyUsb[sizeRadioNwkProxy];
                for (int idx = 0; idx < sizeRadioNwkProxy; idx++) {
                    proxyUsbs[idx] = new IoTRadioNwkProxyUsb();
                    int zbType = byteReader.readShort();
                    proxyUsbs[idx].setRadioNwkType(zbType);
                }
                accessoryUsbDevice.setRadioNwkProxyUsbs(proxyUsbs);
            }
            accessoryUsbDevice.setUsbInfo(usbInfo);

            return accessoryUsbDevice;
        }
    }

    public int[] convertSpotifyServiceInfoToAttrValue(IoTSpotifyServiceInfo spotifyServiceInfo) {
        synchronized (objectBuilder) {
            byteBuilder.reset();
            // A fixed value in the header slot; the decoder skips it without checking it.
            byteBuilder.addShort(0xB1B1);
            byteBuilder.addShort(spotifyServiceInfo.getMode());
            // Four reserved bytes. convertAttrValueToSpotifyServiceInfo reads the first as the bit
            // rate and drops the rest, so records encoded here decode with bit rate 0.
            byteBuilder.addByte((byte) 0x00);
            byteBuilder.addByte((byte) 0x00);
            byteBuilder.addByte((byte) 0x00);
            byteBuilder.addByte((byte) 0x00);

            // With no Spotify id, two zero length prefixes stand in for the id and name strings,
            // which keeps the connect name at the same offset.
            if (spotifyServiceInfo.getSpotifyId() != null) {
                byteBuilder.addStringWithShortSize(spotifyServiceInfo.getSpotifyId(), true, true);
                byteBuilder.addStringWithShortSize(spotifyServiceInfo.getSpotifyName(), true, true);
            } else {
                byteBuilder.addShort(0);
                byteBuilder.addShort(0);
            }
            byteBuilder.addStringWithShortSize(spotifyServiceInfo.getSpotifyConnectName(), true, true);
            return ByteUtil.bytesToShortArrays(byteBuilder.build());
        }
    }

    public IoTSpotifyServiceInfo convertAttrValueToSpotifyServiceInfo(int[] attrValue) {
        synchronized (objectReader) {
            if (attrValue == null) {
                return null;
            }

            // Null input gives null, and the reads below mirror
            // convertSpotifyServiceInfoToAttrValue field by field.
            byte[] data = ByteUtil.shortToBytes(attrValue);
            byteReader.init(data);
            byteReader.skip(2);
            int mode = byteReader.readShort();

            // Only the first of the four reserved bytes is kept.
            byte bitrateOption = byteReader.readByte();
            byteReader.readByte();
            byteReader.readByte();
            byteReader.readByte();

            String pubId = byteReader.readStringWithShortSize(true);
            String user = byteReader.readStringWithShortSize(true);
            String deviceName = byteReader.readStringWithShortSize(true);

            IoTSpotifyServiceInfo spotifyServiceInfo = new IoTSpotifyServiceInfo();
            spotifyServiceInfo.setMode(mode);
            spotifyServiceInfo.setBitRate(bitrateOption);
            spotifyServiceInfo.setSpotifyId(pubId);
            spotifyServiceInfo.setSpotifyName(user);
            spotifyServiceInfo.setSpotifyConnectName(deviceName);

            return spotifyServiceInfo;
        }
    }
}
