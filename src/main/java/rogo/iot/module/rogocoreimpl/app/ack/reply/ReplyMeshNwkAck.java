/*
 * Ack reply pairing a device id string with an int nextMeshAddr, both set at construction and
 * replaceable by setters.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

public class ReplyMeshNwkAck extends IReplyAck {
	private String devId;
	/**
	 * Stored as a plain int, so no range is checked here.
	 */
	private int nextMeshAddr;

	public ReplyMeshNwkAck(String devId, int nextMeshAddr) {
		this.devId = devId;
		this.nextMeshAddr = nextMeshAddr;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public int getNextMeshAddr() {
		return nextMeshAddr;
	}

	public void setNextMeshAddr(int nextMeshAddr) {
		this.nextMeshAddr = nextMeshAddr;
	}
}
