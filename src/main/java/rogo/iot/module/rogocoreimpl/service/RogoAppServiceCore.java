/*
 * Builds binary IoT command messages for devices, groups and locations and sends each one by the
 * first route the code finds available. The routes are a device hosted by this app, a connected
 * BLE link, the local network, or MQTT topics formed from endpoint, partner and location. Every
 * message is assembled in one shared IoTMsgBlockBuilder guarded by the lock object, so initMsg,
 * the block additions and build must happen inside one synchronized section. Requests that expect
 * a reply register a callback under the message's transaction id in the AckMsgHandler before
 * sending, and the handler routes replies back to it. run must be called first, since it creates
 * the handler and the builder.
 */
package rogo.iot.module.rogocoreimpl.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgHandler;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplySelfTestResult;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

public abstract class RogoAppServiceCore extends RogoAppServiceBase {
	private final String TAG = "RogoServiceCore";

	private HashMap<String, IoTDevice> deviceIotQueues;

	/**
	 * Holds pending reply callbacks keyed by transaction id or string code; it is created in run
	 * and shared by every enqueue, lookup and remove method below.
	 */
	private AckMsgHandler ackMsgHandler;
	/**
	 * Single reusable message builder whose contents are replaced by each initMsg call, so it is
	 * only touched while holding object.
	 */
	private IoTMsgBlockBuilder msgBlockBuilder;

	/**
	 * Lock that serialises use of msgBlockBuilder; without it two threads could interleave blocks
	 * from different commands into one built message.
	 */
	private final Object object = new Object();

	@Override
	public void run() {
		// The base run executes before any field here is created, and before getAppId is read for
		// the sender.
		super.run();
		ackMsgHandler = new AckMsgHandler();
		deviceIotQueues = new HashMap<>();
		msgBlockBuilder = new IoTMsgBlockBuilder();
		// The sender identity is set once; because the builder is reused, every later message
		// carries it without being set again.
		msgBlockBuilder.setSender(getAppId());
		msgBlockBuilder.setSenderFrom((byte) 16);
	}

	public String getMqttEndpoint() {
		return getCloudSyncApi().getEndpoint();
	}

	/**
	 * Returns a constant; nothing here reads a clock or time zone setting.
	 */
	public int getTimeUtc(){
		return 7;
	}

	@Override
	protected void signOutInternal(){
		// Clears the session in a fixed order: cloud sign-out first, then stored preferences, then
		// platform app data.
		ILogR.D(TAG, "signOut");
		getCloudSyncApi().signOut();
		AppPref.instance().clearPref();
		IoTPlatform.resetAppData();
	}

	@Override
	public void onDeviceDeletedOrReplace(RogoDevice oldDevice, boolean isDeleted) {
		// Only a deletion has an effect; a replacement is ignored. When the deleted device's MAC
		// matches the device this app is hosted on, the app signs out locally and on the hosted
		// service. After one second it wipes app data once more and ends the process through
		// triggerRebirth.
		if(isDeleted) {
			IoTServiceDevice hostHandler = getIoTServiceDevice();
			// A missing hosted-device service makes the deletion a no-op here.
			if (hostHandler != null && hostHandler.getLocalDevMac().equals(oldDevice.getMac())) {
				signOutInternal();
				hostHandler.signOut();
				IoTPlatform.facRunnableHandler().postDelayed(() -> {
					IoTPlatform.resetAppData();
					triggerRebirth();
				}, 1000L);
			}
		}
	}

	@Override
	public void onDeviceAddedByCloudConfigCode(String deviceId, String code) {
		// Looks up a callback registered under the config code string, the kind of key stored by
		// enqueueAckStatus(String, ...).
		AckStatusCallback ackStatusCallback = getAckMsgHandler().getAckStatus(code, AckStatusCallback.class, true);
		if(ackStatusCallback != null){
			// The new device id travels back to the waiting caller as payload bytes, and success
			// is reported with code 0 and the callback's own ack id.
			ackStatusCallback.setPayload(deviceId.getBytes());
			ackStatusCallback.onStatus(ackStatusCallback.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
			return;
		}
		ILogR.D(TAG, "not found ack status call for cloud config ", code);
	}

	public void addDevice(final RogoDevice newDevice
			, int optionAddDevice, final RequestCallback<RogoDevice> requestCallback){
		// Adding fails fast with code 23 when MQTT is not ready and code 2 when the device is
		// null; otherwise the cloud result is passed through unchanged.
		if (isMqttReady()) {
			if(newDevice != null) {
				// The device is stamped with this app's location id and the stored partner id,
				// defaulting to "RG", before upload, so the caller's object is modified.
				newDevice.setLocationId(getAppLocationIdInternal());
				newDevice.setPartnerId(AppPref.instance().getString("app_partner_id", "RG"));
				getCloudSyncApi().addDevice(newDevice, optionAddDevice, new RequestHttpCallback<RogoDevice>() {
					@Override
					public void onSuccess(RogoDevice rogoDevice) {
						requestCallback.onSuccess(rogoDevice);
					}

					@Override
					public void onFailure(int errorCode, String message) {
						ILogR.D("DeviceAddCallback request cloud failure", errorCode, message);
						requestCallback.onFailure(errorCode, message);
					}
				});
			}else{
				requestCallback.onFailure(2, "device iot is null or root id is not exist");
			}
		} else {
			ILogR.D("IOTMSG_NOTREADY", "Cloud Message Not Ready");
			requestCallback.onFailure(23, "Cloud Message Not Ready");
		}
	}

	public String getEndpoint() {
		// The endpoint saved in preferences wins; the cloud API value is used only when none is
		// saved. The result is lower-cased so topics built from it are consistent.
		String endpoint = AppPref.getMqttEndpoint();
		if(endpoint == null) {
			endpoint = getCloudSyncApi().getEndpoint();
		}
		return endpoint.toLowerCase();
	}

	public String getAppLocationIdInternal() {
		return getCloudSyncApi().getAppLocationId();
	}

	public String getUserId() {
		return IoTAuthHandler.instance().getUserId();
	}

	/**
	 * Tries the local network first and falls back to MQTT on failure.
	 * Mqtt topic format :
	 * MQTTEndpoint/Partner_ID/dev/{iot_loc_id}/{eid}/cmd
	 */
	public void executeDeviceEidCmdWileDirectLanPriority(String uuid, int rootDeviceId, byte[] cmds, boolean forceMqtt) {
		// The callback gets whether the local send worked; only a failure publishes the same bytes
		// to the device eid topic. For example, endpoint e, partner p, location l and root 12 give
		// e/p/dev/l/12/cmd.
		sendMsgToWileDirectLan(uuid, rootDeviceId, cmds, (success) -> {
			if(!success){
				publishMqtt(String.format(getTopicDeviceEidCmd(), getEndpoint(), getParnerId()
						, getAppLocationIdInternal(), rootDeviceId), cmds);
				ILogR.D("RogoNetworkCallback", "executeDeviceEidCmd send local failure and via mqtt ");
			}else{
				ILogR.D("RogoNetworkCallback", "send via local success");
			}
		});
	}

	public void executeDeviceEidCmdMqttPriority(int rootDeviceId, byte[] cmds, boolean forceMqtt) {
		// With forceMqtt the local network is skipped and the queued MQTT publish is used
		// directly. Otherwise the local network is tried by eid, and the queued publish is only
		// the fallback.
		if (forceMqtt) {
			publishMqttWithQueue(String.format(getTopicDeviceEidCmd(), getEndpoint(), getParnerId()
					, getAppLocationIdInternal(), rootDeviceId), cmds);
		} else {
			sendMsgToLocalNwkByEid(rootDeviceId, cmds, (success) -> {
				if (!success) {
					publishMqttWithQueue(String.format(getTopicDeviceEidCmd(), getEndpoint(), getParnerId()
							, getAppLocationIdInternal(), rootDeviceId), cmds);
				} else {
					ILogR.D("RogoServiceCore", "RogoNetworkCallback: send via local success");
				}
			});
		}
	}

	public void executeGroupCmd(int rootDeviceId, byte[] cmds) {
		// Group and location commands go straight to the loc topic with a plain publish; no local
		// attempt is made.
		ILogR.D("RogoServiceCore", "controlGroup executeGroupCmd");
		publishMqtt(String.format(getTopicLocationCmd(), getEndpoint(), getParnerId()
				, getAppLocationIdInternal(), rootDeviceId), cmds);
	}

	public void executeGroupCmdHightPriority(int rootDeviceId, byte[] cmds) {
		// Same loc topic as executeGroupCmd, but sent through the queued publish.
		publishMqttWithQueue(String.format(getTopicLocationCmd(), getEndpoint(), getParnerId()
				, getAppLocationIdInternal(), rootDeviceId), cmds);
	}

	public void sendAndroidKeyCode(String uuid, int keyCode){
		// Builds an acknowledged OS message carrying the key code and sends it local-first. A
		// device without caching info gets nothing, and the call returns silently.
		synchronized (object) {
			int[] caching = RogoApp.getCachingInfo(uuid);
			if (caching == null)
				return;
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.OS
					, IoTMsgCmdSectionExtra.OS___SIMULATE_ANDROID_KEY, getTid()).writeMsgCmdData(keyCode);
			executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
					, caching[1], msgBlockBuilder.build(), false);
		}

	}

	public void setMotorType(String uuid, int motor){

	}

	public void calibMotor(String uuid, int motor){
	}

	@Override
	public boolean onCliControlDevice(String uuid, int[] eid, int[] valueAttr) {
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		if (caching_info == null)
			return false;

		synchronized (object) {
			int tid = getTid();
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_UNACK, IoTMsgCmdSection.STATE
					, (byte) 0, tid)
					.addBlockAttrValue(valueAttr);

			// caching_info[0] and caching_info[3] fill the block header before the element list,
			// and caching_info[1] is the root id the message is routed through.
			msgBlockBuilder.addBlockEidPrtcElms(caching_info[0], caching_info[3], eid);
			executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
					, caching_info[1], msgBlockBuilder.build(), false);

			for(int elm : eid){
				RogoApp.updateStateFromControl(uuid, elm, valueAttr);
			}

		}

		return true;
	}

	@Override
	public boolean onCliControlGroup(String uuid, int[] valueAttr, int deviceType) {
		synchronized (object) {
			int[] caching_info = RogoApp.getCachingInfo(uuid);
			if (caching_info == null)
				return false;
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_UNACK, IoTMsgCmdSection.STATE
					, (byte) 0, getTid())
					.writeMsgCmdData(deviceType, 0)
					.addBlockAttrValue(valueAttr);
			msgBlockBuilder.addBlockEidPrtcElms(caching_info[0], caching_info[3], new int[]{caching_info[4]});
			executeGroupCmd(caching_info[1], msgBlockBuilder.build());
		}

		return true;
	}

	@Override
	public boolean onCliControlLocation(String uuid, int[] typeValue, int deviceType) {
		synchronized (object) {
			// uuid is not consulted here; the fixed value 49152 is used as eid, header element and
			// root id, so no caching info is needed.
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_UNACK, IoTMsgCmdSection.STATE
					, (byte) 0, getTid())
					.writeMsgCmdData(deviceType, 0)
					.addBlockAttrValue(typeValue);
			msgBlockBuilder.addBlockEidPrtcElms(49152, 2, new int[]{49152});
			executeGroupCmd(49152, msgBlockBuilder.build());
		}
		return true;
	}

	/**
	 * Targets the element id stored at caching_info[4] and returns without sending when uuid has
	 * no caching info.
	 */
	public void controlDevice(String uuid, int delay, boolean completeCallback, AckStatusCallback ackStatusCallback, int... valueAttr) {
		ILogR.D("RogoServiceCore", "controlDevice1");
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		if (caching_info == null)
			return;
		controlDeviceInternal(caching_info, uuid, new int[]{caching_info[4]}, delay
				, completeCallback, ackStatusCallback, valueAttr);
	}

	public void controlDevice(String uuid, int eid, int delay, boolean completeCallback, AckStatusCallback ackStatusCallback
			, int... valueAttr) {
		ILogR.D("RogoServiceCore", "controlDevice2");
		// Caching info is passed on even when null, so controlDeviceInternal can load the device
		// from the DAO instead.
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		controlDeviceInternal(caching_info, uuid, new int[]{eid}, delay
				, completeCallback, ackStatusCallback, valueAttr);
	}

	public void controlDevice(String uuid, int[] eid, int delay, boolean completeCallback, AckStatusCallback ackStatusCallback
			, int... valueAttr) {
		ILogR.D("RogoServiceCore", "controlDevice3");
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		controlDeviceInternal(caching_info, uuid, eid, delay
				, completeCallback, ackStatusCallback, valueAttr);
	}

	/**
	 * Picks one route per call. A device hosted by this app is driven directly, a connected BLE
	 * link gets a compact message, and otherwise a full state message goes local-first with MQTT
	 * fallback. The cached state is updated from valueAttr whichever route is taken.
	 */
	private void controlDeviceInternal(int[] caching_info, String uuid, int[] eid, int delay, boolean completeCallback, AckStatusCallback ackStatusCallback, int... valueAttr) {
		synchronized(object) {
			ILogR.D("RogoServiceCore", "controlDeviceInternal", uuid, Arrays.toString(eid), delay);
			// Without cached info the device is loaded by uuid from the DAO and its info derived.
			// An unknown uuid ends the call with nothing sent and no state change.
			if(caching_info == null) {
				RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
				if (rogoDevice == null) {
					return;
				}
				caching_info = RogoApp.getCachingInfo(rogoDevice);
			}
			if (isLocalDev(caching_info[1])) {
				getIoTServiceDevice().controlDevice(caching_info[1], caching_info[0], eid, valueAttr);
			}else {
				String idWileDirect = RogoApp.getIdWileDirect(uuid);
				// The BLE path builds its message without getTid or enqueueAckStatus, so
				// ackStatusCallback is not registered on this route.
				if (isWileDirectBleAvailable(idWileDirect, caching_info[1])) {
					msgBlockBuilder.initSmallMsg((byte) 9
							, (byte) 1, (byte) 0)
							.writeMsgCmdData(0, delay)
							.addBlockAttrValue(valueAttr);
					msgBlockBuilder.addBlockEidPrtcElms(caching_info[0], caching_info[3], eid);
					sendMsgViaWileDirectBle(msgBlockBuilder.build());
				} else {
					int tid = getTid();
					// Registering before sending lets a fast reply find its callback. A null
					// callback is skipped by enqueueAckStatus, and the message then goes out as
					// SET_UNACK.
					this.enqueueAckStatus(tid, ackStatusCallback);
					msgBlockBuilder
							.initMsg((ackStatusCallback != null
											? IoTMsgCmdType.SET_ACK : IoTMsgCmdType.SET_UNACK)
									, IoTMsgCmdSection.STATE, (byte) 0, tid)
							.writeMsgCmdData(0, delay)
							.addBlockAttrValue(valueAttr);
					msgBlockBuilder.addBlockEidPrtcElms(caching_info[0], caching_info[3], eid);
					// completeCallback is passed in the forceMqtt position of the local-first
					// sender.
					executeDeviceEidCmdWileDirectLanPriority(idWileDirect, caching_info[1]
							, msgBlockBuilder.build(), completeCallback);
				}
			}

			// Runs after the send on every route that reaches it, so local state reflects the
			// command even before the device confirms.
			RogoApp.updateStateFromControl(uuid, eid, valueAttr);

		}
	}

	public void controlLocation(IoTLocation iotLocation, int delay, int eid, boolean completeCallback, AckStatusCallback ackStatusCallback, int... valueAttr) {
		ILogR.D("RogoServiceCore", "controlLocation", eid, delay);
		if (iotLocation == null) {
			return;
		}

		// A hosted device is told about the location command directly, and the message below is
		// still published, so both paths run.
		if (hasLocalDev()) {
			getIoTServiceDevice().controlLocation(valueAttr, eid);
		}

		synchronized (object) {
			// ackStatusCallback here only selects SET_ACK over SET_UNACK; it is not enqueued.
			msgBlockBuilder
					.initMsg((ackStatusCallback != null
									? IoTMsgCmdType.SET_ACK : IoTMsgCmdType.SET_UNACK)
							, IoTMsgCmdSection.STATE, (byte) 0, getTid())
					.writeMsgCmdData(eid, delay)
					.addBlockAttrValue(valueAttr);
			msgBlockBuilder.addBlockEidPrtcElms(49152, 2, new int[]{49152});
			executeGroupCmd(49152, msgBlockBuilder.build());
		}

	}

	public void controlGroup(String uuid, boolean isLocation, int delay
			, int eid, boolean completeCallback, AckStatusCallback ackStatusCallback
			, int... typeValue) {
		ILogR.D("RogoServiceCore", "controlGroup with is location"
				, isLocation, uuid, eid, delay);

		synchronized (object) {
			// The header and attributes are written before branching, so the location and group
			// paths share them and differ only in the eid block and destination.
			msgBlockBuilder
					.initMsg((ackStatusCallback != null
									? IoTMsgCmdType.SET_ACK : IoTMsgCmdType.SET_UNACK)
							, IoTMsgCmdSection.STATE, (byte) 0, getTid())
					.writeMsgCmdData(eid, delay)
					.addBlockAttrValue(typeValue);
			if (isLocation) {
				if (hasLocalDev()) {
					getIoTServiceDevice().controlLocation(typeValue, eid);
				}
				msgBlockBuilder.addBlockEidPrtcElms(49152, 2, new int[]{49152});
				executeGroupCmd(49152, msgBlockBuilder.build());
			} else {
				int[] caching_info = RogoApp.getCachingInfo(uuid);
				// Returning inside synchronized releases the lock and leaves a half-built message;
				// the next initMsg overwrites it before any further build.
				if (caching_info == null)
					return;
				if (hasLocalDev()) {
					getIoTServiceDevice().controlGroup(caching_info[0], typeValue, eid);
				}
				msgBlockBuilder.addBlockEidPrtcElms(caching_info[0], caching_info[3], new int[]{caching_info[4]});
				executeGroupCmd(caching_info[1], msgBlockBuilder.build());
			}
		}

	}

	public void controlGroup(IoTGroup iotGroup
			, int delay, int eid, boolean completeCallback, AckStatusCallback ackStatusCallback
			, int... typeValue) {
		ILogR.D("RogoServiceCore", "controlGroup", "ioTGroup == null", iotGroup == null);
		if (iotGroup == null) {
			return;
		}
		synchronized (object) {
			msgBlockBuilder
					.initMsg((ackStatusCallback != null
									? IoTMsgCmdType.SET_ACK : IoTMsgCmdType.SET_UNACK)
							, IoTMsgCmdSection.STATE, (byte) 0, getTid())
					.writeMsgCmdData(eid, delay)
					.addBlockAttrValue(typeValue);
			// Resolves the group by its uuid and then follows the same steps as the non-location
			// branch of the other controlGroup.
			int[] caching_info = RogoApp.getCachingInfo(iotGroup.getUuid());
			if (caching_info == null)
				return;
			if (hasLocalDev()) {
				getIoTServiceDevice().controlGroup(caching_info[0], typeValue, eid);
			}
			msgBlockBuilder.addBlockEidPrtcElms(caching_info[0], caching_info[3], new int[]{caching_info[4]});
			executeGroupCmd(caching_info[1], msgBlockBuilder.build());
		}

	}

	public void pingDeviceState(String uuid, AckStatusCallback ackStatusCallback) {
		// The tid is taken before the lock so that the registered callback and the GET message
		// share the same id. The callback is registered only when the device is known.
		int[] res = RogoApp.getCachingInfo(uuid);
		int tid = getTid();
		if (res != null) {
			if (ackStatusCallback != null) {
				enqueueAckStatus(tid, ackStatusCallback);
			}
			synchronized (object) {
				msgBlockBuilder
						.initMsg(IoTMsgCmdType.GET
								, IoTMsgCmdSection.STATE
								, IoTMsgCmdSectionExtra.STATE___DEVICE_ATTR
								, tid);
				// Command data (0, 0) asks for the device's attributes with the sub-device flag
				// cleared.
				msgBlockBuilder.writeMsgCmdData(0, 0);
				msgBlockBuilder.addBlockEid(res[0]);

				executeDeviceEidCmdWileDirectLanPriority(uuid, res[1]
						, msgBlockBuilder.build(), false);
			}

		}
	}

	public void pingDeviceStateWithSubDeviceOption(String uuid, AckStatusCallback ackStatusCallback) {
		int[] res = RogoApp.getCachingInfo(uuid);
		int tid = getTid();
		if (res != null) {
			if (ackStatusCallback != null) {
				this.enqueueAckStatus(tid, ackStatusCallback);
			}
			// A device whose eid equals its root id counts as a root. For example, res[0] = res[1]
			// = 5 writes command data (0, 1), while res[0] = 7, res[1] = 5 writes (0, 0).
			boolean isRootDevice = res[0] == res[1];
			synchronized (object) {
				msgBlockBuilder.initMsg(IoTMsgCmdType.GET
						, IoTMsgCmdSection.STATE
						, IoTMsgCmdSectionExtra.STATE___DEVICE_ATTR , tid);
				msgBlockBuilder.writeMsgCmdData(0
						, isRootDevice ? 1 : 0);
				msgBlockBuilder.addBlockEid(res[0]);

				executeDeviceEidCmdWileDirectLanPriority(uuid, res[1]
						, msgBlockBuilder.build(), false);
			}
		}
	}

	public void pingLogSensorDevice(String uuid, int elm, int attr, int year, int dayOfYear) {
		ILogR.D("RogoServiceCore", "pingLogSensorDevice");
		// A null uuid or unknown device sends nothing; otherwise the log of one element and
		// attribute for the given year and day of year is requested.
		if (uuid == null)
			return;

		synchronized (object) {
			int[] caching_info = RogoApp.getCachingInfo(uuid);
			if (caching_info == null)
				return;
			msgBlockBuilder
					.initMsg(IoTMsgCmdType.GET
							, IoTMsgCmdSection.STATE
							, IoTMsgCmdSectionExtra.STATE___SENSORLOG
							, getTid());
			msgBlockBuilder
					.addBlockStateSensorInfo(caching_info[0], elm, attr, year, dayOfYear);
			executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
					, caching_info[1], msgBlockBuilder.build(), false);
		}
	}

	public void scanWifi(String uuid, int infNo, int seconds, RequestCallback<Collection<IoTWifiInfo>> successStatus) {
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		if (caching_info != null) {
			String idWileDirect = RogoApp.getIdWileDirect(uuid);
			// Wi-Fi scanning works only over a connected BLE link. Otherwise, or for an unknown
			// device, the callback fails with -1 and no network fallback is tried.
			if (isWileDirectBleAvailable(idWileDirect, caching_info[1])) {
				ILogR.D("RogoServiceCore", "requesting scan wifi");
				getWileDirectDeviceBleHandler().scanWifi(infNo, seconds, successStatus);
			} else {
				successStatus.onFailure(-1, "require connect ble for config wifi");
			}
		} else {
			successStatus.onFailure(-1, "not found this device");
		}
	}

	public void requestConnectWifiNetwork(String uuid, int infNo, String wifiId, String wifiPass, SuccessRequestCallback timeOutConnectWifiCallback) {
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		if (caching_info != null) {
			String idWileDirect = RogoApp.getIdWileDirect(uuid);
			// Wi-Fi credentials are sent only over BLE, and failures use code -1 with a message,
			// mirroring scanWifi.
			if (isWileDirectBleAvailable(idWileDirect, caching_info[1])) {
				getWileDirectDeviceBleHandler().setWifiConnect(infNo, wifiId, wifiPass, timeOutConnectWifiCallback);
			} else {
				this.getTid();
				timeOutConnectWifiCallback.onFailure(-1, "require connect ble for config wifi");
			}
		} else {
			timeOutConnectWifiCallback.onFailure(-1, "not found this device");
		}

	}

	public void setDeviceSetting(RogoDevice iotDevice, int elm, int[] deviceSetttingValue, AckStatusCallback ackStatusCallback) {
		// Caching info comes from the device object rather than its uuid. The CONFIG message
		// addresses iotDevice.getEid() and routes through caching_info[1].
		int[] caching_info = RogoApp.getCachingInfo(iotDevice);
		int tid = getTid();
		if (ackStatusCallback != null) {
			this.enqueueAckStatus(tid, ackStatusCallback);
		}
		synchronized (object) {
			msgBlockBuilder
					.initMsg((ackStatusCallback != null
									? IoTMsgCmdType.SET_ACK
									: IoTMsgCmdType.SET_UNACK)
							, IoTMsgCmdSection.CONFIG
							, IoTMsgCmdSectionExtra.CONFIG___DEVICE_ATTR_DEPRECATED, tid);
			msgBlockBuilder.addBlockEidElm(iotDevice.getEid(), elm);
			msgBlockBuilder.addBlockAttrValue(deviceSetttingValue);

			executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(iotDevice.getUuid())
					, caching_info[1], msgBlockBuilder.build(), false);
		}

	}

	public void setEqualizerSetting(String uuid, int[] equalizerSettingValue, AckStatusCallback ackStatusCallback) {
		int[] caching_info = RogoApp.getCachingInfo(uuid);
		if (caching_info == null)
			return;

		// The tid is taken before the lock so that the callback registered later can share it.
		int tid = getTid();
		byte[] msg;
		synchronized (object) {
			msgBlockBuilder.initMsg((ackStatusCallback != null
							? IoTMsgCmdType.SET_ACK
							: IoTMsgCmdType.SET_UNACK)
					, IoTMsgCmdSection.MEDIA
					, IoTMsgCmdSectionExtra.MEDIA___EQUALIZER_SETTING, tid);

			msgBlockBuilder.writeMsgCmdData(1, 0);

			msgBlockBuilder.addBlockEid(caching_info[0]);
			msgBlockBuilder.addBlockAttrValue(equalizerSettingValue);
			// Copying the built bytes into a local lets registration and sending happen outside
			// the lock, freeing the builder for other threads.
			msg = msgBlockBuilder.build();
		}

		// The callback is registered after building but still before sending, so a reply cannot
		// arrive before registration.
		if (ackStatusCallback != null) {
			this.enqueueAckStatus(tid, ackStatusCallback);
		}

		executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
				, caching_info[1], msg, false);

	}

	public AckStatusCallback requestLocatePositionDevice(final String uuid, final int elm
			, final int timeOutInSecond, final SuccessStatus successStatus) {
		// An unknown device reports false at once and returns null. Otherwise the returned
		// callback lets the caller cancel the wait through removeAckCallback.
		int[] res = RogoApp.getCachingInfo(uuid);
		if (res == null) {
			successStatus.onStatus(false);
			return null;
		}
		int tid = getTid();
		byte[] msg;
		synchronized (object) {
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE
					, IoTMsgCmdSectionExtra.DEVICE___LOCATE_POSITION, tid);
			msgBlockBuilder.writeMsgCmdData(1, 0);
			msgBlockBuilder.addBlockEidElm(res[0], elm);
			msg = msgBlockBuilder.build();
		}

		// The timeout in milliseconds is timeOutInSecond * 1000 when positive, else 30000; for
		// example, 5 gives 5000, while 0 or -3 gives 30000.
		AckStatusCallback ackStatusCallback = new AckStatusCallback(timeOutInSecond > 0? timeOutInSecond * 1000 : 30000L
				, 0, true) {
			@Override
			public void onStatus(int ackId, IoTAckStatus status, int code) {
				ILogR.D("RogoServiceCore", "requestLocatePositionDevice:onStatus", status);
				// Timeout and failure report false and success reports true; any other status
				// produces no call.
				switch (status) {
					case Timeout:
					case RepliedStatusFailure:
						successStatus.onStatus(false);
						break;
					case RepliedStatusSuccess:
						successStatus.onStatus(true);
						break;
				}
			}
		};
		this.enqueueAckStatus(tid, ackStatusCallback);
		executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
				, res[1], msg, false);
		return ackStatusCallback;
	}

	public AckStatusCallback requestSelfTestDevice(final String uuid, final int elm, final int timeOutInSecond
			, final SuccessRequestCallback successStatus) {
		ILogR.D("RogoServiceCore", "requestSelfTestDevice", uuid, elm);
		int[] res = RogoApp.getCachingInfo(uuid);
		// An unknown device fails with code 10 and returns null.
		if (res == null) {
			successStatus.onFailure(10, "Caching not found");
			return null;
		}
		int tid = getTid();
		byte[] msg;
		synchronized (object) {
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK
					, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SELF_TEST, tid);
			msgBlockBuilder.writeMsgCmdData(1, 0);
			msgBlockBuilder.addBlockEidElm(res[0], elm);
			msg = msgBlockBuilder.build();
		}

		AckStatusCallback ackStatusCallback = new AckStatusCallback(timeOutInSecond > 0? timeOutInSecond * 1000 : 30000L, 0, true) {
			@Override
			public void onStatus(int ackId, IoTAckStatus status, int code) {
				// Timeout is reported as code 20 with the status name, while a device failure
				// forwards the device's own code.
				switch (status) {
					case Timeout:
						successStatus.onFailure(20, status.name());
						break;
					case RepliedStatusFailure:
						successStatus.onFailure(code, status.name());
						break;
					case RepliedStatusSuccess:
						successStatus.onSuccess();
						break;
				}
			}
		};
		this.enqueueAckStatus(tid, ackStatusCallback);
		executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
				, res[1], msg, false);
		return ackStatusCallback;
	}

	public AckMsgCallback requestSelfTestDeviceNetwork(final String uuid, final int elm, final int timeOutInSecond
			, final RequestCallback<HashMap<String, IoTSelfTestResult>> successStatus) {
		ILogR.D("RogoServiceCore", "requestSelfTestDeviceNetwork", uuid, elm);
		int[] res = RogoApp.getCachingInfo(uuid);
		// Follows requestSelfTestDevice, but the callback can also receive a typed
		// ReplySelfTestResult.
		if (res == null) {
			successStatus.onFailure(10, "Caching not found");
			return null;
		}
		int tid = getTid();
		byte[] msg;
		synchronized (object) {
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE
					, IoTMsgCmdSectionExtra.DEVICE___SELF_TEST_NWK, tid);
			msgBlockBuilder.writeMsgCmdData(1, 0);
			msgBlockBuilder.addBlockEidElm(res[0], elm);
			msg = msgBlockBuilder.build();
		}

		// Uses the same timeout rule: a positive second count is multiplied by 1000, and otherwise
		// 30000 ms applies.
		AckMsgCallback ackStatusCallback = new AckMsgCallback<ReplySelfTestResult>(timeOutInSecond > 0? timeOutInSecond * 1000 : 30000L) {
			@Override
			public void onStatus(int ackId, IoTAckStatus status, int code) {
				switch (status) {
					case Timeout:
						successStatus.onFailure(20, status.name());
						break;
					case RepliedStatusFailure:
						successStatus.onFailure(code, status.name());
						break;
					case RepliedStatusSuccess:
						// A bare success status yields an empty map, while a typed reply delivers
						// the device's result map through onAckReplied.
						successStatus.onSuccess(new HashMap<>());
						break;
				}
			}

			@Override
			public void onAckReplied(ReplySelfTestResult resultStatusArray) {
				successStatus.onSuccess(resultStatusArray.getResults());
			}
		};
		this.enqueueAckStatus(tid, ackStatusCallback);
		executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
				, res[1], msg, false);
		return ackStatusCallback;
	}

	public void requestSilenceAlarm(final String uuid, final SuccessStatus successStatus) {
		int[] res = RogoApp.getCachingInfo(uuid);
		if (res == null) {
			successStatus.onStatus(false);
			return;
		}

		int tid = getTid();
		byte[] msg;
		synchronized (object) {
			msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE
					, IoTMsgCmdSectionExtra.DEVICE___SILENCE_ALARM, tid);
			msgBlockBuilder.writeMsgCmdData(1, 0);
			msgBlockBuilder.addBlockEid(res[0]);
			msg = msgBlockBuilder.build();
		}

		// Uses a fixed 5000 ms timeout, independent of any caller input.
		AckStatusCallback ackStatusCallback = new AckStatusCallback(5000L, 0
				, true) {
			@Override
			public void onStatus(int ackId, IoTAckStatus status, int code) {
				switch (status) {
					case Timeout:
					case RepliedStatusFailure:
						successStatus.onStatus(false);
						break;
					// Delivered counts as success here, so the caller can get true once the
					// message is delivered, before the device replies.
					case Delivered:
					case RepliedStatusSuccess:
						successStatus.onStatus(true);
						break;
				}
			}
		};
		this.enqueueAckStatus(tid, ackStatusCallback);
		executeDeviceEidCmdWileDirectLanPriority(RogoApp.getIdWileDirect(uuid)
				, res[1], msg, false);
	}

	public abstract void deleteDevice(final String uuid, boolean isDeletedAll, RequestCallback<RogoDevice> rogoDeviceRequestCallback);

	public void removeAckCallback(AckStatusCallback ackStatusCallback) {
		// Removes by the ack id stored on the callback, so the callback must already have been
		// enqueued for anything to be removed.
		ackMsgHandler.removeAckReplyStatus(ackStatusCallback.getAckId());
	}

	public void removeAckCallback(int tid) {
		ackMsgHandler.removeAckReplyStatus(tid);
	}

	protected void enqueueAckStatus(int tid, AckStatusCallback ackStatusCallback){
		// Null callbacks are skipped, so callers can pass an optional callback without checking it
		// first.
		if (ackStatusCallback != null) {
			ackMsgHandler.enqueueAckStatus(tid, ackStatusCallback);
		}
	}

	public void enqueueAckStatus(String tid, AckStatusCallback ackStatusCallback) {
		// String keys let non-numeric ids, such as the cloud config code looked up in
		// onDeviceAddedByCloudConfigCode, be registered.
		if (ackStatusCallback != null) {
			ackMsgHandler.enqueueAckStatus(tid, ackStatusCallback);
		}
	}

	public AckMsgHandler getAckMsgHandler() {
		return ackMsgHandler;
	}

	/*
	 * Mqtt topic format :
	 * MQTTEndpoint/Partner_ID/dev/{device_uuid}/cmd
	 */
	protected static String getTopicDeviceUuidCmd() {
		// Three %s slots, filled in order with endpoint, partner and device uuid.
		return "%s/%s/dev/%s/cmd";
	}

	/*
	 * Mqtt topic format :
	 * MQTTEndpoint/Partner_ID/dev/{iot_loc_id}/{eid}/cmd
	 */
	protected static String getTopicDeviceEidCmd() {
		// The final %d needs an integer root id; passing a String there makes String.format throw
		// IllegalFormatConversionException.
		return "%s/%s/dev/%s/%d/cmd";
	}

	/*
	 * Mqtt topic format :
	 * MQTTEndpoint/Partner_ID/loc/{iot_loc_id}/{eid}/cmd
	 */
	protected static String getTopicLocationCmd() {
		// Identical to the device eid topic except for the loc segment, so the arguments are
		// filled in the same order.
		return "%s/%s/loc/%s/%d/cmd";
	}

	protected static void triggerRebirth() {
		// Ends the JVM with status 0; any restart has to come from outside this process.
		Runtime.getRuntime().exit(0);
	}
}
