/*
 * Keeps the local device and product-model records in step with a cloud API. Each public method
 * builds an API request and passes it to callApi, and the anonymous handler does the local work:
 * it writes the returned or edited device into RogoApp.dao(), refreshes the RogoApp cache, calls
 * the caller's callback, and for most device changes calls checkNeedRequestSyncAssistant and
 * broadcasts an IoTEventNotify event. Adds and element edits also store a RogoSyncInfo row of type
 * 1 keyed by the device uuid. Removals go through deleteRelativeDataDevice, which clears dependent
 * rows and then calls the subclass hook onOldDeviceDeletedByReplace. syncDevices uses a flag so
 * that full device syncs do not overlap.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.device.ApiAddDevice;
import rogo.iot.module.rogocoreimpl.api.device.ApiAddDeviceIrLearn;
import rogo.iot.module.rogocoreimpl.api.device.ApiDeleteDevice;
import rogo.iot.module.rogocoreimpl.api.device.ApiDeleteElement;
import rogo.iot.module.rogocoreimpl.api.device.ApiGetDevice;
import rogo.iot.module.rogocoreimpl.api.device.ApiGetDevices;
import rogo.iot.module.rogocoreimpl.api.device.ApiUpdateDevice;
import rogo.iot.module.rogocoreimpl.api.device.ApiUpdateElement;
import rogo.iot.module.rogocoreimpl.api.model.ApiGetProductModelList;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;
import rogo.iot.module.rogocoreimpl.entity.RogoLogSensor;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;

public abstract class CloudSyncDevice extends CloudSyncIrData {
	private final String TAG = "CloudDbDevice";

	/**
	 * Adds nothing of its own; it only delegates to the parent sign-out.
	 */
	@Override
	public void signOut() {
		super.signOut();
	}

	//region Device
	public void addDevice(RogoDevice newDevice, final RequestHttpCallback<RogoDevice> addDeviceCallback) {
		// Same as the three-argument form with option 0.
		addDevice(newDevice, 0, addDeviceCallback);
	}

	/**
	 * Sets the endpoint, normalises cdev, then sends the device as a JSON array; on success any
	 * local record with the same MAC is replaced by the server's copy.
	 */
	public void addDevice(RogoDevice newDevice, int optionAddDevice, final RequestHttpCallback<RogoDevice> addDeviceCallback) {
		newDevice.setEndpoint(getEndpoint());
		// Any cdev other than these two kinds is overwritten with 255 before serialising, so the
		// request only ever carries LOCATION_MESH_DEVICE, LEARN_IR_DEVICE or 255.
		if (newDevice.getCdev() != RogoCdev.LOCATION_MESH_DEVICE && newDevice.getCdev() != RogoCdev.LEARN_IR_DEVICE)
			newDevice.setCdev(255);

		String jsonDevice = getJsonUtils().toJson(newDevice);
		// Wrapping the single object in brackets sends a one-element list, which matches the list
		// the response handler receives.
		callApi(new ApiAddDevice("[" + jsonDevice + "]", optionAddDevice) {
			@Override
			protected void onItemResponse(ArrayList<RogoDevice> rogoDevices) {
				// Only the first returned device is used; an empty response list throws
				// IndexOutOfBoundsException here.
				RogoDevice successDevice = rogoDevices.get(0);

				//delete device already exist
				RogoDevice oldDevice = RogoApp.dao().getRemoveItem(RogoDevice.class, "mac", successDevice.getMac());
				deleteRelativeDataDevice(oldDevice, false);

				// Sync info uses entity type 1 and the server's updatedAt, the same pair
				// deleteRelativeDataDevice later removes.
				RogoApp.dao().insertOrReplace(new RogoSyncInfo(successDevice.getUuid(), 1, successDevice.getUpdatedAt()));
				RogoApp.dao().insertOrReplace(successDevice);

				// The cache is loaded only after the row is stored, so cache and database hold the
				// same device when the callback runs.
				RogoApp.loadCaching(successDevice);

				addDeviceCallback.onSuccess(successDevice);

				checkNeedRequestSyncAssistant(successDevice.getDevType(), successDevice.getLocationId(), successDevice.getGroupId());

				//broadcast
				broadcastActionEvent(IoTEventNotify.EDC, successDevice.getUuid());
			}

			@Override
			protected void onError(int code, String errorMsg) {
				addDeviceCallback.onFailure(code, errorMsg);
			}
		});
	}

	/**
	 * The server answers with the full device, and that copy, not a local edit, replaces the
	 * stored row and cache entry.
	 */
	public void updateElement(String deviceId, int element, IoTElementInfo elementInfo, final RequestHttpCallback<RogoDevice> requestHttpCallback) {
		String jsonElement = getJsonUtils().toJson(elementInfo);
		callApi(new ApiUpdateElement(deviceId, element, jsonElement) {
			@Override
			protected void onItemResponse(final RogoDevice rogoDevice) {
				RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoDevice.getUuid(), 1, rogoDevice.getUpdatedAt()));
				RogoApp.dao().insertOrReplace(rogoDevice);
				RogoApp.loadCaching(rogoDevice);

				requestHttpCallback.onSuccess(rogoDevice);
			}

			@Override
			protected void onError(int code, String errorMsg) {
				requestHttpCallback.onFailure(code, errorMsg);
			}
		});
	}

	/**
	 * Same flow as updateElement: local state comes entirely from the device the server returns
	 * after removing the element.
	 */
	public void deleteElement(String deviceId, int element, final RequestHttpCallback<RogoDevice> requestHttpCallback) {
		callApi(new ApiDeleteElement(deviceId, element) {
			@Override
			protected void onItemResponse(final RogoDevice rogoDevice) {
				RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoDevice.getUuid(), 1, rogoDevice.getUpdatedAt()));
				RogoApp.dao().insertOrReplace(rogoDevice);
				RogoApp.loadCaching(rogoDevice);

				requestHttpCallback.onSuccess(rogoDevice);
			}

			@Override
			protected void onError(int code, String errorMsg) {
				requestHttpCallback.onFailure(code, errorMsg);
			}
		});
	}

	/**
	 * Request body for learned IR devices: Gson-style serialisation of this holder pairs the
	 * device with its IR data in one JSON object.
	 */
	private class AddIrDevice {
		private RogoDevice device;
		private Collection<RogoIrData> irdatas;

		public AddIrDevice(RogoDevice newDevice, Collection<RogoIrData> irDatas) {
			this.device = newDevice;
			this.irdatas = irDatas;
		}

		public RogoDevice getDevice() {
			return device;
		}

		public void setDevice(RogoDevice device) {
			this.device = device;
		}

		public Collection<RogoIrData> getIrDatas() {
			return irdatas;
		}

		public void setIrDatas(Collection<RogoIrData> irDatas) {
			this.irdatas = irDatas;
		}
	}

	/**
	 * Unlike addDevice, cdev is left as given and no earlier record with the same MAC is removed
	 * before storing.
	 */
	public void addDeviceIr(final RogoDevice newDevice, final Collection<RogoIrData> rogoIrData, final RequestHttpCallback<RogoDevice> addDeviceCallback) {
		newDevice.setEndpoint(getEndpoint());

		callApi(new ApiAddDeviceIrLearn(getJsonUtils().toJson(new AddIrDevice(newDevice, rogoIrData))) {
			@Override
			protected void onItemResponse(RogoDevice rogoDevice) {
				RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoDevice.getUuid(), 1, rogoDevice.getUpdatedAt()));

				// The IR remote row is built locally from the returned device: rid from its
				// integer network address, mfr from manufacturer, type from devType.
				RogoIrRemote rogoIrRemote = new RogoIrRemote();
				rogoIrRemote.setUuid(rogoDevice.getUuid());
				rogoIrRemote.setUserId(getUserId());
				rogoIrRemote.setRid(rogoDevice.getNwkAddrInt());
				rogoIrRemote.setMfr(rogoDevice.getManufacturer());
				rogoIrRemote.setType(rogoDevice.getDevType());
				rogoIrRemote.setCreatedAt(rogoDevice.getCreatedAt());
				rogoIrRemote.setUpdatedAt(rogoDevice.getUpdatedAt());

				// Keys are collected in the collection's iteration order while each IR entry is
				// saved; for entries with keys 1, 2 and 5 the remote gets [1, 2, 5].
				int[] keys = new int[rogoIrData.size()];
				int i = 0;
				for (RogoIrData irData : rogoIrData) {
					RogoApp.dao().insertOrReplace(irData);
					keys[i] = irData.getKey();
					i++;
				}
				rogoIrRemote.setKeys(keys);
				RogoApp.dao().insertOrReplace(rogoIrRemote);

				// The device row is written after its IR data and remote, then cached.
				RogoApp.dao().insertOrReplace(rogoDevice);
				RogoApp.loadCaching(rogoDevice);

				addDeviceCallback.onSuccess(rogoDevice);

				checkNeedRequestSyncAssistant(rogoDevice.getDevType(), rogoDevice.getLocationId(), rogoDevice.getGroupId());

				//broadcast
				broadcastActionEvent(IoTEventNotify.EDC, rogoDevice.getUuid());
			}

			@Override
			protected void onError(int code, String errorMsg) {
				addDeviceCallback.onFailure(code, errorMsg);
			}
		});
	}

	/**
	 * Does nothing for null. Clears cache and every row tied to the uuid (sensor logs, commands
	 * targeting it, triggers, owned schedules, group memberships, type-1 sync info) but not the
	 * device row itself, which callers have already taken out with getRemoveItem.
	 */
	public void deleteRelativeDataDevice(RogoDevice rogoDevice, boolean isDeleted) {
		if (rogoDevice != null) {
			RogoApp.removeCaching(rogoDevice);

			RogoApp.dao().removeItem(RogoLogSensor.class, "devId", rogoDevice.getUuid());
			RogoApp.dao().removeItem(RogoSmartCmd.class, "targetId", rogoDevice.getUuid());
			RogoApp.dao().removeItem(RogoSmartTrigger.class, "devId", rogoDevice.getUuid());
			RogoApp.dao().removeItem(RogoSmartSchedule.class, "ownerId", rogoDevice.getUuid());
			RogoApp.dao().removeItem(RogoGroupMember.class, "deviceId", rogoDevice.getUuid());

			RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY, rogoDevice.getUuid(), 1);

			// The subclass hook runs last, after local data is gone; isDeleted is true for an
			// explicit delete and false when a newer record replaced this one.
			onOldDeviceDeletedByReplace(rogoDevice, isDeleted);
		}
	}

	/**
	 * Local cleanup happens only after the server confirms, or on a 400 reply, which is handled as
	 * success.
	 */
	public void deleteDevice(final String uuidDevice, final RequestHttpCallback<RogoDevice> deleteDeviceCallback) {
		callApi(new ApiDeleteDevice(uuidDevice) {
			@Override
			protected void onResult(String result) {
				ILogR.D(TAG, "deleteDevice 1");
				// If no local row has this uuid the method returns without calling the callback or
				// broadcasting.
				RogoDevice rogoDevice = RogoApp.dao().getRemoveItem(RogoDevice.class, "uuid", uuidDevice);
				if (rogoDevice == null) {
					ILogR.D(TAG, "deleteDevice success but rogodevice not exist");
					return;
				}
				ILogR.D(TAG, "deleteDevice 2");
				deleteRelativeDataDevice(rogoDevice, true);
				ILogR.D(TAG, "deleteDevice 3");
				// The assistant check uses the fields of the row just removed, since the device no
				// longer exists locally.
				checkNeedRequestSyncAssistant(rogoDevice.getDevType(), rogoDevice.getLocationId(), rogoDevice.getGroupId());

				// The IR remote is dropped for learned IR devices and for protocolCtl 10, the same
				// value syncDevice treats as an IR remote.
				if (rogoDevice.getCdev() == RogoCdev.LEARN_IR_DEVICE
						|| rogoDevice.getProtocolCtl() == 10) {
					//delete Ir remote
					RogoApp.dao().removeItem(RogoIrRemote.class, "uuid", rogoDevice.getUuid());
				}

				ILogR.D(TAG, "deleteDevice 4");
				// The callback may be null here, unlike in the add and update methods.
				if (deleteDeviceCallback != null)
					deleteDeviceCallback.onSuccess(rogoDevice);

				ILogR.D(TAG, "deleteDevice 5");
				//broadcast
				broadcastActionEvent(IoTEventNotify.EDD, rogoDevice.getUuid());
				ILogR.D(TAG, "deleteDevice 6");
			}

			@Override
			protected void onError(int code, String errorMsg) {
				// A 400 reply runs the full local deletion; onResult never reads its argument, so
				// null is passed.
				if (code == 400) {
					onResult(null);
				} else if (deleteDeviceCallback != null) {
					deleteDeviceCallback.onFailure(code, errorMsg);
				}
			}
		});
	}

	/**
	 * Fails with -1 when both inputs are null; if the uuid is not stored locally, no request is
	 * sent and the callback is never called.
	 */
	public void updateDeviceInfo(final String uuid, final String label, final HashMap<Integer, String> elementLabels,
	                             final RequestHttpCallback<RogoDevice> updateDeviceCallback) {
		if (label == null && elementLabels == null) {
			updateDeviceCallback.onFailure(-1, "label & element label is null");
			return;
		}
		final RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
		if (rogoDevice != null) {

			// The request body starts from RogoDevice(uuid, label); element infos are added only
			// when labels are given.
			final RogoDevice deviceUpdate = new RogoDevice(uuid, label);
			// Labels are written into the map taken from the stored device, with a new empty map
			// attached when it had none, and that whole map, including elements not named in
			// elementLabels, is sent.
			HashMap<Integer, IoTElementInfo> infoHashMap = rogoDevice.getElementInfos();

			if (infoHashMap == null) {
				infoHashMap = new HashMap<>();
				rogoDevice.setElementInfos(infoHashMap);
			}

			if (elementLabels != null && elementLabels.size() > 0) {
				for (Map.Entry<Integer, String> entry : elementLabels.entrySet()) {
					// An unknown element gets a fresh IoTElementInfo; with map {1} and
					// elementLabels {2:"Fan"}, element 2 is created labelled "Fan" and both 1 and
					// 2 are sent.
					if (!infoHashMap.containsKey(entry.getKey())) {
						infoHashMap.put(entry.getKey(), new IoTElementInfo());
					}
					infoHashMap.get(entry.getKey()).setLabel(entry.getValue());
				}
				deviceUpdate.setElementInfos(infoHashMap);
			}
			ILogR.D("updateDeviceInfo: ", getJsonUtils().toJson(deviceUpdate));
			callApi(new ApiUpdateDevice(getJsonUtils().toJson(deviceUpdate)) {
				@Override
				protected void onResult(String result) {
					// Only the label is applied here; updatedAt comes from the local UTC clock
					// rather than the server.
					if (label != null)
						rogoDevice.setLabel(label);
					rogoDevice.setUpdatedAt(getCurrentTimeUTC());
					RogoApp.dao().insertOrReplace(rogoDevice);

					updateDeviceCallback.onSuccess(rogoDevice);

					checkNeedRequestSyncAssistant(rogoDevice.getDevType(), rogoDevice.getLocationId(), rogoDevice.getGroupId());

					//broadcast
					broadcastActionEvent(IoTEventNotify.EDU, rogoDevice.getUuid());
				}

				@Override
				protected void onError(int code, String errorMsg) {
					updateDeviceCallback.onFailure(code, errorMsg);
				}
			});
		}
	}

	/**
	 * Same as the next overload with a null groupId, which leaves the group unchanged locally.
	 */
	public void updateDeviceInfo(final String uuid, final String label, final String desc, final RequestHttpCallback<RogoDevice> updateDeviceCallback) {
		updateDeviceInfo(uuid, label, desc, null, updateDeviceCallback);
	}

	/**
	 * Each non-null argument is applied locally once the server accepts; a uuid missing from the
	 * store sends nothing and never calls the callback.
	 */
	public void updateDeviceInfo(final String uuid, final String label, final String desc, final String groupId, final RequestHttpCallback<RogoDevice> updateDeviceCallback) {
		final RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
		if (rogoDevice != null) {
			callApi(new ApiUpdateDevice(getJsonUtils().toJson(new RogoDevice(uuid, label, desc, groupId))) {
				@Override
				protected void onResult(String result) {
					if (label != null)
						rogoDevice.setLabel(label);
					if (desc != null)
						rogoDevice.setDesc(desc);
					if (groupId != null)
						rogoDevice.setGroupId(groupId);
					rogoDevice.setUpdatedAt(getCurrentTimeUTC());
					RogoApp.dao().insertOrReplace(rogoDevice);

					updateDeviceCallback.onSuccess(rogoDevice);

					checkNeedRequestSyncAssistant(rogoDevice.getDevType(), rogoDevice.getLocationId(), rogoDevice.getGroupId());

					//broadcast
					broadcastActionEvent(IoTEventNotify.EDU, rogoDevice.getUuid());
				}

				@Override
				protected void onError(int code, String errorMsg) {
					updateDeviceCallback.onFailure(code, errorMsg);
				}
			});
		}
	}

	/**
	 * Sends a hand-built JSON body with only uuid and groupId; a JSON exception is logged and the
	 * callback is not called.
	 */
	public void updateDeviceGroup(final String uuid, final String groupId, final RequestHttpCallback<RogoDevice> updateDeviceCallback) {
		final RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
		if (rogoDevice != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("uuid", uuid);
				jsonObject.put("groupId", groupId);
				callApi(new ApiUpdateDevice(jsonObject.toString()) {
					@Override
					protected void onResult(String result) {
						rogoDevice.setGroupId(groupId);
						rogoDevice.setUpdatedAt(getCurrentTimeUTC());
						RogoApp.dao().insertOrReplace(rogoDevice);

						updateDeviceCallback.onSuccess(rogoDevice);

						checkNeedRequestSyncAssistant(rogoDevice.getDevType(), rogoDevice.getLocationId(), rogoDevice.getGroupId());

						//broadcast
						broadcastActionEvent(IoTEventNotify.EDU, rogoDevice.getUuid());
					}

					@Override
					protected void onError(int code, String errorMsg) {
						updateDeviceCallback.onFailure(code, errorMsg);
					}
				});
			} catch (Exception e) {
				ILogR.E(TAG, e);
			}
		}
	}

	/**
	 * Unlike the other updates, a device missing from the store is reported through onFailure with
	 * -1.
	 */
	public void updateDeviceExtra(final String uuid, final DeviceExtraInfo deviceExtraInfo, final RequestHttpCallback<RogoDevice> updateDeviceCallback) {
		final RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
		if (rogoDevice != null) {
			callApi(new ApiUpdateDevice(getJsonUtils().toJson(new RogoDevice(uuid, deviceExtraInfo))) {
				@Override
				protected void onResult(String result) {
					rogoDevice.setExtraInfo(deviceExtraInfo);
					rogoDevice.setUpdatedAt(getCurrentTimeUTC());
					RogoApp.dao().insertOrReplace(rogoDevice);

					updateDeviceCallback.onSuccess(rogoDevice);

					checkNeedRequestSyncAssistant(rogoDevice.getDevType(), rogoDevice.getLocationId(), rogoDevice.getGroupId());

					//broadcast
					broadcastActionEvent(IoTEventNotify.EDU, rogoDevice.getUuid());
				}

				@Override
				protected void onError(int code, String errorMsg) {
					updateDeviceCallback.onFailure(code, errorMsg);
				}
			});
		} else {
			ILogR.D(TAG, "updateDeviceExtra:error:device not exist in Db:" + uuid);
			updateDeviceCallback.onFailure(-1, "updateDeviceExtra:error:device not exist in Db:" + uuid);
		}
	}

	//region Syncs
	public void syncDevice(final String id, int type, final RequestHttpCallback<RogoDevice> syncDeviceCallback) {
		// Fetches one device by id and stores it; the callback waits for the IR remote sync when
		// the device is an IR remote.
		ILogR.E(TAG, "syncDevice", id);
		callApi(new ApiGetDevice(id) {
			@Override
			protected void onItemResponse(final RogoDevice rogoDevice) {

				// A row holding the same MAC is always removed, but its related data is cleared
				// only when it belonged to a different uuid; for the same uuid the insert below
				// just overwrites it.
				RogoDevice oldDevice = RogoApp.dao().getRemoveItem(RogoDevice.class,
						"mac", rogoDevice.getMac());
				if (oldDevice != null && !oldDevice.getUuid().equals(rogoDevice.getUuid())) {
					deleteRelativeDataDevice(oldDevice, false);
				}

				RogoApp.dao().insertOrReplace(rogoDevice);
				RogoApp.loadCaching(rogoDevice);

				// protocolCtl 8 and 10 need their learned IR remote synced before success is
				// reported; the manufacturer is passed for two parameters.
				switch (rogoDevice.getProtocolCtl()) {
					case 8:
					case 10: {
						syncIrRemoteLearned(rogoDevice.getUuid(), rogoDevice.getNwkAddrInt(), rogoDevice.getManufacturer(),
								rogoDevice.getManufacturer(), rogoDevice.getCreatedAt(), rogoDevice.getUpdatedAt(), new RequestHttpCallback<RogoIrRemote>() {
									@Override
									public void onSuccess(RogoIrRemote rogoIrRemote) {
										if (syncDeviceCallback != null)
											syncDeviceCallback.onSuccess(rogoDevice);
									}

									@Override
									public void onFailure(int errorCode, String message) {
										if (syncDeviceCallback != null)
											syncDeviceCallback.onFailure(errorCode, message);
									}
								});
						break;
					}
					// Other protocols report success as soon as the device is stored and cached.
					default:
						if (syncDeviceCallback != null)
							syncDeviceCallback.onSuccess(rogoDevice);
						break;
				}

			}

			@Override
			protected void onError(int code, String errorMsg) {
				if (syncDeviceCallback != null)
					syncDeviceCallback.onFailure(code, errorMsg);
			}
		});
	}

	/**
	 * Called by deleteRelativeDataDevice after a device's local data has been cleared, with
	 * isDeleted telling a real delete from a replacement.
	 */
	abstract protected void onOldDeviceDeletedByReplace(RogoDevice device, boolean isDeleted);

	/**
	 * Set while a full device sync is in flight; reset on both success and error.
	 */
	private boolean isSyncAllDevice = false;

	public void syncDevices(final SuccessStatusCallback syncDataCallback) {
		ILogR.E(TAG, "syncDevices");
		// A second call during a running sync returns at once, and its callback is never invoked.
		if (isSyncAllDevice) return;
		isSyncAllDevice = true;

		callApi(new ApiGetDevices() {
			@Override
			protected void onItemResponse(ArrayList<RogoDevice> rogoDevices) {
				// The table is emptied and refilled from the server list, so devices the server no
				// longer returns disappear locally; their related rows and cache entries are not
				// cleared here.
				RogoApp.dao().clearDb(RogoDevice.class);

				for (RogoDevice rogoDevice : rogoDevices) {
					RogoApp.dao().insertOrReplace(rogoDevice);
					RogoApp.loadCaching(rogoDevice);
				}

				// The flag is cleared before the callback, so the callback itself may start
				// another sync.
				isSyncAllDevice = false;

				syncDataCallback.onSuccess();
			}

			@Override
			protected void onError(int code, String errorMsg) {
				isSyncAllDevice = false;
				syncDataCallback.onFailure(code, errorMsg);
			}
		});
	}
	//endregion

	//region Model
	public void syncModels(boolean isModelDevelopment, final SuccessStatusCallback syncDataCallback) {
		// Replaces the whole product-model table with the server's list; isModelDevelopment only
		// selects which list the API returns, and a null callback is allowed.
		callApi(new ApiGetProductModelList(isModelDevelopment) {
			@Override
			protected void onItemResponse(Collection<RogoProductModel> rogoProductModels) {
				RogoApp.dao().clearDb(RogoProductModel.class);
				for (RogoProductModel rogoModel : rogoProductModels) {
					RogoApp.dao().insertOrReplace(rogoModel);
				}

				if (syncDataCallback != null)
					syncDataCallback.onSuccess();
			}

			@Override
			protected void onError(int code, String errorMsg) {
				if (syncDataCallback != null)
					syncDataCallback.onFailure(code, errorMsg);
			}
		});
	}
	//endregion
}
