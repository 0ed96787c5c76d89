/*
 * Registers a listener for raw CLI command bytes, but only when the CLI handler class can be
 * loaded. Each command is decoded with one shared ByteReaderUtil: an opcode byte first, then a
 * fixed run of length-prefixed fields. The decoded values go to the RogoCliCallback passed in at
 * construction, and its boolean becomes the listener's result. A second, independent probe records
 * whether the device CLI manager class is present.
 */
package rogo.iot.module.rogocoreimpl.impl.implcli;

import rogo.iot.module.cli.RogoCliHandler;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTCliHandler;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

public class RogoAppCliHandler {

    private final String TAG = "RogoCliHandler";

    /**
     * Becomes true only if the device CLI manager class loads in the constructor.
     */
    private boolean isSupportDevCli = false;
    /**
     * Becomes true as soon as the CLI handler class loads, before the listener is registered.
     */
    private boolean isSupporCli = false;

    /**
     * Created only when the CLI handler is available and reused for every command; init rebinds it
     * to each new byte array.
     */
    private ByteReaderUtil byteReaderUtil;


    /**
     * The two probes are separate try blocks, so failing the first still lets the second set its
     * flag.
     */
    public RogoAppCliHandler(RogoCliCallback rogoCliCallback) {
        try {
            // Class.forName throws instead of returning null for a missing class, so the
            // unsupported case is handled by the catch below.
            if (Class.forName("rogo.iot.module.cli.RogoCliHandler") != null) {
                isSupporCli = true;

                // The created instance is not kept.
                new RogoCliHandler();
                ILogR.D(TAG, "IoTCliManager is support");
                byteReaderUtil = new ByteReaderUtil();

                // The boolean this lambda returns goes back to IoTCliHandler for each command.
                IoTCliHandler.setAppCliHandler(bytes -> {
                    byteReaderUtil.init(bytes);
                    ILogR.D(TAG, "onCliCOmmand");
                    try {
                        // Any opcode other than 1, 2, 3 or 6 leaves the switch and returns false.
                        byte opCode = byteReaderUtil.readByte();
                        switch (opCode) {
                            case 1:
                                // Opcode 1 reads, in fixed order, a length-prefixed hex device id,
                                // a length-prefixed short array of elements, then a
                                // length-prefixed short array of attribute values.
                                String devId = byteReaderUtil.readHexWithShortSize();
                                int[] elms = byteReaderUtil.readShortsWithShortSize();
                                int[] attrValues = byteReaderUtil.readShortsWithShortSize();
                                // The callback result is returned, so a rejected control command
                                // reports unhandled.
                                return rogoCliCallback.onCliControlDevice(devId, elms, attrValues);
                            case 2:
                                // Opcodes 2 and 3 share one layout: a length-prefixed hex id, a
                                // length-prefixed attribute array, then one short passed on as the
                                // target device type.
                                String grpId = byteReaderUtil.readHexWithShortSize();
                                attrValues = byteReaderUtil.readShortsWithShortSize();
                                int targetDevType = byteReaderUtil.readShort();
                                return rogoCliCallback.onCliControlGroup(grpId, attrValues, targetDevType);
                            case 3:
                                String locId = byteReaderUtil.readHexWithShortSize();
                                attrValues = byteReaderUtil.readShortsWithShortSize();
                                targetDevType = byteReaderUtil.readShort();
                                return rogoCliCallback.onCliControlLocation(locId, attrValues, targetDevType);
                            case 6:
                                String smartId = byteReaderUtil.readHexWithShortSize();
                                // Smart activation also returns the callback's own result.
                                return rogoCliCallback.onCliActiveSmart(smartId);
                        }
                    } catch (Exception e) {
                        // A truncated or malformed payload ends up here; the whole input is logged
                        // as hex and the command returns false.
                        ILogR.D(TAG, "IoTCliManager: onCliHandler Exception", ByteUtil.bytesToHex(bytes), e);
                    }
                    return false;
                });

            }
        } catch (Exception e) {
            // Catches any exception from the probe, the CLI handler constructor or the
            // registration.
            ILogR.D(TAG, "IoTCliManager not support");
        }

        try {
            if (Class.forName("rogo.iot.module.clidevice.IoTCliDevManager") != null) {
                ILogR.D(TAG, "IoTCliDevManager is support");
                isSupportDevCli = true;
            }
        } catch (Exception e) {
            ILogR.D(TAG, "IoTCliDevManager not support");
        }
    }

    public void syncDevice(IoTDevice devInfo) {

    }

    public void syncDeviceRemoved(IoTDevice devInfo) {

    }

    public void syncSmartCmd(IoTSmartCmd smartCmdInfo) {

    }

    public void syncSmartTrigger(IoTSmartTrigger smartTriggerInfo) {

    }

    public void syncSmartSchedule(IoTSmartSchedule smartScheduleInfo) {

    }

    /**
     * The caller implements this to carry out decoded commands; each method's return value becomes
     * the listener's result.
     */
    public interface RogoCliCallback {
        boolean onCliControlDevice(String devId, int[] elms, int[] attrValues);

        boolean onCliControlGroup(String grpId, int[] attrValues, int targetDevType);

        boolean onCliControlLocation(String locId, int[] attrValues, int targetDevType);

        boolean onCliActiveSmart(String smartId);
    }
}
