/*
 * Abstract hooks that subclasses implement to broadcast IoT events and run API requests;
 * CloudSyncBase builds all of its cloud calls on them.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class CloudDbSync {

    public abstract void broadcastActionEvent(IoTEventNotify event, String message);

    public abstract void callApi(ApiRequestCallback apiRequest);


}
