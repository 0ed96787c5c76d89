/*
 * Mutable ack reply for an IR learn result, holding a protocol number, a network type, a raw IR
 * data array and an optional protocol info object, each with a plain getter and setter.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;

public class ReplyLearnIrAck extends IReplyAck {
	private int protocol;
	private int nwkType;
	private int[] irdata;
	private IoTIrProtocolInfo irProtocol;
	
	/**
	 * Leaves protocol and nwkType at zero and both references null.
	 */
	public ReplyLearnIrAck() {
	}

	public ReplyLearnIrAck(int protocol) {
		this.protocol = protocol;
	}

	/**
	 * The array reference is stored as given, so later changes by the caller show through
	 * getIrdata.
	 */
	public ReplyLearnIrAck(int protocol, int[] irdata) {
		this.protocol = protocol;
		this.irdata = irdata;
	}
	
	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getNwkType() {
		return nwkType;
	}

	public void setNwkType(int nwkType) {
		this.nwkType = nwkType;
	}

	public IoTIrProtocolInfo getIrProtocol() {
		return irProtocol;
	}

	public void setIrProtocol(IoTIrProtocolInfo irProtocol) {
		this.irProtocol = irProtocol;
	}

	public int[] getIrdata() {
		return irdata;
	}

	public void setIrdata(int[] irdata) {
		this.irdata = irdata;
	}
	
}
