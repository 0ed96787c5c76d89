/*
 * Declares the calls for adding an IR remote: check for a hub, list a manufacturer's remotes, test
 * a remote or protocol on the hub or learn its codes, then add it as an IoTDevice. Long-running
 * checks and learning each have a stop call. Most results come back through callbacks. The lookups
 * of learned codes, manufacturers and IR data return directly.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.Map;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.CheckIrHubAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.LearnIrCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;

/**
 * IR remotes behind an IR hub: library remotes, AC protocols and learned keys.
 */
public interface ConfigIrRemoteDeviceHandler {
    Collection<Integer> getIrCodeLearned(String irDevId);
    /**
     * Takes an IR device type and returns manufacturer ids as a plain int array, the same int type
     * that getIrRemotes takes as manufacture.
     */
    int[] getSupportManufacturers(int irDeviceType);
    void checkIrHubAvailable(CheckIrHubAvailableCallback checkIrHubAvailableCallback);
    /**
     * Matching stop call for checkIrHubAvailable; it takes no callback.
     */
    void stopCheckIrHubAvailable();
    void getIrRemotes(int manufacture, int deviceType, RequestCallback<Collection<IoTIrRemote>> requestCallback);
    void preloadTestIrRemote(int manufacture, int deviceType, int rid, SuccessStatus successStatus);
    /**
     * Tests a library remote by rid with power, mode, temperature and fan speed, and reports
     * through SuccessStatus.
     */
    void testAcIrRemote(String irDevId, int rid, boolean powerOn, int mode, int temp, int fanSpeed, SuccessStatus successStatus);
    /**
     * Tests by protocol number irp instead of rid and adds a vertical swing flag. It has no
     * callback, so the caller gets no result.
     */
    void testAcIrPrtc(String irDevId, int irp, boolean powerOn, int mode, int temp, int fanSpeed, boolean vSwing);
    void testIrRemote(String irDevId, int rid, int irc, SuccessStatus successStatus);
    void addIrRemote(String irDevId, IoTIrRemote ioTIrRemote, String deviceLabel, String groupId, RequestCallback<IoTDevice> callback);
    /**
     * Adds a remote built from learned codes, so it takes manufacturer, device type and protocol
     * info instead of an IoTIrRemote.
     */
    void addIrRemoteLearned(String irDevId, String deviceLabel, int manufacturer, int deviceType, String groupId, IoTIrProtocolInfo protocolInfo, RequestCallback<IoTDevice> requestCallback);
    /**
     * Takes both protocol info and a library remote, and names the hub irGtwId where the other add
     * calls use irDevId.
     */
    void addAcIrRemote(String irGtwId, String deviceLabel, String groupId, IoTIrProtocolInfo ioTIrProtocolInfo, IoTIrRemote ioTIrRemote, RequestCallback<IoTDevice> requestCallback);
    void learnIr(String irDevId, int code, LearnIrCallback learnIrCallback);
    /**
     * Unlike learnIr, it returns an int as well as reporting through SuccessStatus.
     */
    int learnIrAcCode(String irDevId, boolean powerOn, int mode, int temp, int fanSpeed, SuccessStatus successStatus);
    /**
     * Takes no hub or code, so it is not tied to one learnIr call by its arguments.
     */
    void stopLearnIr();
    Map<Integer, int[]> getIrData();
}
