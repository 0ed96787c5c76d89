/*
 * Ack reply for a paired device, holding its ieee and productId strings and its int nwkAddr, all
 * set at construction.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

public class ReplyPairZigbeeRfDeviceAck extends IReplyAck {
	private String ieee;
	private String productId;
	private int nwkAddr;

	/**
	 * All three values are stored as given, with no checks, and each can be replaced by its
	 * setter.
	 */
	public ReplyPairZigbeeRfDeviceAck(String ieee, String productId, int nwkAddr) {
		this.ieee = ieee;
		this.productId = productId;
		this.nwkAddr = nwkAddr;
	}

	public String getIeee() {
		return ieee;
	}

	public void setIeee(String ieee) {
		this.ieee = ieee;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getNwkAddr() {
		return nwkAddr;
	}

	public void setNwkAddr(int nwkAddr) {
		this.nwkAddr = nwkAddr;
	}
	
}
