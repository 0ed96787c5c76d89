/*
 * Holds the latest known state of one device as a map from element number to IoTElmStateBlock, and
 * answers typed questions about power, dimming, colour, climate, sensors, firmware and network
 * from it. Most getters pick a block by trying the requested or primary element first, then
 * element 1, then element 2, and return a fixed default when none of those exists. Several
 * per-element getters skip that fallback and look up only the element asked for. The richer
 * queries read raw int arrays by numeric attribute type from the chosen block's state map and
 * decode them in place or through RogoApp's conversion utility. Blocks arrive through
 * addIoTElementState or a whole map through setElementStates, and every getter reads that same
 * map.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.dao.DaoIgnore;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTOsInfo;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.utils.ByteUtil;

/**
 * iotDevice state info object
 */
public class IoTObjState {
    private static final String TAG = "IoTObjState";

    private String id;
    /**
     * Element tried first by the getters that take no element argument; it is fixed at
     * construction and has no setter.
     */
    @DaoIgnore
    private int primaryElm;
    /**
     * Keyed by each block's own getElm() value, so a block stored later for the same element
     * replaces the earlier one.
     */
    private HashMap<Integer, IoTElmStateBlock> elementStates;

    /**
     * The map starts empty, so every getter returns its default or null until blocks are added.
     */
    public IoTObjState(String id, int primaryElm) {
        this.id = id;
        this.primaryElm = primaryElm;
        this.elementStates = new HashMap<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The key comes from the block itself, so the caller cannot file a block under a different
     * element; a null block throws when getElm() is called.
     */
    public void addIoTElementState(IoTElmStateBlock elementStateBlock) {
        this.elementStates.put(elementStateBlock.getElm(), elementStateBlock);
    }

    /**
     * Fallback order is primary element, then 1, then 2; for example, with primaryElm 3 and only
     * elements 2 and 5 stored, element 2's power state is returned, and false if none of the three
     * exists.
     */
    public boolean isOn() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.isOn();
        } else {
            return false;
        }
    }

    /**
     * Uses the same fallback as isOn(), so asking for an element that is not stored silently
     * reports element 1's or element 2's state instead.
     */
    public boolean isOn(int element) {
        IoTElmStateBlock elementState = elementStates.get(element);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.isOn();
        } else {
            return false;
        }
    }

    /**
     * Same lookup chain as isOn(int); false when none of the requested element, element 1 or
     * element 2 is stored.
     */
    public boolean isLocked(int element) {
        IoTElmStateBlock elementState = elementStates.get(element);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.isLocked();
        } else {
            return false;
        }
    }

    /**
     * Defaults to 50 when no block is found through the primary, 1, 2 chain.
     */
    public int getDim() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getDim();
        } else {
            return 50;
        }
    }

    /**
     * Defaults to 4500 when no block is found.
     */
    public int getKelvin() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getKelvin();
        } else {
            return 4500;
        }
    }

    /**
     * The default is a new array on each call, so a caller may change it without affecting later
     * results.
     */
    public float[] getHsv() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getHsv();
        } else {
            return new float[]{180F, 0.5F, 0.5F};
        }
    }

    /**
     * Defaults to 1 when no block is found.
     */
    public int getMode() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getMode();
        } else {
            return 1;
        }
    }

    /**
     * Scales by 1000, so a dim of 500 gives 0.5 and the default 50 gives 0.05.
     */
    public float getDimSlide() {
        return getDim()*1.0f/1000;
    }

    /**
     * Maps 2700..6500 onto 0..1, so the default 4500 gives 1800/3800, about 0.474; values outside
     * that range give results below 0 or above 1, since nothing clamps them.
     */
    public float getKelvinSlide() {
        return (getKelvin()-2700)*1.0f/3800;
    }

    /**
     * Defaults to 30 when no block is found.
     */
    public int getTempSet() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getTempSet();
        } else {
            return 30;
        }
    }

    /**
     * Defaults to 30.0 when no block is found.
     */
    public float getTemp() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getTemp();
        } else {
            return 30f;
        }
    }

    /**
     * Defaults to 50 and logs when no block is found.
     */
    public int getHumid() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getHumid();
        } else {
            ILogR.D(TAG, "getHumix null");
            return 50;
        }
    }

    /**
     * Looks up only the given element, with no fallback to 1 or 2, and logs the raw B3 block
     * before returning.
     */
    public boolean isDoorOpen(int elm) {
        IoTElmStateBlock elementState = elementStates.get(elm);
        if (null != elementState) {
            ILogR.D(TAG, "isDoorOpen", Arrays.toString(elementState.getB3()));
            return elementState.isDoorOpent();
        } else {
            ILogR.D(TAG, "isDoorOpen null");
            return false;
        }
    }

    /**
     * Defaults to 2 when no block is found.
     */
    public int getOpenCloseMode() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            int mode = elementState.getOpenCloseMode();
            return mode;
        } else {
            return 2;
        }
    }

    /**
     * Defaults to 0 when no block is found; the raw B2 block is logged on the found path.
     */
    public int getLux() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            ILogR.D(TAG, "getLux", Arrays.toString(elementState.getB2()));
            return elementState.getLux();
        } else {
            ILogR.D(TAG, "getLux null");
            return 0;
        }
    }

    /**
     * Uses the primary, 1, 2 chain; the overload below reads only the named element.
     */
    public int getBattery() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getBaterry();
        } else {
            return 0;
        }
    }

    /**
     * No fallback: 0 when this exact element is not stored.
     */
    public int getBattery(int element) {
        IoTElmStateBlock elementState = elementStates.get(element);
        if (null != elementState) {
            return elementState.getBaterry();
        } else {
            return 0;
        }
    }

    /**
     * Defaults to 0 when no block is found.
     */
    public int getFanSpeed() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getFanSpeed();
        } else {
            return 0;
        }
    }

    /**
     * Defaults to 0xFF when no block is found.
     */
    public int getFanSwing() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getFanSwing();
        } else {
            return 0xFF;
        }
    }

    /**
     * True only when the chosen block's B3 array is present and its entry at index 1 equals 0x38;
     * B3 must then have at least two entries.
     */
    public boolean hasWallMountState() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null!=elementState) {
            if (null != elementState.getB3()) {
                return elementState.getB3()[1] == 0x38;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * No fallback: false when this exact element is not stored.
     */
    public boolean isWallMounted(int element) {
        IoTElmStateBlock elementState = elementStates.get(element);
        if (null != elementState) {
            return elementState.isWallMounted();
        } else {
            return false;
        }
    }

    /**
     * Reads only the primary element with no fallback and returns null when it is missing;
     * otherwise it copies B7 entries 2..12 into an 11-value array, so B7 must hold at least 13
     * entries, and a fixed 12-value array is returned when B7 is null.
     */
    public int[] getEqSetting() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null != elementState) {
            int[] eqSetting = elementState.getB7();
            if (null != eqSetting) {
                int[] values = new int[11];
                for (int i = 0; i < values.length; i++) {
                    values[i] = eqSetting[i + 2];
                }
                return values;
            } else {
                return new int[]{0, 0, 0, 0, 0, 1, 1, 1500, 1500, 1500, 1500, 1500};
            }
        } else {
            return null;
        }
    }

    /**
     * Returns B7 entry 2 of the named element, or -1 when the element or its B7 block is missing.
     */
    public int getKnobEvt(int elm) {
        IoTElmStateBlock elementState = elementStates.get(elm);
        if (null != elementState) {
            int[] knobEvtBlock = elementState.getB7();
            if (null!=knobEvtBlock) {
                return knobEvtBlock[2];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns B7 entry 4 of the named element, or -1 when the element or its B7 block is missing.
     */
    public int getKnobEvtValue(int elm) {
        IoTElmStateBlock elementState = elementStates.get(elm);
        if (null != elementState) {
            int[] knobEvtBlock = elementState.getB7();
            if (null!=knobEvtBlock) {
                return knobEvtBlock[4];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns B1 entry 2 of the named element, or -1 when the element or its B1 block is missing.
     */
    public int getBtnPressEvt(int elm) {
        IoTElmStateBlock elementState = elementStates.get(elm);
        if (null != elementState) {
            int[] btnPressBlock = elementState.getB1();
            if (null != btnPressBlock) {
                return btnPressBlock[2];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Reads attribute 0xf210 from the chosen block's state map; null when no block is found,
     * otherwise whatever the map holds for that key.
     */
    public int[] getPresenceMultiZoneSetting() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getStatesNotNull().get(0xf210);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as the multi-zone setting but for attribute 71.
     */
    public int[] getPresenceMultiZoneEvt() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getStatesNotNull().get(71);
        } else {
            return null;
        }
    }

    /**
     * Returns the chosen block's B8 array as it is, or null when no block is found.
     */
    public int[] getAcExtra() {
        IoTElmStateBlock elementState = elementStates.get(primaryElm);
        if (null == elementState) {
            elementState = elementStates.get(1);
            if (null == elementState) {
                elementState = elementStates.get(2);
            }
        }
        if (null != elementState) {
            return elementState.getB8();
        } else {
            return null;
        }
    }

    /**
     * Per-element lookups here use no fallback, so a missing primary element gives the default 0.
     */
    public int getOnlineStatus() {
        return getOnlineStatus(primaryElm);
    }

    /**
     * Defaults to 0 when this exact element is not stored.
     */
    public int getOnlineStatus(int element) {
        IoTElmStateBlock elementState = elementStates.get(element);
        if (null != elementState) {
            return elementState.getOnlineStatus();
        } else {
            return 0;
        }
    }

    /**
     * Delegates with the primary element; -999 comes back when it is missing.
     */
    public int getRssi() {
        return getRssi(primaryElm);
    }


    /**
     * Defaults to -999 when this exact element is not stored.
     */
    public int getRssi(int element) {
        IoTElmStateBlock elementState = elementStates.get(element);
        if (null != elementState) {
            return elementState.getRssi();
        } else {
            return -999;
        }
    }

    /**
     * Lock taken only by getSpotifyServiceInfo and getIoTAccessoryUsb; the other getters read the
     * map without it.
     */
    private Object object = new Object() ;

    /**
     * Returns null when the primary element is absent; otherwise attribute 45489, which may be
     * null, goes to the conversion utility as it is.
     */
    public IoTSpotifyServiceInfo getSpotifyServiceInfo() {
        synchronized (object) {
            if (elementIsNotExist(primaryElm)) {
                return null;
            }
            int[] attrValue = elementStates.get(primaryElm).getStatesNotNull().get(45489);
            IoTSpotifyServiceInfo spotifyServiceInfo = RogoApp.attrValueConversionUtil.convertAttrValueToSpotifyServiceInfo(attrValue);
            return spotifyServiceInfo;
        }
    }


    /**
     * Returns an empty collection rather than null when the primary element is absent; attributes
     * 46080 to 46084 are tried in turn, and any that convert to null are left out.
     */
    public Collection<IoTAccessoryUsbDevice> getAccessoryUsbs() {
        Collection<IoTAccessoryUsbDevice> accessoryUsbDevices = new ArrayList<>();
        if (elementIsNotExist(primaryElm)) {
            return accessoryUsbDevices;
        }
        // accessory attributes occupy five consecutive attribute types
        for (int i = 0; i < 5; i++) {
            IoTAccessoryUsbDevice iotae = getIoTAccessoryUsb( 46080 + i);
            if(null != iotae){
                accessoryUsbDevices.add(iotae);
            }
        }
        return accessoryUsbDevices;
    }


    /**
     * Expects the caller to have checked that the primary element exists, since its block is
     * dereferenced directly.
     */
    private IoTAccessoryUsbDevice getIoTAccessoryUsb(int attAccessory) {
        synchronized (object) {
            int[] attrValue = elementStates.get(primaryElm).getStatesNotNull().get(attAccessory);
            IoTAccessoryUsbDevice accessoryUsbDevice = RogoApp.attrValueConversionUtil.convertAttrValueToAccessoryUsbDevice(attrValue);
            return accessoryUsbDevice;
        }
    }


    /**
     * Returns "..." when the primary element or attribute 45057 is missing.
     */
    public String getFwVersionString() {
        if (elementIsNotExist(primaryElm)) {
            return "...";
        }
        IoTElmStateBlock elementState = elementStates.get(this.primaryElm);
        if (null != elementState) {
            int[] fwVersion = elementState.getStatesNotNull().get(45057);
            if (null != fwVersion) {
                byte b1 = ByteUtil.getUShortB0(fwVersion[1]);
                byte b2 = ByteUtil.getUShortB1(fwVersion[1]);
                byte b3 = ByteUtil.getUShortB0(fwVersion[2]);
                byte b4 = ByteUtil.getUShortB1(fwVersion[2]);
                return (b1 & 0xFF) + "." + (b2 & 0xFF) + "." + (b3 & 0xFF) + "." + (b4 & 0xFF);
            }
        }
        return "...";
    }

    /**
     * Builds the result from entries 1 and 2 of attribute 45056; null when the element or the
     * attribute is missing.
     */
    public IoTOsInfo getOsVersion() {
        if (elementIsNotExist(primaryElm)) {
            return null;
        }
        IoTElmStateBlock elementState = elementStates.get(this.primaryElm);
        if (null != elementState) {
            int[] osInfo = elementState.getStatesNotNull().get(45056);
            if (null != osInfo) {
                return new IoTOsInfo(osInfo[1], osInfo[2]);
            }
        }
        return null;
    }

    /**
     * Reads attributes 45072 to 45076 in order and stops at the first missing one, so a gap hides
     * all later interfaces; null when the primary block is missing, an empty list when 45072
     * itself is absent.
     */
    public Collection<IoTNetworkConnectivity> getNetworkConnectivities() {
        IoTElmStateBlock elementState = elementStates.get(this.primaryElm);
        if (null != elementState) {
            ArrayList<IoTNetworkConnectivity> networkConnectivities = new ArrayList<>();
            int attrInfoNetworkInf = 45072;
            for (int i = 0; i < 5; i++) {
                int[] attrInfoNetworkInfValue = elementState.getStatesNotNull().get(attrInfoNetworkInf);
                if (null == attrInfoNetworkInfValue) {
                    break;
                }
                loadOsNetworkInterface(networkConnectivities, attrInfoNetworkInfValue);
                attrInfoNetworkInf++;
            }
            return networkConnectivities;
        } else {
            return null;
        }
    }

    /**
     * Index 0 is skipped; indexes 1 to 5 are interface number, type, status, auth and strength,
     * index 6 is a data byte count followed by the packed data values, then an IP type, and for
     * type 1 two values carrying four IPv4 bytes.
     */
    private void loadOsNetworkInterface(ArrayList<IoTNetworkConnectivity> networkConnectivities, int[] attrValue) {
        int idx = 1;
        IoTNetworkConnectivity networkConnectivity = new IoTNetworkConnectivity();
        networkConnectivity.setInfNo(attrValue[idx++]);
        networkConnectivity.setInfType(attrValue[idx++]);
        networkConnectivity.setStatus(attrValue[idx++]);
        networkConnectivity.setAuth(attrValue[idx++]);
        networkConnectivity.setStrength(attrValue[idx++]);
        // A count of zero or less sets no data and consumes no values, so the IP type is read
        // right after the count.
        int dataSize = attrValue[idx++];
        if (dataSize > 0) {
            // each value packs two data bytes; an odd size leaves one byte in the last value
            int pair = dataSize / 2;
            int mode = dataSize % 2;
            int idxData;
            byte[] data = new byte[dataSize];
            for (int i = 0; i < pair; i++) {
                idxData = i * 2;
                ILogR.D(TAG, "ssidInfos:idxData", idx, idxData);
                data[idxData] = ByteUtil.getUShortB0(attrValue[idx]);
                data[idxData + 1] = ByteUtil.getUShortB1(attrValue[idx]);
                idx++;
            }
            if (mode > 0) {
                data[pair * 2] = ByteUtil.getUShortB0(attrValue[idx]);
                idx++;
            }
            ILogR.D(TAG, "ssidInfos", new String(data));
            networkConnectivity.setData(data);
        }

        // Only type 1 is decoded; any other type leaves the IPv4 address unset and reads nothing
        // further.
        int ipType = attrValue[idx++];
        switch (ipType) {
            case 1:
                int ipV4_1 = attrValue[idx++];
                int ipV4_2 = attrValue[idx++];
                networkConnectivity.setIpV4(new byte[]{ByteUtil.getUShortB0(ipV4_1), ByteUtil.getUShortB1(ipV4_1), ByteUtil.getUShortB0(ipV4_2), ByteUtil.getUShortB1(ipV4_2)});
                break;
            default:
                break;
        }
        networkConnectivities.add(networkConnectivity);
    }

    /**
     * Returns the map this object reads from, so changes made through it show up in every getter.
     */
    public HashMap<Integer, IoTElmStateBlock> getElementStates() {
        return elementStates;
    }

    /**
     * No fallback: null when this exact element is not stored.
     */
    public IoTElmStateBlock getElementState(int elm) {
        return elementStates.get(elm);
    }

    /**
     * Replaces the map every getter reads; it must be non-null for them to work.
     */
    public void setElementStates(HashMap<Integer, IoTElmStateBlock> elementStates) {
        this.elementStates = elementStates;
    }

    private boolean elementIsNotExist(int elm) {
        return !elementStates.containsKey(elm);
    }
}
