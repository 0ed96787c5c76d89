/*
 * Ack reply holding three strings, pairingHexId, spotifyId and spotifyName, each with its own
 * getter and setter for later changes.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

public class ReplyLinkingDeviceSpotifyPairingAck extends IReplyAck {
	private String pairingHexId;
	private String spotifyId;
	private String spotifyName;

	public ReplyLinkingDeviceSpotifyPairingAck(String pairingHexId, String spotifyId, String spotifyName) {
		this.pairingHexId = pairingHexId;
		this.spotifyId = spotifyId;
		this.spotifyName = spotifyName;
		// Each instance is marked successful at construction through the inherited setSuccess, so
		// callers need not set it themselves.
		this.setSuccess(true);
	}

	public String getPairingHexId() {
		return pairingHexId;
	}

	public void setPairingHexId(String pairingHexId) {
		this.pairingHexId = pairingHexId;
	}

	public String getSpotifyId() {
		return spotifyId;
	}

	public void setSpotifyId(String spotifyId) {
		this.spotifyId = spotifyId;
	}

	public String getSpotifyName() {
		return spotifyName;
	}

	public void setSpotifyName(String spotifyName) {
		this.spotifyName = spotifyName;
	}
}
