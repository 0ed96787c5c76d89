/*
 * Ack reply that carries one int value, cfm, set by the constructor or the setter.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

public class ReplyBindingAck extends IReplyAck {
	private int cfm;

	public ReplyBindingAck(int cfm) {
		this.cfm = cfm;
	}

	public int getCfm() {
		return cfm;
	}

	public void setCfm(int cfm) {
		this.cfm = cfm;
	}
}
