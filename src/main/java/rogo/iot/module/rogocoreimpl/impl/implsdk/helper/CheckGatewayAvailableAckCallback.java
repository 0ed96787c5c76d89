/*
 * Collects devices that answer an acknowledged request: mesh-network and device-available replies
 * are resolved through the SDK device handler and stored, and on timeout the gathered devices go
 * to the subclass's onResult.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.helper;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.IReplyAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyDeviceAvailableAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyMeshNwkAck;

public abstract class CheckGatewayAvailableAckCallback extends AckMsgCallback {
    /**
     * Keyed by device id for mesh-network replies but by the device's uuid for device-available
     * replies; a repeated key keeps only the latest device.
     */
    HashMap<String, IoTDevice> devices = new HashMap<>();
    public CheckGatewayAvailableAckCallback(long timeoutMs) {
        super(timeoutMs);
    }

    public CheckGatewayAvailableAckCallback(long timeoutMs, int tryTimes) {
        super(timeoutMs, tryTimes);
    }

    @Override
    public void onAckReplied(IReplyAck ack) {
        if (ack instanceof ReplyMeshNwkAck) {
            ReplyMeshNwkAck ackMeshNwkReply = (ReplyMeshNwkAck) ack;
            IoTDevice ioTDevice = SmartSdk.deviceHandler().get(ackMeshNwkReply.getDevId());
            // Ids the device handler does not know are skipped, so the result holds only
            // registered devices.
            if (ioTDevice != null) {
                devices.put(ackMeshNwkReply.getDevId(), ioTDevice);
            }
        } else if (ack instanceof ReplyDeviceAvailableAck) {
            ReplyDeviceAvailableAck replyDeviceAvailableAck = (ReplyDeviceAvailableAck) ack;
            IoTDevice ioTDevice = SmartSdk.deviceHandler().get(replyDeviceAvailableAck.getDevId());
            if (ioTDevice != null) {
                     devices.put(ioTDevice.getUuid(), ioTDevice);
            }
        }

    }

    @Override
    public void onStatus(int status, IoTAckStatus ackStatus, int moduleTag) {
        // Timeout marks the end of collection; other statuses are ignored, so onResult runs only
        // when a Timeout status arrives.
        if (ackStatus == IoTAckStatus.Timeout) {
            // Passes the map's live values view rather than a copy.
            onResult(devices.values());
        }
    }

    protected abstract void onResult(Collection<IoTDevice> devices);
}
