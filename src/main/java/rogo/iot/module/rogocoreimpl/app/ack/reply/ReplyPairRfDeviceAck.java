/*
 * Ack reply that wraps one IoTPairedRfDevice object, set by the constructor and replaceable later
 * through the setter.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

public class ReplyPairRfDeviceAck extends IReplyAck {
	private IoTPairedRfDevice ioTPairedRfDevice;

	/**
	 * The reference is stored as given and may be null, since no check is made.
	 */
	public ReplyPairRfDeviceAck(IoTPairedRfDevice ioTPairedRfDevice) {
		this.ioTPairedRfDevice = ioTPairedRfDevice;
	}

	public IoTPairedRfDevice getIoTPairedRfDevice() {
		return ioTPairedRfDevice;
	}

	public void setIoTPairedRfDevice(IoTPairedRfDevice ioTPairedRfDevice) {
		this.ioTPairedRfDevice = ioTPairedRfDevice;
	}
	
}
