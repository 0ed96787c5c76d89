/*
 * Ack reply that wraps one IoTZigbeeDevice, set at construction and replaceable through the
 * setter.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

import rogo.iot.module.platform.entity.IoTZigbeeDevice;

public class ReplyPairUnknownZigbeeDeviceAck extends IReplyAck {
	/**
	 * Package-private, so classes in this package can reach it directly.
	 */
	IoTZigbeeDevice zigbeeDevice;
	
	public ReplyPairUnknownZigbeeDeviceAck(IoTZigbeeDevice zigbeeDevice) {
		this.zigbeeDevice = zigbeeDevice;
	}

	public IoTZigbeeDevice getZigbeeDevice() {
		return zigbeeDevice;
	}

	public void setZigbeeDevice(IoTZigbeeDevice zigbeeDevice) {
		this.zigbeeDevice = zigbeeDevice;
	}
	
}
