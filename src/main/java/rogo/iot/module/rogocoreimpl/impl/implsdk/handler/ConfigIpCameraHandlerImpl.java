/*
 * Discovers an IP camera over HTTP with digest authentication, registers it as a device, and later
 * builds RTSP URLs and edits its stored connection details. discoveryIpCamera handles only
 * manufacturer value 214. After one second it reads the ISAPI device info into an
 * IoTIpCameraFound, which addIpCamera maps into a RogoDevice whose extra info holds an
 * IoTIpCameraInfo. The remaining methods read that info back from the local store by uuid.
 * updatePassword and updateUrlRtsp change it and send the whole extra info to the cloud.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.share.common.define.IoTDevProtocol;

public class ConfigIpCameraHandlerImpl implements ConfigIpCameraHandler {
    private final String TAG = "IpCameraHandlerImpl";

    public ConfigIpCameraHandlerImpl(RogoSmartAppService appService) {
        service = appService;
    }
    private final RogoSmartAppService service;

    @Override
    public void discoveryIpCamera(String ipAddress, int portHttp, String userName, String password, int iotManufacturer, DiscoveryIpCameraCallback discoveryIpCameraCallback) {
        // The digest authenticator answers the camera's 401 challenge. The decorator caches it by
        // host so the interceptor can pre-authenticate later requests. The cache lives only as
        // long as this client, one per discovery.
        DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(userName, password));
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        // Connect, write and read are each capped at 5 seconds, so an unreachable address fails
        // fast into onDiscoveryFailure.
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(5, TimeUnit.SECONDS).
                writeTimeout(5, TimeUnit.SECONDS).
                readTimeout(5, TimeUnit.SECONDS).
                authenticator(new CachingAuthenticatorDecorator(authenticator, authCache)).
                addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();
        switch (iotManufacturer) {
            case 214:
                // The blocking execute call runs inside this runnable, posted with a 1000 ms
                // delay, rather than in the caller.
                IoTPlatform.facRunnableHandler().postDelayed(()->{
                    String url;
                    // Port 80 or 0 leaves the port out of the URL, while any other port, such as
                    // 8080, is appended as ":8080" after the address.
                    if (portHttp == 80 || portHttp == 0) {
                        url = "http://" + ipAddress + "/ISAPI/System/deviceInfo";
                    } else {
                        url = "http://" + ipAddress + ":" + portHttp + "/ISAPI/System/deviceInfo";
                    }
                    ILogR.D(TAG, "discoveryIpCamera", url);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    // Try-with-resources closes the response. Any exception, timeouts included,
                    // reaches onDiscoveryFailure with its message, and so does a refused login (401
                    // once the digest retry fails) or any other non-2xx reply.
                    try (final Response response = client.newCall(request).execute()) {
                        // The body is read before the status check, so error replies are logged
                        // too.
                        final String responseString = response.body().string();
                        ILogR.D(TAG, "discoveryIpCamera:responseString", responseString);
                        if (!response.isSuccessful()) {
                            discoveryIpCameraCallback.onDiscoveryFailure(response.code() + " " + response.message());
                            return;
                        }
                        // The ISAPI device info (XML) fills the camera found, ready for addIpCamera.
                        // It gives no RTSP port: 554, RTSP's default, until updateUrlRtsp.
                        IoTIpCameraFound found = new IoTIpCameraFound();
                        found.setManufacturer(iotManufacturer);
                        // xmlValue returns null for a missing tag, so any of these four fields can
                        // be null.
                        found.setModel(xmlValue(responseString, "model"));
                        found.setSerialNumber(xmlValue(responseString, "serialNumber"));
                        found.setMac(xmlValue(responseString, "macAddress"));
                        found.setFwVersion(xmlValue(responseString, "firmwareVersion"));
                        // Only the IP address is kept, later used as the host of the RTSP URL.
                        found.setUrl(ipAddress);
                        found.setPort(554);
                        found.setUserName(userName);
                        found.setPwd(password);
                        discoveryIpCameraCallback.onIpCameraFound(found);
                    } catch (Exception e) {
                        discoveryIpCameraCallback.onDiscoveryFailure(e.getMessage());
                    }
                },1000);
                break;
        }
    }

    /**
     * Returns the text of the first <tag>…</tag> with no attributes or child elements, without
     * decoding entities. For example, "<model>X1</model>" gives "X1", while "<model/>" or a tag
     * with attributes gives null.
     */
    private static String xmlValue(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public void addIpCamera(IoTIpCameraFound iotCameraFound,String label, IoTGroup ioTGroup,RequestCallback<IoTDevice> callback) {
        // The product model's element infos are copied onto the device further down.
        RogoProductModel rogoProductModel = RogoApp.dao().getItem(RogoProductModel.class, "modelId", IoTProductId.RGCMIP000D0001.name());
        RogoDevice rogoDevice = new RogoDevice();
        rogoDevice.setLabel(label);
        if(ioTGroup!=null) {
            rogoDevice.setGroupId(ioTGroup.getUuid());
        }
        rogoDevice.setMac(iotCameraFound.getMac());
        rogoDevice.setFirmVer(iotCameraFound.getFwVersion());
        rogoDevice.setFirmCode(0);
        rogoDevice.setSrcAddr(2);
        rogoDevice.setNwkAddr("0002");
        rogoDevice.setCdev(3);
        rogoDevice.setProductId(IoTProductId.RGCMIP000D0001.name());
        rogoDevice.setElementIds(new int[]{2});
        // Falls back to "RG" when no partner id is stored.
        rogoDevice.setPartnerId(AppPref.instance().getString("app_partner_id", "RG"));
        rogoDevice.setUserId(service.getUserId());
        rogoDevice.setProtocolCtl(IoTDevProtocol.IpCamera);
        rogoDevice.setLocationId(service.getAppLocationIdInternal());
        // Keeps the discovered manufacturer value as the first entry.
        rogoDevice.setProductInfos(new int[]{iotCameraFound.getManufacturer(), 13, 0});
        DeviceExtraInfo deviceExtraInfo = new DeviceExtraInfo();
        // Model, host, RTSP port (554 from discovery unless changed later) and camera credentials,
        // read back by the RTSP and update methods.
        deviceExtraInfo.setIpCamInf( new IoTIpCameraInfo(iotCameraFound.getModel(),iotCameraFound.getUrl(),iotCameraFound.getPort(),iotCameraFound.getUserName(),iotCameraFound.getPwd()));
        deviceExtraInfo.setSeriesNo(iotCameraFound.getSerialNumber());
        rogoDevice.setExtraInfo(deviceExtraInfo);
        rogoDevice.setElementInfos(rogoProductModel.getExtraInfo().getElmInfos());
        service.addDevice(rogoDevice,0, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice rogoDevice) {
                callback.onSuccess(rogoDevice);
            }
            @Override
            public void onFailure(int errorCode, String msg) {
                callback.onFailure(errorCode,msg);
            }
        });
    }

    @Override
    public String getUrlRtspStreaming(String deviceId) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class,"uuid",deviceId);
        if(rogoDevice!=null && rogoDevice.getDevType()== 13 && rogoDevice.getProtocolCtl()== IoTDevProtocol.IpCamera){
            IoTIpCameraInfo ioTIpCameraInfo = rogoDevice.getExtraInfo().getIpCamInf();
            String url = String.format("rtsp://%s:%s@%s:%d/Streaming/Channels/101",ioTIpCameraInfo.getUsrId(),ioTIpCameraInfo.getPwd(),ioTIpCameraInfo.getUrl(),ioTIpCameraInfo.getPort());
            return url;
        }
        return null;
    }

    @Override
    public String getUrlRtspStreaming(String userName, String pwd, String url, int portRtsp) {
        return String.format("rtsp://%s:%s@%s:%d/Streaming/Channels/101",userName,pwd,url,portRtsp);
    }

    @Override
    public IoTIpCameraInfo getIoTCameraInfo(String deviceId) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class,"uuid",deviceId);
        if(rogoDevice!=null && rogoDevice.getExtraInfo()!=null ){
            return rogoDevice.getExtraInfo().getIpCamInf();
        }
        return null;
    }

    @Override
    public void updatePassword(String deviceId,String userId,String password, RequestCallback<IoTDevice> requestCallback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class,"uuid",deviceId);
        if(rogoDevice!=null && rogoDevice.getExtraInfo()!=null ){
            IoTIpCameraInfo ioTIpCameraInfo = rogoDevice.getExtraInfo().getIpCamInf();
            ioTIpCameraInfo.setPwd(password);
            ioTIpCameraInfo.setUsrId(userId);
            rogoDevice.getExtraInfo().setIpCamInf(ioTIpCameraInfo);
            service.getCloudSyncApi().updateDeviceExtra(deviceId, rogoDevice.getExtraInfo(), new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    requestCallback.onSuccess(rogoDevice);
                }
                @Override
                public void onFailure(int errorCode, String message) {
                    requestCallback.onFailure(errorCode,message);
                }
            });
        } else {
            // Same -1 failure as updateUrlRtsp when the device or its extra info is missing.
            requestCallback.onFailure(-1,"not found camera info");
        }
    }

    @Override
    public void updateUrlRtsp(String deviceId,String url, int portRtsp,RequestCallback<IoTDevice> requestCallback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class,"uuid",deviceId);
        if(rogoDevice!=null && rogoDevice.getExtraInfo()!=null ){
            IoTIpCameraInfo ioTIpCameraInfo = rogoDevice.getExtraInfo().getIpCamInf();
            ioTIpCameraInfo.setUrl(url);
            ioTIpCameraInfo.setPort(portRtsp);
            rogoDevice.getExtraInfo().setIpCamInf(ioTIpCameraInfo);
            service.getCloudSyncApi().updateDeviceExtra(deviceId, rogoDevice.getExtraInfo(), new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    requestCallback.onSuccess(rogoDevice);
                }
                @Override
                public void onFailure(int errorCode, String message) {
                    requestCallback.onFailure(errorCode,message);
                }
            });
        } else {
            requestCallback.onFailure(-1,"not found camera info");
        }
    }
}
