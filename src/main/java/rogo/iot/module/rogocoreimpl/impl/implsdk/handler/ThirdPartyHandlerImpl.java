/*
 * Connects the SDK's third-party linking calls to the cloud sync API and the service. Linkings are
 * read from the dao and from the user's extra info, and link, disconnect and refresh requests pass
 * their results on to the caller's callback. Spotify device linking keeps shared state: the device
 * id, the active callback and a seconds counter. A runnable posted on the platform runnable
 * handler ticks that counter once per second. A new linking call replaces the active callback,
 * while success, failure or cancel remove the pending tick, and when the count drops below zero
 * the callback gets onTimeOut and is cleared.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.RequestLinkSpotifyAccountCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;
import rogo.iot.module.rogocoreimpl.entity.UserExtra;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.UserExtraData;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;

public class ThirdPartyHandlerImpl implements ThirdPartyHandler {

	private final String TAG = "ThirdPartyHandlerImpl";
	RogoSmartAppService service;

	/**
	 * The callback of the current Spotify linking session. Null means no session is active, which
	 * stops the countdown ticks and suppresses success reporting.
	 */
	RequestLinkSpotifyAccountCallback mRequestLinkSpotifyAccountCallback;

	public ThirdPartyHandlerImpl(RogoSmartAppService service) {
		this.service = service;
		// The handler is created here because every linking, tick and cancel posts to it or
		// removes from it.
		timerDelayHandlerCountDown = IoTPlatform.facRunnableHandler();
	}
	
	@Override
	public void register3rdHandler(IoTService3rdHandler iotService3rdHandler) {
	}

	@Override
	public void unregister3rdHandler(String service3rdType) {
	}

	@Override
	public Collection<IoTLinking> get3rdLinkings() {
		ArrayList<IoTLinking> ioTLinkings = new ArrayList<>();
		Collection<IoTLinking> linkings = RogoApp.dao().getAll(RogoLinking.class, IoTLinking.class);
		UserExtra mUserExtra = service.getCloudSyncApi().getUserExtra();
		// Extra-info entries of type 1 become linkings with service 1 keyed by the map key,
		// followed by stored linkings. When extra info is null, only stored linkings are returned.
		if (mUserExtra.getExtraInfo() != null) {
			for (Map.Entry<String, UserExtraData> entry : mUserExtra.getExtraInfo().entrySet()) {
				UserExtraData userExtraData = entry.getValue();
				if (userExtraData.getType() == 1) {
					IoTLinking ioTLinking = new IoTLinking();
					ioTLinking.setUuid(entry.getKey());
					ioTLinking.setService(1);
					ioTLinkings.add(ioTLinking);
				}
			}
		}
		ioTLinkings.addAll(linkings);
		return ioTLinkings;
	}

	@Override
	public void disconnect(IoTLinking ioTLinking, final SuccessStatus successStatus) {
		// Service 64 uses the generic disconnect, whose success or failure is turned into
		// onStatus(true/false). Any other service value goes to requestDisconnectGoogleAssistant
		// with the caller's status passed straight through.
		if(ioTLinking.getService() == 64) {
			service.getCloudSyncApi().disconnect(ioTLinking.getUuid(), new SuccessStatusCallback() {
				@Override
				public void onSuccess() {
					successStatus.onStatus(true);
				}

				@Override
				public void onFailure(int errorCode, String message) {
					successStatus.onStatus(false);
					ILogR.D(TAG, "Disconnect linking failure by errcode and message: ", errorCode, message);
				}
			});
		} else {
			service.getCloudSyncApi().requestDisconnectGoogleAssistant(ioTLinking.getUuid(), successStatus);
		}
	}

	@Override
	public void startLinking(IoTService3rdHandler service3rdHandler, String authenticationCode,
							 RequestCallback<IoTLinking> requestCallback) {
		// Both the third-party id and the code must be non-null. Otherwise onFailure(1, ...) is
		// called at once and no request is sent.
		if(!(service3rdHandler.getService3rdId() == null || authenticationCode == null)) {
			ILogR.D(TAG, "startLinking: ", authenticationCode);
			service.getCloudSyncApi().addLinkingByAuthorizationCode(service3rdHandler.getService3rdId(), service3rdHandler.getService3rdType(), authenticationCode, new RequestHttpCallback<RogoLinking>() {
				@Override
				public void onSuccess(RogoLinking rogoLinking) {
					requestCallback.onSuccess(rogoLinking);
				}

				@Override
				public void onFailure(int errorCode, String message) {
					requestCallback.onFailure(errorCode, message);
				}
			});
		} else {
			requestCallback.onFailure(1, "service id or authentication code is not valid");
		}
	}

	@Override
	public void startLinkingNativeService(int serviceType, String authCode, RequestCallback<IoTLinking> linkingRequestCallback) {
		// Passes null as the third-party id and serviceType as the type. Unlike startLinking,
		// authCode is not checked here.
		service.getCloudSyncApi().addLinkingByAuthorizationCode(null, serviceType, authCode, new RequestHttpCallback<RogoLinking>() {
			@Override
			public void onSuccess(RogoLinking rogoLinking) {
				ILogR.D(TAG, "startLinkingNativeService success");
				linkingRequestCallback.onSuccess(rogoLinking);
			}

			@Override
			public void onFailure(int errorCode, String message) {
				ILogR.D(TAG, "startLinkingNativeService failure", message);
				linkingRequestCallback.onFailure(errorCode, message);
			}
		});
	}

	/**
	 * Remembered so that cancelLinkingDeviceSpotifyAccountByConnect can tell the service which
	 * device to stop.
	 */
	private String mDeviceId;
	@Override
	public void linkingDeviceSpotifyAccountByConnect(String deviceId, int seconds,
													 RequestLinkSpotifyAccountCallback requestLinkSpotifyAccountCallback) {
		mDeviceId = deviceId;
		mRequestLinkSpotifyAccountCallback = requestLinkSpotifyAccountCallback;
		// nextInt(Integer.MAX_VALUE) yields 0 to 2^31-2. Its bytes in hex form the pairing code,
		// which both the caller and the service receive.
		Random rand = new SecureRandom();
		int rand_int1 = rand.nextInt(Integer.MAX_VALUE);
		String pairingHexId = ByteUtil.bytesToHex(ByteUtil.intToBytes(rand_int1));
		requestLinkSpotifyAccountCallback.onPairingCode(pairingHexId);
		requestLinkSpotifyAccountCallback.onTimeCountDown(seconds);
		// Example: with seconds=3 the caller gets onTimeCountDown(3) now, then 2, 1 and 0 one tick
		// apart, and the fourth tick takes the count to -1 and fires onTimeOut.
		countDownSeconds = seconds;

		// Removes any tick still pending from an earlier session before posting the first new one,
		// so only one chain of ticks runs.
		timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
		runNextCountDownTime();
		service.linkingDeviceSpotifyAccountByConnect(deviceId, pairingHexId, seconds, new RequestCallback<IoTSpotifyServiceInfo>() {
			@Override
			public void onSuccess(IoTSpotifyServiceInfo spotifyServiceInfo) {
				// Success goes to whatever callback is current when the reply arrives, which is
				// this call's callback unless a newer linking replaced it. Nothing is reported
				// after cancel or timeout.
				if(mRequestLinkSpotifyAccountCallback != null) {
					// Linked: the countdown stops, so no onTimeOut follows the success.
					timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
					mRequestLinkSpotifyAccountCallback.onSuccess(spotifyServiceInfo);
				}
			}

			@Override
			public void onFailure(int errorCode, String message) {
				// The countdown stops and the session is cleared only if this call's callback is
				// still current. The failure itself always goes to this call's callback, even
				// after a timeout or cancel.
				if(mRequestLinkSpotifyAccountCallback == requestLinkSpotifyAccountCallback) {
					timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
					mRequestLinkSpotifyAccountCallback = null;
				}
				requestLinkSpotifyAccountCallback.onFailure(errorCode, message);
			}
		});
	}

	/**
	 * Shared by the linking call, the tick runnable and cancel. It is decremented before each
	 * check.
	 */
	int countDownSeconds;
	IoTRunnableHandler timerDelayHandlerCountDown;
	// Ticks once per second until the countdown runs out, then reports the timeout.
	Runnable runnableCountDown = () -> {
		// A null callback (after cancel, timeout or failure) ends the chain without posting again.
		if(mRequestLinkSpotifyAccountCallback != null) {
			countDownSeconds--;
			if (countDownSeconds > -1) {
				mRequestLinkSpotifyAccountCallback.onTimeCountDown(countDownSeconds);
				runNextCountDownTime();
			} else {
				// The field is cleared before onTimeOut runs, so a linking started from inside
				// onTimeOut keeps its new callback.
				RequestLinkSpotifyAccountCallback requestLinkSpotifyAccountCallback = mRequestLinkSpotifyAccountCallback;
				mRequestLinkSpotifyAccountCallback = null;
				requestLinkSpotifyAccountCallback.onTimeOut();
			}
		}
	};
	private void runNextCountDownTime() {
		timerDelayHandlerCountDown.postDelayed(runnableCountDown, 1000);
	}
	@Override
	public void cancelLinkingDeviceSpotifyAccountByConnect() {
		// Clearing the callback first makes any tick that is already running do nothing. The
		// service is told to cancel only if a device was recorded, and clearing mDeviceId stops a
		// second cancel from calling it again.
		mRequestLinkSpotifyAccountCallback = null;
		countDownSeconds = 0;
		timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
		if(mDeviceId != null) {
			service.cancelLinkingDeviceSpotifyAccountByConnect(mDeviceId);
			mDeviceId = null;
		}
	}

	@Override
	public void unlinkSpotifyAccount(String deviceId, SuccessStatus successStatus) {
		service.unlinkingDeviceSpotifyAccountByConnect(deviceId, successStatus);
	}

	@Override
	public IoTSpotifyServiceInfo getSpotifyServiceInfoOnDevice(String deviceId) {
		RogoDevice rogoDevice = RogoApp.dao().getItem(
				RogoDevice.class,
				"uuid", deviceId);
		// Needs both a stored device and a linked Spotify id. It returns a new info object built
		// from the extra info's id and name, and null otherwise.
		if(rogoDevice != null && rogoDevice.getExtraInfo().getLinkingSpotifyId() != null) {
			IoTSpotifyServiceInfo spotifyServiceInfo = new IoTSpotifyServiceInfo();
			spotifyServiceInfo.setSpotifyId(rogoDevice.getExtraInfo().getLinkingSpotifyId());
			spotifyServiceInfo.setSpotifyName(rogoDevice.getExtraInfo().getLinkingSpotifyName());
			return spotifyServiceInfo;
		}
		return null;
	}

	@Override
	public IoTLinking get(int service) {
		IoTLinking ioTLinking = RogoApp.dao().getItem(RogoLinking.class, IoTLinking.class, "service", service);
		return ioTLinking;
	}

	@Override
	public IoTLinking get(String uuid) {
		IoTLinking ioTLinking = RogoApp.dao().getItem(RogoLinking.class, IoTLinking.class, "uuid", uuid);
		return ioTLinking;
	}

	@Override
	public IoTLinking getLinkingSpotifyByDevice(String deviceId) {
		RogoDevice rogoDevice = RogoApp.dao().getItem(
				RogoDevice.class,
				"uuid", deviceId);
		if(rogoDevice != null && rogoDevice.getExtraInfo().getLinkingSpotifyId() != null) {
			// The device's linked Spotify id is used as the linking uuid for the dao lookup in
			// get(String).
			return get(rogoDevice.getExtraInfo().getLinkingSpotifyId());
		}
		return null;
	}

	@Override
	public void refresh(String uuid, RequestCallback<IoTLinking> requestCallback) {
		// A null uuid fails with code 1 without contacting the cloud.
		if(uuid == null) {
			requestCallback.onFailure(1, "linking uuid not valid");
			return;
		}
		service.getCloudSyncApi().refreshToken(uuid, new RequestHttpCallback<IoTLinking>() {
			@Override
			public void onSuccess(IoTLinking ioTLinking) {
				requestCallback.onSuccess(ioTLinking);
			}

			@Override
			public void onFailure(int errorCode, String message) {
				requestCallback.onFailure(errorCode, message);
			}
		});
	}

	@Override
	public void reload(IoTLinking ioTLinking) {
		// A null linking only produces a debug log.
		if(ioTLinking == null) {
			ILogR.D(TAG, "reload linking: IoTLinking is null");
		}
	}

}
